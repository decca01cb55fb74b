/*
 * Lists the light shows available at the user's saved location and passes the chosen show on to
 * check-in or payment. onViewCreated loads the car wash logo from cached app content, calls
 * getLightShows and starts the entrance animations. getLightShows shows "Loading..." and queues an
 * uncached Volley GET that carries an access-token header; on success it stores the returned array
 * and calls refreshLightShows. That method rebuilds the lightShows list and binds a new
 * LightShowArrayAdapter to it. Each row's click handler adds the show ID to the map from the
 * fragment arguments and picks the next fragment from the "styles" content and the configured
 * payment processor.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashServicesLightShowsFragment extends Fragment {


    // Member Variables

    Context context;

    /**
     * Shows the loading, error and empty-list messages in place of the list.
     */
    TextView infoMessage;

    FrameLayout frameLayout;
    ListView listView;

    /**
     * Last array returned by the web service; it is set in the success listener just before
     * refreshLightShows reads it.
     */
    JSONArray jsonLightShows;
    /**
     * Backing list for the adapter; it is cleared and refilled on each refresh.
     */
    ArrayList<LightShow> lightShows = new ArrayList<LightShow>();


    // Initialize Fragment

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Context)...");

        onAttachToContext(context);

    }


    /**
     * Older platform versions call only this overload; both overloads just store the context.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }


    private void onAttachToContext(Context context) {

        this.context = context;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreate...");

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_services_light_shows, container, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onViewCreated...");

        // Retrieve Car Wash App Logo

        JSONObject carWashServices = AppManager.getInstance().appContent.optJSONObject("carwashservices");

        // appContent must contain "carwashservices"; optString returns an empty string for a
        // missing key, so the trim check below skips Picasso when the URL is absent or blank.
        String appLogoUrl = carWashServices.optString("carWashLogoImageUrl");

        ImageView appLogo = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);

        if (!appLogoUrl.trim().isEmpty()) {
            Picasso.with(context).load(appLogoUrl).into(appLogo);
        }

        // These views must be found before getLightShows runs, because it sets their visibility
        // and text straight away.
        this.infoMessage = (TextView) view.findViewById(R.id.text_car_wash_services_light_shows_info_message);

        this.listView = (ListView) view.findViewById(R.id.listview_light_shows);

        // Refresh List Of Light Shows

        getLightShows();

        // Create Animations

        Animation animTopIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation animLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation animBottomIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView callToAction = (TextView) view.findViewById(R.id.text_car_wash_services_light_shows_call_to_action);

        appLogo.startAnimation(animTopIn);
        callToAction.startAnimation(animLeftIn);
        listView.startAnimation(animBottomIn);

    }


    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStart...");

        super.onStart();

    }


    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onStop...");

        super.onStop();

    }


    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashServicesLightShowsFragment onDetach...");

        super.onDetach();

        this.context = null;

    }


    // Refresh Light Shows

    private void refreshLightShows() {

        Log.i("INFO", "Refresh Light Shows...");

        // Clearing first makes a later response replace the rows instead of appending to them.
        this.lightShows.clear();  // Clear current light shows list before (possibly) adding new ones

        // Each element is read as a JSON object, and any missing field becomes an empty string
        // through optString.
        for (int i = 0; i < jsonLightShows.length(); i++) {

            JSONObject jsonObject = jsonLightShows.optJSONObject(i);

            String lightShowId = jsonObject.optString("lightShowId");
            String showName = jsonObject.optString("showName");
            String showDescription = jsonObject.optString("showDescription");
            String showImageUrl = jsonObject.optString("showImageUrl");

            this.lightShows.add(new LightShow(lightShowId, showName, showDescription, showImageUrl));

        }

        // The response can arrive after onDetach has nulled the field, so this falls back to the
        // activity and then to the AppManager instance used as a Context.
        Context context = this.context;

        if (context == null) {

            if (getActivity() == null) context = AppManager.getInstance();
            else context = getActivity();

        }

        // A new adapter is built on every refresh, wrapping the same lightShows list.
        LightShowArrayAdapter adapter = new LightShowArrayAdapter(context, R.layout.list_row_light_show, this.lightShows);

        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // An empty result hides the list again and shows a message; a non-empty one keeps the
        // visibility the success listener set.
        if (this.lightShows.isEmpty()) {

            listView.setVisibility(View.GONE);

            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Light Shows Available");

        }

    }


    // Create Light Show List Adapter

    public class LightShowArrayAdapter extends ArrayAdapter<LightShow> {

        private final Context context;

        private final int resourceId;

        /**
         * This is the fragment's lightShows list itself, so clearing it in refreshLightShows
         * changes what this adapter sees.
         */
        private final List<LightShow> values;


        public LightShowArrayAdapter(Context context, int resourceId, List<LightShow> values) {

            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = this.context;

            if (context == null) {

                if (getActivity() == null) context = AppManager.getInstance();
                else context = getActivity();

            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is not used, so every call inflates a fresh row.
            View rowView = inflater.inflate(this.resourceId, parent, false);

            LightShow lightShow = this.values.get(position);

            // Declared final so the click listener below can capture it.
            final String sLightShowId = lightShow.getLightShowId();
            String showName = lightShow.getShowName();
            String showDescription = lightShow.getShowDescription();
            String showImageUrl = lightShow.getShowImageUrl();

            Log.i("INFO", "Created Light Show Row... Light Show ID [" + sLightShowId + "], Show Name [" + showName + "], Show Description [" + showDescription + "], Show Image URL [" + showImageUrl + "]");

            // Set Light Show Image

            ImageView showImage = (ImageView) rowView.findViewById(R.id.img_light_show_image);

            int dpVal = 8;

            int pixelVal = AppManager.getInstance().getPixelValueFromDpValue(dpVal);

            RoundedTransformationBuilder builder = new RoundedTransformationBuilder().cornerRadiusDp(pixelVal).oval(false);

            Transformation transformation = builder.build();

            showImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The placeholder drawable shows until the image has loaded and been rounded by the
            // transformation.
            Picasso.with(this.context).load(showImageUrl).placeholder(R.drawable.light_show_loading).transform(transformation).into(showImage);

            // Set Light Show Name

            TextView name = (TextView) rowView.findViewById(R.id.text_light_show_name);
            name.setText(showName);

            // Set Light Show Description

            TextView description = (TextView) rowView.findViewById(R.id.text_light_show_description);
            description.setText(showDescription);

            // Respond To User Selecting Light Show (i.e. Go To Check In Or Payment)

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Light Show... ID [" + sLightShowId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    @SuppressWarnings("unchecked")
                    HashMap<String, String> params = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    params.put("com.jalvator.Washlink.KEY_LIGHT_SHOW_ID", sLightShowId);

                    // Process Payment Or Go To Check In Display

                    JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
                    String singleWashCheckInAfterMenu = styles.optString("singleWashCheckInAfterMenu");

                    // Only the exact value "Y" leads to check-in; any other value, including the
                    // empty string returned for a missing key, goes to payment.
                    if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, params);
                    } else {
                        // Stripe is the default, and a REALEX or MONERIS processor setting
                        // replaces it with the matching payment fragment.
                        String fragmentId = "CarWashServicesPaymentStripe";
                        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
                            fragmentId = "CarWashServicesPaymentRealex";
                        }
                        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
                            fragmentId = "CarWashServicesPaymentMoneris";
                        }
                        ((TabsActivity) getActivity()).displayFragment(fragmentId, "", false, params);
                    }

                }

            });


            return rowView;

        }

    }


    /**
     * Starts an asynchronous fetch; the list stays hidden until the success listener runs.
     */
    private void getLightShows() {

        Log.i("INFO", "Get Light Shows...");

        // Set Visibility

        this.listView.setVisibility(View.GONE);
        this.infoMessage.setVisibility(View.VISIBLE);
        this.infoMessage.setText("Loading...");

        // Get Required Parameters

        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing keys give empty strings, which are sent as empty query values.
        String locationId = preferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");               // If location ID key does not exist, just return the empty string
        String userEmail = preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");         // If email address key does not exist, just return the empty string

        // Create URL

        String url = "https://www.washapp.example/ws/mobile/getlightshows.php";

        // Values are encoded for use in a query, e.g. a location "12 A" becomes "12%20A".
        url += "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmail);

        // Perform GET Request

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray jsonLightShows) {

                Log.i("INFO", "Web Service Response (Get Light Shows) = [" + jsonLightShows.toString() + "]");

                // Stored on the fragment before the refresh, because refreshLightShows reads the
                // field, not this parameter.
                CarWashServicesLightShowsFragment.this.jsonLightShows = jsonLightShows;

                // Set Visibility

                CarWashServicesLightShowsFragment.this.listView.setVisibility(View.VISIBLE);
                CarWashServicesLightShowsFragment.this.infoMessage.setVisibility(View.GONE);

                // Refresh List Of Light Shows

                refreshLightShows();

            }

        };

        // On failure only the message text changes; the message is already visible from the
        // loading state, and the list stays hidden.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Light Shows)... Error Message [" + error.getMessage() + "]");

                // Update GUI So User Knows

                CarWashServicesLightShowsFragment.this.infoMessage.setText("Error Retrieving\nLight Shows");

            }

        };

        // A null body makes this a plain GET whose response is parsed as a JSON array.
        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap<String, String>();

                // The token is read from AppManager each time the headers are built.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;

            }

        };

        // With caching off, each call goes to the server instead of returning a stored response.
        req.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(req);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");

    }


    /* Light Show Class */

    public class LightShow {

        /**
         * A plain holder whose values are set once in the constructor and read by the adapter.
         */
        private String lightShowId, showName, showDescription, showImageUrl;

        public LightShow(String lightShowId, String showName, String showDescription, String showImageUrl) {

            this.lightShowId = lightShowId;
            this.showName = showName;
            this.showDescription = showDescription;
            this.showImageUrl = showImageUrl;

        }


        public String getLightShowId() {

            return this.lightShowId;

        }


        public String getShowName() {

            return this.showName;

        }


        public String getShowDescription() {

            return this.showDescription;

        }


        public String getShowImageUrl() {

            return this.showImageUrl;

        }

    }

}
