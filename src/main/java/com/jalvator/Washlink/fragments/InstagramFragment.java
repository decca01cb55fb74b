/*
 * Shows the Instagram profile for a username taken from the shared AppManager app content, either
 * inside an embedded WebView or by sending the address to an external browser with an ACTION_VIEW
 * intent. onViewCreated does all setup: it loads and optionally blurs a background image, fills
 * the toolbar from the fragment arguments, then picks the embedded or browser path from the
 * "enableInstagramPageEmbeddedWebView" style setting. In the embedded path, the page-finished
 * callback and the back and forward buttons each call refreshView, which recolours and enables
 * those buttons from the WebView's history. The context field holds the host from attach until
 * detach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import org.json.JSONException;

public class InstagramFragment extends Fragment {

  /**
   * Set by both onAttach overloads and cleared in onDetach; onViewCreated passes it to AppManager
   * for back-button and toolbar styling, so it is only valid while the fragment is attached.
   */
  Context context;

  FrameLayout frameLayout;

  WebView webView;

  Button backButtonWebView;
  Button forwardButtonWebView;

  /**
   * Both overloads exist because older platform levels call onAttach(Activity) and newer ones
   * onAttach(Context); each funnels into onAttachToContext.
   */
  @Override
  public void onAttach(Context context) {

    super.onAttach(context);

    Log.i("INFO", "Inside InstagramFragment onAttach(Context)...");

    this.onAttachToContext(context);

  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {

    super.onAttach(activity);

    Log.i("INFO", "Inside InstagramFragment onAttach(Activity)...");

    this.onAttachToContext(activity);

  }

  private void onAttachToContext(Context context) {

    this.context = context;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Log.i("INFO", "Inside InstagramFragment onCreate...");

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    Log.i("INFO", "Inside InstagramFragment onCreateView...");

    // Inflate the layout for this fragment:
    View view = inflater.inflate(R.layout.fragment_instagram, container, false);

    return view;

  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {

    Log.i("INFO", "Inside InstagramFragment onViewCreated...");

    try {

      // Retrieve the View Background Image from a URL and apply it to the View's main FrameLayout:

      final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

      // This ImageView is never added to the layout; it only serves as a Picasso target so the
      // loaded drawable can be copied onto the FrameLayout background.
      final ImageView backgroundImage = new ImageView(view.getContext());

      frameLayout = (FrameLayout) view.findViewById(R.id.fragment_instagram_container);

      // Picasso loads asynchronously, so this callback runs after the rest of onViewCreated has
      // already finished.
      Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

        @Override
        public void onSuccess() {

          Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

          // Apply blur effect unless it is explicitly disabled...

          String viewBackgroundImageBlurSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

          // Blur is the default: a missing, empty or "Y" setting blurs, and any other value such
          // as "N" takes the plain branch.
          if (viewBackgroundImageBlurSetting == null || viewBackgroundImageBlurSetting.isEmpty() || (!viewBackgroundImageBlurSetting.isEmpty() && viewBackgroundImageBlurSetting.equals("Y"))) {

            // Set the Background Image (from Drawable) with the blur effect applied:

            try {

              Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();

              // Blurring a quarter-size copy cuts the work; a 1080x1920 image becomes 270x480, is
              // blurred, then scaled by 4 back to 1080x1920. Integer truncation means a 1081-wide
              // source ends up 1080 wide.
              int scaledWidth = (int)(bitmap.getWidth() * 0.25);
              int scaledHeight = (int)(bitmap.getHeight() * 0.25);
              Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);

              Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);

              int rescaledWidth = (int)(blurredBitmap.getWidth() * 4.0);
              int rescaledHeight = (int)(blurredBitmap.getHeight() * 4.0);
              Bitmap rescaledBitmap = Bitmap.createScaledBitmap(blurredBitmap, rescaledWidth, rescaledHeight, false);

              backgroundImage.setImageBitmap(rescaledBitmap);

              frameLayout.setBackground(backgroundImage.getDrawable());

            } catch (OutOfMemoryError error) {

              Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");

              // Falls back to the unblurred drawable Picasso loaded, so the background is still
              // shown when memory runs short.
              frameLayout.setBackground(backgroundImage.getDrawable());

            }

          } else {

            // Blur effect is not configured... Simply Set the Background Image (from Drawable):

            frameLayout.setBackground(backgroundImage.getDrawable());

          }

        }

        @Override
        public void onError() {

          Log.i("INFO", "Failed to Load Background Image with Picasso...");

        }

      });

      // Set the fragment title in the top toolbar:

      TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_instagram_title);

      // The title comes from the arguments the caller put under "MENU_ITEM_TITLE".
      String fragmentTitle = this.getArguments().getString("MENU_ITEM_TITLE");

      toolbarTitle.setText(fragmentTitle);

      // Determine if the back button is to be included in the top toolbar, and if so display it and configure its OnClickListener:

      boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

      ImageView backButton = (ImageView) view.findViewById(R.id.img_instagram_back_button);

      backButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {

          Log.i("INFO", "Pressed BACK");

          // This toolbar back button always returns to the "More" fragment rather than to
          // whichever screen was shown before.
          view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

          ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);

        }

      });

      // getBoolean returns false when "INCLUDE_BACK_BUTTON" is absent, so the button stays hidden
      // unless the caller asks for it.
      backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE); // Only set back button visible if configured as such!

      AppManager.getInstance().configureBackButtonImage(this.context, backButton);

      // Configure other elements of the view:

      final TextView continueMessage = (TextView) view.findViewById(R.id.text_instagram_continue_message);

      RelativeLayout topToolbarInstagram = (RelativeLayout) view.findViewById(R.id.top_toolbar_instagram);

      AppManager.getInstance().configureNavigationBarAppearance(this.context, topToolbarInstagram, toolbarTitle, backButton);

      webView = (WebView) view.findViewById(R.id.webview_instagram);

      final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_instagram);

      // The overlay is shown first and hidden only in onPageFinished or at once on the browser
      // path.
      loadingOverlay.setVisibility(View.VISIBLE);

      backButtonWebView = (Button) view.findViewById(R.id.back_button_webview_instagram);
      backButtonWebView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {

          Log.i("INFO", "Pressed BACK!");

          view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

          // refreshView runs straight after goBack, and onPageFinished calls it again once the
          // newly shown page has loaded.
          webView.goBack();

          refreshView();

        }

      });

      forwardButtonWebView = (Button) view.findViewById(R.id.forward_button_webview_instagram);
      forwardButtonWebView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {

          Log.i("INFO", "Pressed FORWARD!");

          view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

          webView.goForward();

          refreshView();

        }

      });

      // Check to see if we should be using a web browser instead of embedding the instagram page in the app:

      String enableInstagramPageEmbeddedWebViewSetting = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableInstagramPageEmbeddedWebView");

      // Unlike the blur setting, only an exact "Y" turns the embedded view on; a missing or empty
      // value falls through to the external browser.
      if (enableInstagramPageEmbeddedWebViewSetting != null && !enableInstagramPageEmbeddedWebViewSetting.isEmpty() && enableInstagramPageEmbeddedWebViewSetting.equals("Y")) {

        // Use embedded web view to load and view the Instagram feed:

        webView.setVisibility(View.VISIBLE);

        backButtonWebView.setVisibility(View.VISIBLE);
        forwardButtonWebView.setVisibility(View.VISIBLE);

        continueMessage.setVisibility(View.GONE);

        String instagramUrl = "https://www.instagram.com/" + AppManager.getInstance().appContent.getJSONObject("instagram").getString("instagramUsername");

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(false);

        // Only onPageFinished is overridden, so links followed on the page keep loading inside
        // this WebView and build the history the back and forward buttons walk.
        webView.setWebViewClient(new WebViewClient() {

          @Override
          public void onPageFinished(WebView view, String url) {

            Log.i("INFO", "Web Page Finished Loading... URL [" + url + "]");

            // This callback can fire for each page loaded, and hiding an already hidden overlay
            // again has no further effect.
            loadingOverlay.setVisibility(View.GONE);

            refreshView();

          }

        });

        webView.loadUrl(instagramUrl);

      } else {

        // Do not use embedded web view.... use web browser instead:

        webView.setVisibility(View.GONE);

        backButtonWebView.setVisibility(View.GONE);
        forwardButtonWebView.setVisibility(View.GONE);

        loadingOverlay.setVisibility(View.GONE);

        continueMessage.setVisibility(View.VISIBLE);

        continueMessage.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {

            Log.i("INFO", "Pressed LAUNCH WEB BROWSER!");

            launchBrowser();

          }

        });

        // The browser opens as soon as the view is created; the continue message lets the user
        // open it again after coming back.
        launchBrowser();

      }

    } catch (JSONException e) {

      Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");

    }

  }

  @Override
  public void onDetach() {

    Log.i("INFO", "Inside InstagramFragment onDetach...");

    super.onDetach();

    context = null;

  }

  /**
   * Recomputes both history buttons from the WebView: blue rgb(0,122,255) and enabled when that
   * direction has history, grey rgb(150,150,150) and disabled otherwise. It reads webView and both
   * buttons, so it may only run after onViewCreated has assigned them.
   */
  private void refreshView() {

    Log.i("INFO", "Refresh View...");

    Integer backButtonColor = webView.canGoBack() ? Color.rgb(0,122,255) : Color.rgb(150, 150, 150);
    Integer forwardButtonColor = webView.canGoForward() ? Color.rgb(0,122,255) : Color.rgb(150, 150, 150);

    backButtonWebView.setTextColor(backButtonColor);
    forwardButtonWebView.setTextColor(forwardButtonColor);

    backButtonWebView.setEnabled(webView.canGoBack());
    forwardButtonWebView.setEnabled(webView.canGoForward());

  }

  private void launchBrowser() {

    Log.i("INFO", "Launch Browser");

    String instagramUrl = "https://www.instagram.com/" + AppManager.getInstance().appContent.optJSONObject("instagram").optString("instagramUsername");

    Log.i("INFO", "Open Browser to Web Address [" + instagramUrl + "]");

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(instagramUrl));
    startActivity(intent);

  }

}
