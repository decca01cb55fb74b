/*
 * Shows the signed-in user's car wash usage history as a list, or sends a signed-out user to the
 * account overview screen with text explaining why an account is needed. When the view is created
 * it reads a logged-in flag from shared preferences. If the flag is set, it styles the toolbar and
 * back button and calls getCarWashUsage, which shows a loading message and queues a Volley GET
 * carrying the stored email and an access-token header. A successful JSON array response is stored
 * in jsonCarWashUsage, and refreshUsage turns each entry into a CarWashUsageItem bound through
 * CarWashUsageItemArrayAdapter, whose getView formats each row. The context field is set on attach
 * and cleared on detach, so code running after a response falls back to the activity or the
 * application singleton.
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
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarWashUsageFragment extends Fragment {

    /**
     * Set by both onAttach overloads and set to null in onDetach, so it is null whenever the
     * fragment is detached; refreshUsage and getView check for that before inflating anything.
     */
    Context context;

    ListView listView;
    TextView infoMessage;

    /**
     * Reused across loads: refreshUsage clears and refills it, and the adapter it creates is
     * handed this same list object.
     */
    ArrayList<CarWashUsageItem> carWashUsageList = new ArrayList<>();
    /**
     * Holds the last array returned by the server; refreshUsage iterates it, so it must be
     * assigned before that method runs, which the response listener guarantees.
     */
    JSONArray jsonCarWashUsage;

    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform levels call only this overload, so both overloads route into
     * onAttachToContext and the field is set whichever one runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashUsageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashUsageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashUsageFragment onCreateView...");
        View rootView = inflater.inflate(R.layout.fragment_car_wash_usage, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashUsageFragment onViewCreated...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

        // All three arguments are read unconditionally, so the fragment must be created with an
        // arguments bundle; they are forwarded so the account screens can return here after
        // sign-in.
        String preLoginFragmentID = getArguments().getString("FRAGMENT_ID");
        String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!isUserLoggedIn) {

            //Account registration required to use this feature
            HashMap<String, String> extraData = new HashMap<>();
            extraData.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentID);
            extraData.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            // The boolean is passed as the text "Y" or "N" because extraData only holds strings.
            extraData.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton ? "Y" : "N"));
            extraData.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Usage History");
            extraData.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to view\nhistory of all your usage\nin the app.");
            extraData.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            extraData.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below\nto create your account.");
            extraData.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, extraData);

        } else {

            ImageView imgCarWashUsageBackButton = view.findViewById(R.id.img_car_wash_usage_back_button);
            // Back always shows the More screen without its own back button, rather than popping
            // to whatever screen came before.
            imgCarWashUsageBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed BACK");

                    //Make a "clicking" sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });

            //Configure the BACK button image according to the tinting color associated with the app
            AppManager.getInstance().configureBackButtonImage(context, imgCarWashUsageBackButton);

            listView = view.findViewById(R.id.listview_car_wash_usage);
            infoMessage = view.findViewById(R.id.text_car_wash_usage_info_message);

            TextView usageHistoryTitle = view.findViewById(R.id.top_toolbar_car_wash_usage_title);
            usageHistoryTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_USAGE_HISTORY"));

            //Configure navigation bar colors
            RelativeLayout myNavigationBar = view.findViewById(R.id.top_toolbar_car_wash_usage);
            AppManager.getInstance().configureNavigationBarAppearance(context, myNavigationBar, usageHistoryTitle, imgCarWashUsageBackButton);

            // Called only after listView and infoMessage are looked up, because getCarWashUsage
            // changes their visibility straight away.
            getCarWashUsage();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashUsageFragment onDetach...");
        super.onDetach();
        context = null;
    }

    //Refresh usage
    private void refreshUsage() {

        Log.i("INFO", "Refresh Usage");

        // Clearing first makes a reload replace the rows instead of appending to the earlier ones.
        carWashUsageList.clear();

        for (int i = 0; i < jsonCarWashUsage.length(); i++) {
            // Keys missing from an entry come back from optString as empty strings; an entry with
            // no price yields "", which getView treats as having no price to show.
            JSONObject usageEntry = jsonCarWashUsage.optJSONObject(i);
            String programName = usageEntry.optString("programName");
            String source = usageEntry.optString("source");
            String locationName = usageEntry.optString("locationName");
            String price = usageEntry.optString("price");
            String createDateTimeUTC = usageEntry.optString("createDateTimeUTC");

            CarWashUsageItem carWashUsageItem = new CarWashUsageItem(programName, source, locationName, price, createDateTimeUTC);
            carWashUsageList.add(carWashUsageItem);
        }

        // The response can arrive after onDetach has cleared context, so this falls back to the
        // activity and then to the application singleton to keep a usable Context.
        Context tempContext = context;
        if (context == null) {
            if (getActivity() == null) {
                tempContext = AppManager.getInstance();
            } else {
                tempContext = getActivity();
            }
        }

        CarWashUsageItemArrayAdapter adapter = new CarWashUsageItemArrayAdapter(tempContext, R.layout.list_row_car_wash_usage_item, carWashUsageList);
        // A new adapter is built on every refresh; calling notifyDataSetChanged right after
        // setAdapter only asks the list to redraw.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        //Check if the list of car wash usage items is empty
        if (carWashUsageList.isEmpty()) {

            String bodyText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_NO_USAGE_YET");
            // optString gives the text "null" for a JSON null value, so the check below rejects
            // that as well as an empty string before the configured message replaces the localized
            // default.
            String carWashUsageHistoryEmptyMessage = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashUsageHistoryEmptyMessage");

            if (!carWashUsageHistoryEmptyMessage.isEmpty() && !carWashUsageHistoryEmptyMessage.equals("null")) {
                bodyText = carWashUsageHistoryEmptyMessage;
            }

            //We want to display a message to the user
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText(bodyText);
        }
    }

    private void getCarWashUsage() {

        Log.i("INFO", "Get Car Wash Usage");

        // The list stays hidden until a response arrives; the same message view is later reused
        // for the empty-list and error texts.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String email = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Uri.encode escapes the email so that characters such as + become %2B instead of being
        // read as query syntax.
        String URL = "https://www.mobile-backend.example/ws/mobile/getcarwashusage.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(email);

        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Usage) = [" + response.toString() + "]");


                //We want to display the car wash usage list
                listView.setVisibility(View.VISIBLE);
                // The list is shown before refreshUsage runs; when no entries came back,
                // refreshUsage hides it again and shows the empty-history message instead.
                infoMessage.setVisibility(View.GONE);

                jsonCarWashUsage = response;

                refreshUsage();
            }
        };

        // Errors are logged and the message is replaced with an error text that retries the
        // request when tapped; the list stays hidden.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Usage)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Unable to load your usage history.\nTap to try again.");
                infoMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap handler removes itself before reloading, so extra taps while the
                        // new request is pending do not queue more requests.
                        v.setOnClickListener(null);
                        getCarWashUsage();
                    }
                });
            }
        };

        JsonRequest<JSONArray> serverRequest = new JsonArrayRequest(Request.Method.GET, URL, null, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the token is read from
                // AppManager at send time, not when this request object is built.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Turning caching off makes every load reach the server instead of reusing an earlier
        // stored response.
        serverRequest.setShouldCache(false);

        int socketTimeout = 0; //No timeout
        // A timeout of 0 places no limit on the socket wait, and a maximum of -1 retries leaves no
        // retry attempt, because Volley retries only while the retry count is at or below that
        // maximum.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        serverRequest.setRetryPolicy(policy);

        //Add the Car Wash Usage request to the queue
        AppManager.getInstance().httpRequestQueue.add(serverRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    public class CarWashUsageItem {

        private String programName;
        private String source;
        private String locationName;
        private String price;
        private String createDateTimeUTC;

        public CarWashUsageItem(String programName, String source, String locationName, String price, String createDateTimeUTC) {
            this.programName = programName;
            this.source = source;
            this.locationName = locationName;
            this.price = price;
            this.createDateTimeUTC = createDateTimeUTC;
        }

        public String getProgramName() {
            return programName;
        }

        public String getSource() {
            return source;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getPrice() {
            return price;
        }

        public String getCreateDateTimeUTC() {
            return createDateTimeUTC;
        }
    }

    /**
     * Inflates one row per usage item from the given layout; values is the same list object the
     * fragment fills in refreshUsage.
     */
    public class CarWashUsageItemArrayAdapter extends ArrayAdapter<CarWashUsageItem> {
        private final Context context;
        private final int resourceId;
        private final List<CarWashUsageItem> values;

        public CarWashUsageItemArrayAdapter(Context context, int resourceId, List<CarWashUsageItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The adapter's own context field is checked, with the same fallback order as
            // refreshUsage: activity first, then the application singleton.
            Context tempContext = context;
            if (context == null) {
                if (getActivity() == null) {
                    tempContext = AppManager.getInstance();
                } else {
                    tempContext = getActivity();
                }
            }

            LayoutInflater layoutInflater = (LayoutInflater) tempContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated for every position; convertView is not used.
            View rowView = layoutInflater.inflate(resourceId, parent, false);

            CarWashUsageItem carWashUsageItem = values.get(position);

            TextView textProgramName = rowView.findViewById(R.id.text_car_wash_program_name);
            textProgramName.setText(carWashUsageItem.getProgramName());

            //Check if there is more than one location
            JSONArray jsonLocations = AppManager.getInstance().appContent.optJSONArray("locations");
            // Location names appear only when the app content lists more than one location; with
            // one location the field is removed from the row layout, and with two or more it is
            // shown.
            int visibilityLevel = (jsonLocations.length() > 1 ? View.VISIBLE : View.GONE);

            //Set the name of the location where the usage occurred
            TextView textLocationName = rowView.findViewById(R.id.text_car_wash_location_name);
            textLocationName.setText(carWashUsageItem.getLocationName());
            textLocationName.setVisibility(visibilityLevel);

            // The source text is built in order, and later matches overwrite earlier ones: a price
            // of "5.00" with symbol "$" gives "One-Time Purchase ($5.00)", but a source of MEMBER
            // or FLEET replaces that text entirely, so their price is never shown.
            String itemSource = "One-Time Purchase";
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();

            if (!carWashUsageItem.getPrice().equals("")) {
                itemSource = itemSource + " (" + currencySymbol + carWashUsageItem.getPrice() + ")";
            }

            if (carWashUsageItem.getSource().equals("MEMBER")) {
                itemSource = "Membership Use";
            }

            if (carWashUsageItem.getSource().equals("FLEET")) {
                itemSource = "Fleet Account Use";
            }

            TextView textCarWashUsageSource = rowView.findViewById(R.id.text_car_wash_usage_source);
            textCarWashUsageSource.setText(itemSource);

            //Set the usage date inside this view
            TextView textCarWashUsageDateTime = rowView.findViewById(R.id.text_car_wash_usage_date_time);
            // The pattern puts the day, abbreviated month and year on the first line and the
            // 12-hour time with AM/PM on the second, formatted in the device's default time zone
            // and locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy\nh:mm a");
            // The stored value must be a whole number of milliseconds since the epoch; text that
            // is not a number makes Long.valueOf throw NumberFormatException.
            Date date = new Date(Long.valueOf(carWashUsageItem.getCreateDateTimeUTC()));
            String dateString = sdf.format(date);
            textCarWashUsageDateTime.setText(dateString);

            return rowView;
        }
    }
}
