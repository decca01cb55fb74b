/*
 * Shows a configured Facebook page in one of three ways, chosen from the app-wide JSON settings
 * held by AppManager: a list of posts fetched from a feed web service, an embedded WebView with
 * its own back and forward buttons, or the device web browser. onViewCreated loads the background
 * image (blurred unless the settings say otherwise), sets up the toolbar and then picks the mode.
 * In feed mode, getFacebookFeed derives a page id from the URL and queues a Volley request. The
 * response is stored in jsonFacebookFeed and parsed by refreshFacebookFeed into facebookPosts,
 * which FacebookPostArrayAdapter renders row by row. The context field is set on attach and
 * cleared on detach, and it gates whether a late response still builds the list.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFragment extends Fragment {

    /**
     * Set by both onAttach overloads and nulled in onDetach; refreshFacebookFeed checks it before
     * building an adapter, so a response arriving after detach does not touch the list.
     */
    Context context;
    FrameLayout frameLayout;
    RelativeLayout loadingOverlay;
    TextView errorMessage;
    ListView listView;
    WebView webView;
    Button backButtonWebView, forwardButtonWebView;
    /**
     * Reused for every refresh: refreshFacebookFeed clears it first, so repeated responses replace
     * the posts instead of appending duplicates, and the adapter is given this same list.
     */
    ArrayList<FacebookPost> facebookPosts = new ArrayList<FacebookPost>();
    /**
     * Holds the last successful web service response; refreshFacebookFeed reads only "feed" then
     * "data" from it.
     */
    JSONObject jsonFacebookFeed;

    /**
     * Newer overload; it and the deprecated Activity overload both route to onAttachToContext, so
     * context is filled whichever one the platform calls, and a second call just stores the
     * reference again.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside FacebookFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside FacebookFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside FacebookFragment onCreate...");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        Log.i("INFO","Inside FacebookFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_facebook, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside FacebookFragment onViewCreated...");

        // Every JSONException below comes from a required key (styles, facebook or facebookUrl);
        // it aborts the rest of the setup, leaving the views as the layout XML defines them.
        try {

            // Display background image for fragment.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it serves only as a Picasso target, and
            // its drawable is then copied to the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_facebook_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Should we display blur background image? A missing or blank JSON value means blur.
                    String viewBackgroundBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Evaluates true for a missing or empty value and for "Y"; any other value,
                    // such as "N", takes the else branch and uses the unblurred image.
                    if (viewBackgroundBlur.isEmpty() || !viewBackgroundBlur.isEmpty() && viewBackgroundBlur.equals("Y")) {

                        try {

                            // Resize background image before blurring to conserve memory.
                            Bitmap src = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy costs about one sixteenth of the
                            // pixels: a 1080x1920 image becomes 270x480. The int casts truncate,
                            // so a 1081-pixel side becomes 270 and returns as 1080, up to three
                            // pixels short of the original.
                            int width = (int) ((double)src.getWidth() * 0.25);
                            int height = (int) ((double)src.getHeight() * 0.25);
                            src = Bitmap.createScaledBitmap(src, width, height, false);
                            Bitmap blurredImage = AppManager.getInstance().blurImage(src);
                            // Now increase image to the original size.
                            width = (int)((double)blurredImage.getWidth() * 4.0);
                            height = (int)((double)blurredImage.getHeight() * 4.0);
                            blurredImage = Bitmap.createScaledBitmap(blurredImage, width, height, false);
                            backgroundImage.setImageBitmap(blurredImage);
                            Drawable backgroundDrawable = backgroundImage.getDrawable();
                            // The blurred bitmap becomes the frame background, so it fills the
                            // container whatever the source size.
                            frameLayout.setBackground(backgroundDrawable);
                        } catch (OutOfMemoryError e) {

                            // If memory ran out before setImageBitmap, the ImageView still holds
                            // the image Picasso loaded, so the unblurred picture is used as the
                            // background instead.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            Drawable backgroundDrawable = backgroundImage.getDrawable();
                            frameLayout.setBackground(backgroundDrawable);
                        }
                    } else {

                        Drawable backgroundDrawable = backgroundImage.getDrawable();
                        frameLayout.setBackground(backgroundDrawable);
                    }
                }

                @Override
                public void onError() {

                    // Only logs, so the container keeps whatever background its layout gives it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            // Set up the navigation bar.
            TextView title = (TextView)view.findViewById(R.id.top_toolbar_facebook_title);
            // Requires an arguments bundle from the caller; a missing MENU_ITEM_TITLE key yields a
            // null title text.
            title.setText(getArguments().getString("MENU_ITEM_TITLE"));
            ImageView backButtonImage = (ImageView)view.findViewById(R.id.img_facebook_back_button);
            backButtonImage.setOnClickListener(new View.OnClickListener() {

                // Handle the pressing of the back button.
                @Override
                public void onClick(View arg0) {

                    Log.i("INFO", "Pressed BACK");
                    arg0.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Return to the "More" menu fragment.
                    TabsActivity tabsActivity = (TabsActivity)getActivity();
                    // The cast requires the hosting activity to be a TabsActivity.
                    tabsActivity.displayFragment("More", "More", false, null);
                }
            });

            // A missing INCLUDE_BACK_BUTTON key reads as false, which hides the toolbar back
            // arrow.
            backButtonImage.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
            AppManager.getInstance().configureBackButtonImage(context, backButtonImage);
            RelativeLayout topToolbar = (RelativeLayout)view.findViewById(R.id.top_toolbar_facebook);
            AppManager.getInstance().configureNavigationBarAppearance(context, topToolbar, title, backButtonImage);

            // Configure and initially hide the feed error message.
            errorMessage = (TextView)view.findViewById(R.id.text_facebook_error_message);
            // Stays hidden until displayFacebookFeedErrorMessage shows it; nothing else here hides
            // it again.
            errorMessage.setVisibility(View.GONE);

            loadingOverlay = (RelativeLayout)view.findViewById(R.id.loading_overlay_facebook);
            listView = (ListView)view.findViewById(R.id.listview_facebook);
            webView = (WebView)view.findViewById(R.id.webview_facebook);
            backButtonWebView = (Button)view.findViewById(R.id.back_button_webview_facebook);
            forwardButtonWebView = (Button)view.findViewById(R.id.forward_button_webview_facebook);
            TextView tapToContinueMessage = (TextView)view.findViewById(R.id.text_facebook_continue_message);

            // Get Facebook URL and optionally launch Facebook web browser.
            final String facebookUrl = AppManager.getInstance().appContent.getJSONObject("facebook").getString("facebookUrl");
            Button likeButton = (Button)view.findViewById(R.id.button_facebook_like);
            likeButton.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Add "https" protocol to the URL if missing.
                    String finalFacebookUrl = facebookUrl;
                    if (!finalFacebookUrl.startsWith("http")) {
                        finalFacebookUrl = "https://" + facebookUrl;
                    }

                    // Launch a web browser to like our Facebook page.
                    Log.i("INFO", "Pressed LIKE US ON FACEBOOK... URL [" + finalFacebookUrl + "]");
                    arg0.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(finalFacebookUrl));
                    // Hands the URL to whichever app handles ACTION_VIEW for it, outside this
                    // fragment.
                    startActivity(intent);
                }
            });

            // Get the "enable Facebook Page Feed API" and "enable Facebook embedded web view" flags. A flag is enabled when its JSON value is "Y".
            String enableFacebookPageFeedApi = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableFacebookPageFeedApi");
            // optString returns "" for a missing key, so an absent flag counts as off. If both
            // flags are "Y", the feed API wins because it is tested first; if neither is "Y", the
            // device browser is launched.
            String enableFacebookPageEmbeddedWebView = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableFacebookPageEmbeddedWebView");

            // Use the Facebook Page Feed API if it is enabled?
            if (!enableFacebookPageFeedApi.isEmpty() && enableFacebookPageFeedApi.equals("Y")) {

                // Use the feed web service to get the Facebook feed.
                getFacebookFeed(facebookUrl);
                // Feed mode: the loading overlay is turned on inside getFacebookFeed and turned
                // off by either of its Volley listeners.
                likeButton.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                backButtonWebView.setVisibility(View.GONE);
                forwardButtonWebView.setVisibility(View.GONE);
                tapToContinueMessage.setVisibility(View.GONE);

            } else if (!enableFacebookPageEmbeddedWebView.isEmpty() && enableFacebookPageEmbeddedWebView.equals("Y")) {

                // Use the embedded web browser to show the Facebook page.
                loadingOverlay.setVisibility(View.VISIBLE);
                // Embedded mode: the overlay covers the WebView until onPageFinished hides it.
                likeButton.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                backButtonWebView.setVisibility(View.VISIBLE);
                forwardButtonWebView.setVisibility(View.VISIBLE);
                tapToContinueMessage.setVisibility(View.GONE);
                backButtonWebView.setOnClickListener(new View.OnClickListener() {

                    // Handle the pressing of the web view back button.
                    @Override
                    public void onClick(View arg0) {

                        Log.i("INFO", "Pressed BACK!");
                        arg0.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        // goBack starts the navigation without waiting for it to finish, so this
                        // refreshView may see the old history; onPageFinished refreshes the
                        // buttons again once the page has loaded.
                        webView.goBack();
                        refreshView();
                    }
                });
                forwardButtonWebView.setOnClickListener(new View.OnClickListener() {

                    // Handle the pressing of the web view forward button.
                    @Override
                    public void onClick(View arg0) {

                        Log.i("INFO", "Pressed FORWARD!");
                        arg0.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        // As with back, the button state is refreshed again when the new page
                        // finishes loading.
                        webView.goForward();
                        refreshView();
                    }
                });

                // Add "https" protocol to the URL if missing.
                String finalFacebookUrl = facebookUrl;
                if (!finalFacebookUrl.startsWith("http")) {
                    finalFacebookUrl = "https://" + facebookUrl;
                }

                // Configure the web view.
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDisplayZoomControls(false);
                // Setting a WebViewClient keeps links clicked inside the page loading in this
                // WebView rather than opening an external browser.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView nview, String url) {

                        // Called when page content has finished loading.
                        Log.i("INFO", "Web Page Finished Loading... URL [" + url + "]");
                        // onPageFinished can fire more than once, for example across redirects;
                        // hiding the overlay and refreshing the buttons again does no harm.
                        loadingOverlay.setVisibility(View.GONE);
                        refreshView();
                    }
                });
                webView.loadUrl(finalFacebookUrl);

            } else {

                // Use the device web browser to show the Facebook page.
                webView.setVisibility(View.GONE);
                backButtonWebView.setVisibility(View.GONE);
                forwardButtonWebView.setVisibility(View.GONE);
                likeButton.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
                // The tap message lets the user open the browser again after coming back to this
                // tab.
                tapToContinueMessage.setVisibility(View.VISIBLE);
                tapToContinueMessage.setOnClickListener(new View.OnClickListener() {

                    // Handle the pressing of the "continue" button.
                    @Override
                    public void onClick(View arg0) {

                        Log.i("INFO", "Pressed LAUNCH WEB BROWSER!");
                        launchBrowser();
                    }
                });

                // Runs on every view creation, so the browser opens each time this fragment's view
                // is built in this mode.
                launchBrowser();
            }

        } catch (JSONException e) {

            // Only logs, so a missing required key leaves the screen partly configured, with no
            // error text shown to the user.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside FacebookFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside FacebookFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside FacebookFragment onDetach...");
        super.onDetach();
        // Clearing context makes a feed response that arrives after detach stop before creating an
        // adapter.
        context = null;
    }


    /////////////////////////////////////////////
    // Methods for the Facebook Page Feed API. //
    /////////////////////////////////////////////

    public void getFacebookFeed(String facebookUrl) {

        // Invoke the web service to return posts from the Facebook feed.
        Log.i("INFO", "Get Facebook Feed");
        // Both Volley listeners hide this overlay again, so it cannot stay up after a response or
        // an error.
        loadingOverlay.setVisibility(View.VISIBLE);

        String webServiceUrl = "https://www.feed-service.example/ws/mobile/getfacebookfeed.php";
        String facebookPageId = getFacebookPageId(facebookUrl);
        // The id is appended as is; when getFacebookPageId returns null, the query becomes the
        // text "pageid=null".
        webServiceUrl += "?pageid=" + facebookPageId;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Facebook Feed) = [" + response.toString() + "]");
                // Volley delivers responses on the main thread, so the views can be updated here
                // directly.
                jsonFacebookFeed = response;
                loadingOverlay.setVisibility(View.GONE);
                refreshFacebookFeed();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Facebook Feed)... Error Message [" + error.getMessage() + "]");
                loadingOverlay.setVisibility(View.GONE);
                // Network, HTTP and parse failures all show the same message.
                displayFacebookFeedErrorMessage("Error Retrieving\nFacebook Feed");
            }
        };

        // With a null request body, this Volley constructor sends a GET request.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(webServiceUrl, null, listener, errorListener);
        // With caching off, every call goes to the network instead of reusing an earlier response.
        jsonObjectRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    // Launch a web browser to display the web page.
    private void launchBrowser() {

        Log.i("INFO", "Launch Browser");
        // Only reached after onViewCreated read the facebook object and facebookUrl with the
        // throwing getters, so both exist here as long as appContent has not changed since.
        String facebookUrl = AppManager.getInstance().appContent.optJSONObject("facebook").optString("facebookUrl");

        // Add "https" protocol to the URL if missing.
        if (!facebookUrl.startsWith("http")) {
            facebookUrl = "https://" + facebookUrl;
        }

        // Open a web browser.
        Log.i("INFO", "Open Browser to Web Address [" + facebookUrl + "]");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(facebookUrl));
        startActivity(intent);
    }

    public String getFacebookPageId(String facebookUrl) {

        // The Facebook page Id is taken from the text after the URL host:
        // its last path segment, and within that the text after the last "-".
        // Returns null if the URL has no "www.facebook.com/" host.
        String pageIdString = null;
        String hostString = "www.facebook.com/";
        int hostIndex = facebookUrl.toLowerCase().indexOf(hostString);

        if (hostIndex >= 0) {

            // Extract the page Id string.
            pageIdString = facebookUrl.substring(hostIndex + hostString.length());

            // Keep only the text after the last "/" character.
            hostIndex = pageIdString.lastIndexOf("/");
            if (hostIndex >= 0 && hostIndex + 1 < pageIdString.length()) {
                pageIdString = pageIdString.substring(hostIndex + 1);
            }

            // Remove any text before a "-" character.
            hostIndex = pageIdString.lastIndexOf("-");
            // The bound check keeps text that ends in "-" unchanged instead of cutting it to an
            // empty string.
            if (hostIndex >= 0 && hostIndex + 1 < pageIdString.length()) {
                pageIdString = pageIdString.substring(hostIndex + 1);
            }

            Log.i("INFO", "Got Facebook Page ID [" + pageIdString + "] from Page URL [" + facebookUrl + "]");
        }

        return pageIdString;
    }

    public void refreshFacebookFeed() {

        // Refresh the list view with the Facebook posts.
        Log.i("INFO", "Refresh Facebook Feed");

        try {

            facebookPosts.clear();
            // A response lacking "feed" or its "data" array throws here and is reported as a
            // retrieval error.
            JSONArray entries = jsonFacebookFeed.getJSONObject("feed").getJSONArray("data");
            for (int i = 0; i < entries.length(); i++) {

                JSONObject entry = entries.getJSONObject(i);
                // A post without "from" gets an empty icon URL and author name, which makes the
                // adapter hide both views.
                String authorIconImageUrl = entry.optJSONObject("from") == null ? "" : entry.optJSONObject("from").optJSONObject("picture").optJSONObject("data").optString("url");
                String authorName = entry.optJSONObject("from") == null ? "" : entry.optJSONObject("from").optString("name");
                // For a missing key optString returns "", but for a JSON null it returns the text
                // "null"; the adapter filters that text for the message and image URL.
                String postUrl = entry.optString("link");
                String createdDateTime = entry.optString("created_time");
                String postMessage = entry.optString("message");
                String postImageUrl = entry.optString("full_picture");
                // A post without a "likes" or "comments" object counts as "0"; when the object
                // exists but lacks total_count, the count is "".
                String likesCount = entry.optJSONObject("likes") == null ? "0" : entry.optJSONObject("likes").optJSONObject("summary").optString("total_count");
                String commentsCount = entry.optJSONObject("comments") == null ? "0" : entry.optJSONObject("comments").optJSONObject("summary").optString("total_count");

                FacebookPost facebookPost = new FacebookPost(authorIconImageUrl, authorName, postUrl, createdDateTime, postMessage, postImageUrl, likesCount, commentsCount);
                facebookPosts.add(facebookPost);
            }
            // The posts are already parsed at this point; after a detach they are kept in the list
            // but not shown.
            if (context == null) {
                return;
            }
            // A new adapter is built on every refresh rather than updating the existing one.
            FacebookPostArrayAdapter facebookPostArrayAdapter = new FacebookPostArrayAdapter(context, R.layout.list_row_facebook_post, facebookPosts);
            listView.setAdapter(facebookPostArrayAdapter);

            // Was no data returned from the feed for some reason?
            if (facebookPosts.isEmpty()) {
                // An empty data array still installs an empty adapter, then shows the no-posts
                // text on top of it.
                displayFacebookFeedErrorMessage("No Facebook\nPosts Available");
            }

        } catch (JSONException e) {

            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            // Uses the same wording as a network failure, so the user cannot tell the two cases
            // apart.
            displayFacebookFeedErrorMessage("Error Retrieving\nFacebook Feed");
        }
    }

    public void displayFacebookFeedErrorMessage(String message) {

        Log.i("INFO", "Display Facebook Feed Error Message [" + message + "]");
        // Once shown, the message stays visible until onViewCreated runs again.
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a fresh row on each call and does not reuse contentView; each row's visibility is
     * decided per field, so empty fields collapse.
     */
    public class FacebookPostArrayAdapter extends ArrayAdapter<FacebookPost> {

        private final Context context;
        private final int resourceId;
        /**
         * The same list object that was passed in, i.e. the fragment's facebookPosts in current
         * use.
         */
        private final List<FacebookPost> values;

        public FacebookPostArrayAdapter(Context context, int resourceId, List<FacebookPost> values) {

            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            FacebookPost facebookPost = values.get(position);
            String authorIconImageUrl = facebookPost.getAuthorIconImageUrl();
            String authorName = facebookPost.getAuthorName();
            String postUrl = facebookPost.getPostUrl();
            String createdDateTime = facebookPost.getCreatedDateTime();
            // Turns the text "null", which optString yields for JSON nulls, back into a real null,
            // so the checks below hide the view.
            String postMessage = facebookPost.getPostMessage() == null || facebookPost.getPostMessage().equals("null") ? null : facebookPost.getPostMessage();
            String postImageUrl = facebookPost.getPostImageUrl() == null || facebookPost.getPostImageUrl().equals("null") ? null : facebookPost.getPostImageUrl();
            String likes = facebookPost.getLikeCount();
            String comments = facebookPost.getCommentCount();

            Log.i("INFO", "Created Facebook Post Row... Author Icon URL [" + authorIconImageUrl + "], Author Name [" + authorName + "], Post URL [" + postUrl + "], Created Date [" + createdDateTime + "], Message [" + postMessage + "], Post Image URL [" + postImageUrl + "], Likes [" + likes + "], Comments [" + comments + "]");

            // Configure post author image.
            ImageView authorIcon = (ImageView) rowView.findViewById(R.id.img_facebook_author_icon);
            // Relies on the URL being non-null; refreshFacebookFeed supplies "" rather than null
            // when "from" is absent.
            if (!authorIconImageUrl.isEmpty()) {
                authorIcon.setVisibility(View.VISIBLE);

                RoundedTransformationBuilder transformationBuilder = new RoundedTransformationBuilder();
                // A 2dp corner radius with oval off gives the icon slightly rounded square corners
                // rather than a circle.
                transformationBuilder.cornerRadiusDp(2);
                transformationBuilder.oval(false);
                Transformation transformation = transformationBuilder.build();
                Picasso.with(context).load(authorIconImageUrl).transform(transformation).into(authorIcon);
            } else {
                authorIcon.setVisibility(View.GONE);
            }

            // Configure post author name.
            TextView authorNameView = (TextView) rowView.findViewById(R.id.text_facebook_author_name);
            if (!authorName.isEmpty()) {
                authorNameView.setVisibility(View.VISIBLE);
                authorNameView.setText(authorName);
            } else {
                authorNameView.setVisibility(View.GONE);
            }

            // Configure post date.
            TextView postDateView = (TextView) rowView.findViewById(R.id.text_facebook_post_date);
            // Fallback when parsing fails: the first ten characters, i.e. the yyyy-MM-dd part of
            // the timestamp. This needs createdDateTime to be at least ten characters long.
            String postDate = createdDateTime.substring(0, 10);
            try {

                SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                // The pattern expects a numeric offset such as +0000 after the seconds; text in
                // any other form throws ParseException and keeps the fallback.
                Date definedPostDate = iso8601Format.parse(createdDateTime);
                SimpleDateFormat postDateFormat = new SimpleDateFormat("d MMMM yyyy");
                // On success, the date is shown as day number, full month name and four-digit year
                // in the device's default locale.
                postDate = postDateFormat.format(definedPostDate);
            } catch (ParseException e) {
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }

            postDateView.setText(postDate);

            // Configure post message.
            TextView postMessageView = (TextView) rowView.findViewById(R.id.text_facebook_post_message);
            if (postMessage != null && !postMessage.isEmpty()) {
                postMessageView.setVisibility(View.VISIBLE);
                postMessageView.setText(postMessage);
            } else {
                postMessageView.setVisibility(View.GONE);
            }

            // Configure post image.
            ImageView postImage = (ImageView) rowView.findViewById(R.id.img_facebook_post_image);
            if (postImageUrl != null && !postImageUrl.isEmpty()) {
                postImage.setVisibility(View.VISIBLE);
                Picasso.with(context).load(postImageUrl).into(postImage);
            } else {
                postImage.setVisibility(View.GONE);
            }

            // Configure likes and comments.
            TextView likesAndComments = (TextView) rowView.findViewById(R.id.text_facebook_likes_comments);
            // Worked case: counts "5" and "0" give "5 likes  0 comments"; an empty count gives "
            // likes" with no number.
            likesAndComments.setText(likes + " likes  " + comments + " comments");

            return rowView;
        }
    }

    /**
     * Holds one post's fields exactly as read from the feed, counts included, as strings; as an
     * inner class, each instance keeps a reference to the enclosing fragment.
     */
    public class FacebookPost {

        private String authorIconImageUrl;
        private String authorName;
        private String postUrl;
        private String createdDateTime;
        private String postMessage;
        private String postImageUrl;
        private String likeCount;
        private String commentCount;

        /**
         * All eight parameters are Strings, so refreshFacebookFeed must pass them in this exact
         * order; swapping two of them still compiles but puts the values in the wrong fields.
         */
        public FacebookPost(String authorIconImageUrl, String authorName, String postUrl, String createdDateTime, String postMessage, String postImageUrl, String likeCount, String commentCount) {

            this.authorIconImageUrl = authorIconImageUrl;
            this.authorName = authorName;
            this.postUrl = postUrl;
            this.createdDateTime = createdDateTime;
            this.postMessage = postMessage;
            this.postImageUrl = postImageUrl;
            this.likeCount = likeCount;
            this.commentCount = commentCount;
        }

        public String getAuthorIconImageUrl() {
            return authorIconImageUrl;
        }

        public String getAuthorName() {
            return authorName;
        }

        public String getPostUrl() {
            return postUrl;
        }

        public String getCreatedDateTime() {
            return createdDateTime;
        }

        public String getPostMessage() {
            return postMessage;
        }

        public String getPostImageUrl() {
            return postImageUrl;
        }

        public String getLikeCount() {
            return likeCount;
        }

        public String getCommentCount() {
            return commentCount;
        }
    }

    ////////////////////////////////////////////
    // Methods for the Facebook Embedded Page //
    ////////////////////////////////////////////

    private void refreshView() {

        // Refresh the view (and buttons) after the user navigates a web page.
        Log.i("INFO", "Refresh View...");

        // Show web view back and forward buttons with blue when they are active and gray when they are inactive.
        Integer backTextColor = (webView.canGoBack() ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150));
        // Checked against the WebView history each time, so the colours follow the current page
        // after every navigation.
        Integer forwardTextColor = (webView.canGoForward() ? Color.rgb(0, 122, 255) : Color.rgb(150, 150, 150));
        backButtonWebView.setTextColor(backTextColor);
        forwardButtonWebView.setTextColor(forwardTextColor);
        // Disabling, not only graying, stops taps at either end of the history; it runs after each
        // button press and each finished page load.
        backButtonWebView.setEnabled(webView.canGoBack());
        forwardButtonWebView.setEnabled(webView.canGoForward());
    }
}
