/*
 * Shows a list of feed entries fetched as JSON from a web service, over a background image that
 * may be blurred. Once the view exists, onViewCreated starts an asynchronous Picasso load of the
 * background, sets the title and back button from the fragment arguments, then calls getRssFeed.
 * getRssFeed queues a Volley request whose success listener stores the response and calls
 * refreshRssFeed, which rebuilds rssItems and binds them to the list through RssItemArrayAdapter.
 * Request failures, parse failures and empty feeds all reach displayRssFeedErrorMessage. Either
 * onAttach overload sets the context field, and onDetach clears it.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssFragment extends Fragment {

    FrameLayout frameLayout;

    /**
     * Set in onAttachToContext and nulled in onDetach. refreshRssFeed checks it before building an
     * adapter, and each adapter uses it to inflate rows.
     */
    Context context;

    /**
     * Holds the last successful response. refreshRssFeed reads its "rssFeed" array, so this must
     * be set before refreshRssFeed is called.
     */
    JSONObject jsonRssFeed;
    /**
     * Reused across refreshes: it is cleared and refilled in place, and the same list is handed to
     * each new adapter.
     */
    ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    /**
     * Looked up in onViewCreated. getRssFeed and displayRssFeedErrorMessage use these views
     * directly, so both methods depend on onViewCreated having run first.
     */
    RelativeLayout loadingOverlay;
    TextView errorMessage;

    public RssFragment() {
        // Required Empty Public Constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside RssFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Both overloads forward to onAttachToContext, so context is set whichever one the platform
     * calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside RssFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside RssFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        Log.i("INFO", "Inside RssFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_rss, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside RssFragment onViewCreated...");

        try {

            // getJSONObject throws if "styles" is absent, which skips the rest of the setup,
            // including the feed request, and lands in the catch at the end. A missing URL key
            // yields null rather than an exception.
            final String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_rss_container);

            // The image loads into an ImageView that is never added to the layout. The callback
            // then moves the loaded drawable onto frameLayout as its background.
            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");

                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                    // Blur is applied when the style value is missing or empty, or equals "Y". Any
                    // other value uses the image unchanged.
                    if(viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                        try {

                            Bitmap sentBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();

                            // The bitmap is blurred at a quarter of its size and then scaled back
                            // up by four, so the blur works on a smaller bitmap. Integer
                            // truncation can lose a few pixels: a 1001x801 image becomes 250x200
                            // and comes back as 1000x800.
                            int scaledWidth = (int) (sentBitmap.getWidth() * 0.25);
                            int scaledHeight = (int) (sentBitmap.getHeight() * 0.25);

                            sentBitmap = Bitmap.createScaledBitmap(sentBitmap, scaledWidth, scaledHeight, false);

                            sentBitmap = AppManager.getInstance().blurImage(sentBitmap);

                            scaledWidth = (int) (sentBitmap.getWidth() * 4.0);
                            scaledHeight = (int) (sentBitmap.getHeight() * 4.0);

                            sentBitmap = Bitmap.createScaledBitmap(sentBitmap, scaledWidth, scaledHeight, false);

                            backgroundImage.setImageBitmap(sentBitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch(OutOfMemoryError outOfMemoryError) {

                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else {

                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                // A failed load leaves the layout's own background in place.
                @Override
                public void onError() {

                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            TextView topToolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_rss_title);
            // The arguments must contain MENU_ITEM_TITLE. For INCLUDE_BACK_BUTTON, getBoolean
            // returns false when the key is missing, so the back button is hidden in that case.
            topToolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            ImageView backButton = (ImageView) view.findViewById(R.id.img_rss_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed BACK");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // Assumes the host activity is a TabsActivity, and switches the tabs to the
                    // screen named "More".
                    TabsActivity tabsActivity = (TabsActivity) getActivity();
                    tabsActivity.displayFragment("More", "More", false, null);
                }
            });

            backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON")) ? View.VISIBLE : View.GONE);

            errorMessage = (TextView) view.findViewById(R.id.text_rss_error_message);
            errorMessage.setVisibility(View.GONE);

            loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_rss);

            // Called last, so the overlay and error views it touches are already looked up.
            getRssFeed();

        } catch (JSONException jsonException) {

            Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside RssFragment onDetach...");

        super.onDetach();

        // Clearing context on detach means a feed response that arrives afterwards does not build
        // the adapter.
        context = null;
    }

    public void getRssFeed() {

        Log.i("INFO", "Get RSS Feed");

        // Stays visible until one of the two listeners below hides it.
        loadingOverlay.setVisibility(View.VISIBLE);

        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Falls back to an empty location id when none is saved, and the request is still sent
        // with that empty parameter.
        String locationId = settings.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String invokeUrl = "https://www.appservice.example/ws/mobile/getrssfeed.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId;

        Response.Listener<JSONObject> responseGetRssFeed = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject rssFeedResponse) {

                Log.i("INFO", "Web Service Response (Get RSS Feed) = [" + rssFeedResponse.toString() + "]");

                // Stored in the field because refreshRssFeed reads the field, not a parameter.
                jsonRssFeed = rssFeedResponse;

                loadingOverlay.setVisibility(View.GONE);

                refreshRssFeed();
            }
        };

        Response.ErrorListener responseErrorGetRssFeed = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

                Log.i("INFO", "Error in Web Service Response (Get RSS Feed)... Error Message [" + volleyError.getMessage() + "]");

                loadingOverlay.setVisibility(View.GONE);

                displayRssFeedErrorMessage("Error Retrieving\nRSS Feed");
            }
        };

        JsonObjectRequest getRssFeedRequest = new JsonObjectRequest(invokeUrl, null, responseGetRssFeed, responseErrorGetRssFeed);
        // Disabling the Volley cache makes each call go to the network instead of returning a
        // stored response.
        getRssFeedRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(getRssFeedRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + invokeUrl + "]");
    }

    public void refreshRssFeed() {

        Log.i("INFO", "Refresh RSS Feed");

        try {

            // Cleared first so that a second refresh replaces the entries instead of appending to
            // them.
            rssItems.clear();

            // A missing "rssFeed" key throws and is reported as a retrieval error below. A missing
            // field inside an entry becomes an empty string through optString instead.
            JSONArray rssFeed = jsonRssFeed.getJSONArray("rssFeed");

            for (int i = 0; i < rssFeed.length(); i++) {

                JSONObject jsonRssItem = rssFeed.getJSONObject(i);
                String title = jsonRssItem.optString("title");
                String date = jsonRssItem.optString("date");
                String linkUrl = jsonRssItem.optString("link");
                String description = jsonRssItem.optString("description");

                rssItems.add(new RssItem(title, date, linkUrl, description));
            }

            // The view is looked up on each response. If the fragment no longer has its view or
            // context when the response arrives, the list is left alone.
            if (getView() == null || context == null) {
                return;
            }
            ListView listview = (ListView) getView().findViewById(R.id.listview_rss);
            // A new adapter is built on each refresh, over the shared rssItems list.
            RssItemArrayAdapter adapter = new RssItemArrayAdapter(context, R.layout.list_row_rss_item, rssItems);
            listview.setAdapter(adapter);

            // The empty-list message appears on top of the empty ListView; a feed with one or more
            // entries shows no message.
            if(rssItems.isEmpty()) {

                displayRssFeedErrorMessage("No RSS Items Available");
            }

        } catch (JSONException jsonException) {

            Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");

            displayRssFeedErrorMessage("Error Retrieving\nRSS Feed");
        }
    }

    public void displayRssFeedErrorMessage(String errorMessageText) {

        Log.i("INFO", "Display RSS Feed Error Message [" + errorMessageText + "]");

        // The error path, the parse failure and the empty feed all share this single TextView;
        // each call replaces the previous text.
        errorMessage.setText(errorMessageText);
        errorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Declared as an inner class so that row taps can call the fragment's startActivity. It keeps
     * its own references to the context, layout id and list so that getView can build each row.
     */
    public class RssItemArrayAdapter extends ArrayAdapter<RssItem> {
        private final Context context;
        private final int resourceId;
        private final List<RssItem> values;

        public RssItemArrayAdapter(Context context, int resourceId, List<RssItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates the row layout given at construction and fills it from the entry
            // at the same position in values.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            RssItem rssItem = values.get(position);
            String rssItemTitle = rssItem.getTitle();
            String rssItemDate = rssItem.getDate();
            final String rssItemLinkUrl = rssItem.getLinkUrl();
            String rssItemDescription = rssItem.getDescription();

            Log.i("INFO", "Created RSS Item Row... Title [" + rssItemTitle + "], Date [" + rssItemDate + "], Link URL [" + rssItemLinkUrl + "], Description [" + rssItemDescription + "]");

            TextView textViewTitle = (TextView) rowView.findViewById(R.id.text_rss_item_title);
            textViewTitle.setText(rssItemTitle);
            // Only the title responds to taps. A tap sends an ACTION_VIEW intent for the entry's
            // link, which the system hands to an app that handles that URI.
            textViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickListenerView) {

                    Log.i("INFO", "Tapped on RSS Item");

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rssItemLinkUrl));
                    startActivity(browserIntent);
                }
            });

            TextView textViewDate = (TextView) rowView.findViewById(R.id.text_rss_item_date);
            textViewDate.setText(rssItemDate);

            TextView textViewDescription = (TextView) rowView.findViewById(R.id.text_rss_item_description);
            textViewDescription.setText(rssItemDescription);

            return rowView;
        }
    }

    /**
     * Holds the four strings of one feed entry, filled from the JSON in refreshRssFeed and read by
     * the adapter when it builds a row. Its fields have getters but no setters.
     */
    public class RssItem {
        private String title;
        private String date;
        private String linkUrl;
        private String description;

        public RssItem(String title, String date, String linkUrl, String description) {
            this.title = title;
            this.date = date;
            this.linkUrl = linkUrl;
            this.description = description;
        }

        public String getTitle() {
            return title;
        }

        public String getDate() {
            return date;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getDescription() {
            return description;
        }
    }
}
