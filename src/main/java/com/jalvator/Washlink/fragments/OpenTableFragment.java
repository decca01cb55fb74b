/*
 * Shows a restaurant reservation web page for the restaurant id in the shared app content, inside
 * a WebView with its own back and forward buttons under a toolbar. onViewCreated loads the
 * optional blurred background, sets the toolbar from the fragment arguments and shows a loading
 * overlay, then builds the page URL and starts the load. The web client hides the overlay when a
 * page finishes. refreshView recolors and enables the two web buttons from the WebView history,
 * running after each navigation tap and each finished page. A missing required JSON value stops
 * the setup at the point where it is read.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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

public class OpenTableFragment extends Fragment {

    Context context;
    FrameLayout frameLayout;
    /**
     * Assigned in onViewCreated and read by refreshView and the button listeners.
     */
    WebView webView;
    Button backButtonWebView, forwardButtonWebView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside OpenTableFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside OpenTableFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Stores the context; shared by both onAttach variants.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside OpenTableFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside OpenTableFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_open_table, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside OpenTableFragment onViewCreated...");

        try {

            // getJSONObject throws when styles is missing, and the catch at the end then skips
            // every later step, including the title, the buttons and the page load; optString
            // falls back to null for a missing URL.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_opentable_container);

            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                            String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // Blur when the flag is absent or exactly "Y"; any other value uses
                            // the image as loaded.
                            if (blurBackgroundImage.isEmpty() || (!blurBackgroundImage.isEmpty() && blurBackgroundImage.equals("Y"))) {
                                try {
                                    double blurWidth, blurHeight;
                                    Bitmap imgBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    // Quarter-size blur followed by a fourfold upscale: an 800x600
                                    // image becomes 200x150 for the blur and returns as 800x600.
                                    blurWidth = 0.25 * imgBitmap.getWidth();
                                    blurHeight = 0.25 * imgBitmap.getHeight();
                                    imgBitmap = Bitmap.createScaledBitmap(imgBitmap, (int) blurWidth, (int) blurHeight, false);
                                    imgBitmap = AppManager.getInstance().blurImage(imgBitmap);
                                    imgBitmap = Bitmap.createScaledBitmap(imgBitmap, (int) (imgBitmap.getWidth() * 4.0), (int) (imgBitmap.getHeight() * 4.0), false);
                                    backgroundImage.setImageBitmap(imgBitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                } catch (OutOfMemoryError exp) {
                                    // The unblurred image is still in the view, so it becomes the
                                    // background instead.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exp.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            } else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // Set title in the top toolbar
            ((TextView) view.findViewById(R.id.top_toolbar_opentable_title)).setText(getArguments().getString("MENU_ITEM_TITLE"));

            // Handle Back Button
            ImageView backButton = (ImageView) view.findViewById(R.id.img_opentable_back_button);

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Show more menu
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });

            // Hide back button if intended for initial view
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // An absent argument reads as false, which hides the button.
            backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

            // Web View Handling
            webView = (WebView) view.findViewById(R.id.webview_opentable);
            final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_opentable);
            // Shown before the load starts and hidden only in onPageFinished, so it stays visible
            // if the setup fails before loadUrl.
            loadingOverlay.setVisibility(View.VISIBLE);

            // Handle Back Button WebView
            backButtonWebView = (Button) view.findViewById(R.id.back_button_webview_opentable);
            backButtonWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK!");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // refreshView updates the buttons straight after the history call, and
                    // onPageFinished calls it again when a page completes.
                    webView.goBack();
                    refreshView();
                }
            });

            // Handle Forward Button WebView
            forwardButtonWebView = (Button) view.findViewById(R.id.forward_button_webview_opentable);
            forwardButtonWebView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed FORWARD!");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    webView.goForward();
                    refreshView();
                }
            });

            // Handle Main Web View
            String restaurantId = AppManager.getInstance().appContent.getJSONObject("opentable").getString("restaurantId");
            // The same id fills both the rid and restref query parameters, so an id of 123 ends
            // the URL with rid=123&restref=123; if the opentable object or its restaurantId is
            // missing, the call above throws and no page is loaded.
            String urlOpenTable = "https://www.opentable.com/single.aspx?rid=" + restaurantId + "&restref=" + restaurantId;

            WebSettings webSettings = webView.getSettings();
            // JavaScript is enabled for the page, and the on-screen zoom buttons are hidden.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDisplayZoomControls(false);

            webView.setWebViewClient(new WebViewClient() {
                // Runs for every finished page, not only the first, so the overlay and buttons
                // also update after navigation inside the page.
                public void onPageFinished(WebView view, String url) {
                    Log.i("INFO", "Web Page Finished Loading");
                    loadingOverlay.setVisibility(View.GONE);
                    refreshView();
                }
            });

            webView.loadUrl(urlOpenTable);

        } catch (JSONException exp) {
            Log.e("ERROR", "Exception Occurred... Message [" + exp.getMessage() + "]");
        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside OpenTableFragment onDetach...");

        super.onDetach();
        // Drops the activity reference once the fragment is detached.
        context = null;
    }

    /**
     * Must run only after onViewCreated has assigned webView and both web buttons.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // An available direction shows in blue, rgb(0,122,255), and an unavailable one in gray,
        // rgb(150,150,150); each button's enabled state matches its color.
        Integer backButtonColor = (webView.canGoBack()) ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150);
        Integer forwardButtonColor = (webView.canGoForward()) ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150);

        backButtonWebView.setTextColor(backButtonColor);
        forwardButtonWebView.setTextColor(forwardButtonColor);

        backButtonWebView.setEnabled(webView.canGoBack());
        forwardButtonWebView.setEnabled(webView.canGoForward());
    }

}
