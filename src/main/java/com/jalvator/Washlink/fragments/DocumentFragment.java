/*
 * Shows one document, whose address comes from the arguments map, inside a WebView that loads it
 * through an embedded online viewer page. A loading overlay covers the view until the page
 * finishes. The toolbar title and back-arrow visibility come from the arguments. Back returns to
 * the Documents screen with the caller's title and back-button flag, read from the same map.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;

import java.util.HashMap;

/**
 * One document of DocumentsFragment, shown as PdfFragment shows its PDF; back returns to the
 * documents list with its own title and back-button flag.
 */
public class DocumentFragment extends Fragment {

    /**
     * Set by both onAttach overloads and cleared in onDetach; nothing else in this class reads it.
     */
    Context context;

    public DocumentFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside DocumentFragment onAttach(Context)...");
        this.context = context;
    }

    /**
     * On newer platform versions the Context overload's super call also reaches this method, so
     * both overloads store the same object.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside DocumentFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside DocumentFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_pdf, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside DocumentFragment onViewCreated...");

        // Values are read as strings: the document address, plus the caller's title and
        // back-button flag under the KEY_PREVIOUS_ keys.
        @SuppressWarnings("unchecked")
        final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_pdf_title);
        toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
        ImageView backButton = (ImageView) view.findViewById(R.id.img_pdf_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");
                // Back passes a null map to the Documents screen. Its back arrow is shown only if
                // the stored flag is exactly "Y".
                view.playSoundEffect(AudioManager.FX_KEY_CLICK);

                ((TabsActivity) getActivity()).displayFragment("Documents",
                        parametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_MENU_ITEM_TITLE"),
                        "Y".equals(parametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_INCLUDE_BACK_BUTTON")), null);
            }
        });
        // Shown only when INCLUDE_BACK_BUTTON is true; a missing key reads as false.
        backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        WebView pdf = (WebView) view.findViewById(R.id.webview_pdf);
        final RelativeLayout loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_pdf);
        // The overlay is made visible before loading starts and hidden by onPageFinished below, so
        // it covers the whole first load.
        loadingOverlay.setVisibility(View.VISIBLE);
        // The document's address from the map becomes the url parameter of the viewer page, and
        // that page is what the WebView actually loads.
        String pdfUrlString = "https://docs.google.com/gview?embedded=true&url=" + parametersMap.get("com.jalvator.Washlink.KEY_PDF_URL");
        WebSettings settings = pdf.getSettings();
        // JavaScript is turned on for the viewer page, and the on-screen zoom buttons are hidden.
        settings.setJavaScriptEnabled(true);
        settings.setDisplayZoomControls(false);
        // A custom client is what supplies the onPageFinished callback that hides the overlay. It
        // also keeps page navigation inside this WebView instead of handing it to a browser.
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

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside DocumentFragment onDetach...");
        super.onDetach();
        context = null;
    }
}
