/*
 * Shows a remote PDF in a WebView by appending a URL from the shared app content to a Google Docs
 * viewer address, under a toolbar whose title and back-button visibility come from the fragment's
 * arguments. When the view is created, a background image URL from the same content is loaded with
 * Picasso into an off-screen ImageView. Unless the blur flag holds something other than empty or
 * "Y", the image is blurred at quarter size, scaled back up and set as the container's background.
 * A loading overlay stays visible until the WebView reports that the page finished loading.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

/**
 * Fragment representation for PDF viewing
 */
public class PdfFragment extends Fragment {

    /**
     * Holds the host from attach until onDetach sets it back to null.
     */
    Context context;
    /**
     * Container that receives the background; it is assigned before the Picasso load starts, and
     * only that load's callback reads it.
     */
    FrameLayout frameLayout;

    public PdfFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PdfFragment onAttach(Context)...");

        // Called when the system attaches the Fragment to the Activity, the Context is provided
        onAttachToContext(context);
    }

    /**
     * Both onAttach overloads go through onAttachToContext, so the context is stored whichever one
     * the platform calls; if both run, the second stores the same host again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PdfFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    // Called when the fragment is attached to a particular context
    // Note: Called before 'onCreate' when it's attached to an activity
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PdfFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside PdfFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PdfFragment onViewCreated...");

        // Extract background image url
        String backgroundImageUrl = "";
        // Any JSONException from a missing "styles", "pdf" or "pdfUrl" key lands in the catch
        // below and skips every later step, so the toolbar title, back button and PDF WebView
        // stay unset.
        try {
            // optString gives an empty string when viewBackgroundImageUrl is absent, which skips
            // the Picasso load below, but getJSONObject throws when "styles" itself is missing.
            backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl");

            // Load background image into a dummy image view to be later applied to the fragment
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_pdf_container);
            // Copied into a final local so the anonymous callback can capture it for its log
            // message.
            final String finalBackgroundImageUrl = backgroundImageUrl;
            if (!backgroundImageUrl.isEmpty()) {
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + finalBackgroundImageUrl + "]");

                            String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Blur runs when the flag is empty or exactly "Y"; any other value,
                            // such as "N", takes the plain background branch.
                            if ((viewBackgroundImageBlur.isEmpty()) || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                                try {
                                    // Extract image data from dummy image view and scale it down for
                                    // efficiency purposes
                                    Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    // Downscaling to a quarter, blurring, then multiplying by 4
                                    // restores roughly the original size; for example 1003x800
                                    // becomes 250x200 and returns as 1000x800, since the int casts
                                    // truncate.
                                    int width = (int) (bitmap.getWidth() * 0.25);
                                    int height = (int) (bitmap.getHeight() * 0.25);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

                                    // Blur the image
                                    bitmap = AppManager.getInstance().blurImage(bitmap);

                                    // Scale the image back up to its original size
                                    width = (int) (bitmap.getWidth() * 4.0);
                                    height = (int) (bitmap.getHeight() * 4.0);
                                    bitmap = Bitmap.createScaledBitmap(bitmap,
                                            width, height, false);

                                    // Apply background to main fragment
                                    backgroundImage.setImageBitmap(bitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError memoryError) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + memoryError.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                // No background blur
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        // On a failed load the container keeps the background from its layout.
                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });
            }

            // Toolbar
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_pdf_title);
            // Needs an arguments Bundle; a null Bundle throws here, while a missing title key
            // gives null, which the TextView shows as empty text.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
            ImageView backButton = (ImageView) view.findViewById(R.id.img_pdf_back_button);
            // The click handler casts the host to TabsActivity and asks it to show the "More"
            // fragment, so any other host type fails at the cast.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");

                    // Play sound
                    view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                    ((TabsActivity) getActivity()).displayFragment("More", "More",
                            false, null);
                }
            });
            // getBoolean returns false for an absent key, so the back button is hidden unless the
            // caller sets INCLUDE_BACK_BUTTON to true.
            if (getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
                backButton.setVisibility(View.VISIBLE);
            }
            else {
                backButton.setVisibility(View.GONE);
            }

            // Activate WebView with the PDF URL
            WebView pdf = (WebView) view.findViewById(R.id.webview_pdf);
            final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_pdf);
            // The overlay is shown before the load starts and is hidden only in onPageFinished, so
            // a JSONException on the next lines leaves it visible.
            loadingOverlay.setVisibility(View.VISIBLE);
            String baseUrl = "https://docs.google.com/gview?embedded=true&url=";
            // This line runs after the toolbar and back button are already set, so a missing "pdf"
            // or "pdfUrl" key here leaves only the WebView unloaded.
            String pdfUrl = AppManager.getInstance().appContent.getJSONObject("pdf").getString("pdfUrl");
            // The PDF address is appended as it stands, with no URL encoding, after the viewer's
            // url= parameter.
            String pdfUrlString = baseUrl + pdfUrl;
            WebSettings settings = pdf.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDisplayZoomControls(false);
            // Replacing the client also keeps page navigation inside this WebView rather than
            // handing it to another app.
            pdf.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("INFO", "Web Page Finished Loading");
                    loadingOverlay.setVisibility(View.GONE);
                }
            });
            Log.i("INFO", "Preparing to Load PDF URL [" + pdfUrlString + "]");
            pdf.loadUrl(pdfUrlString);
        }
        catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PdfFragment onDetach...");
        super.onDetach();
        // The context is cleared after super.onDetach so the fragment keeps no reference to a host
        // it has left.
        context = null;
    }

}
