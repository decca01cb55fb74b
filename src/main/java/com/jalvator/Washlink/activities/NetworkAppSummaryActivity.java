/*
 * Shows a summary of the car wash a user picked inside a network app, and starts loading that app
 * when the user taps Start Washing. onCreate reads the selected app and location ids from shared
 * preferences. With neither id set it opens the locations screen; otherwise it fills the title and
 * welcome text, wires both buttons and calls refreshView to list the matching location and style
 * the buttons. Start Washing makes the selected ids the active ones and requests app content and
 * menu items, tagged with a load source. A receiver registered from onStart to onStop hears the
 * tagged replies, and checkLoadingCompletion opens the tabs screen once both results sit on the
 * AppManager singleton.
 */
package com.jalvator.Washlink.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkAppSummaryActivity extends BaseActivity {


    /**
     * Set to this in onCreate and used as the Intent context in displayLocationsView.
     */
    Context context;

    /**
     * Assigned only in the summary branch of onCreate, which is also the only path that calls
     * refreshView, so refreshView can rely on it being set.
     */
    ExpandableHeightListView listView;
    TextView infoMessage;

    Button selectCarWashButton;
    Button startWashingButton;

    /**
     * Cleared and refilled by every refreshView call and passed to the adapter as its backing
     * list, so the adapter shows exactly what the last refresh matched.
     */
    ArrayList<NetworkAppLocation> selectedCarWashes = new ArrayList<NetworkAppLocation>();

    // BroadcastReceiver
    BroadcastReceiver broadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_app_summary);

        Log.i("", "Inside NetworkAppSummaryActivity onCreate...");

        // Kept so that code inside the anonymous listeners and helpers can reach the activity as a
        // Context.
        this.context = this;

        // Get SharedPreferences Objects
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Restore network app content from the saved state if it is missing
        if(savedInstanceState != null) {
            try {
                Log.i("INFO", "AppManager.networkAppContent null [" + (AppManager.getInstance().networkAppContent == null) + "], " +
                        "JSON_NETWORK_APP_CONTENT null [" + (savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") == null) + "]");

                // The bundle copy is applied only when the singleton has lost its network app
                // JSON; existing content on the singleton always wins over the saved string. A
                // malformed saved string lands in the catch below, is logged, and the field stays
                // null.
                if(AppManager.getInstance().networkAppContent == null) {
                    if(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT") != null) {
                        AppManager.getInstance().networkAppContent = new JSONObject(savedInstanceState.getString("JSON_NETWORK_APP_CONTENT"));
                    }
                }

            }
            catch(JSONException jsonException) {
                Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
            }
        }



        // If AppId and LocationId are not selected display Locations View
        String appIdSelected = sharedPreferences.getString("com.jalvator.Washlink.KEY_APP_ID_SELECTED", "");
        // Both lookups default to an empty string, so a missing key counts the same as an empty
        // one in the test below.
        String locationIdSelected = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID_SELECTED", "");

        // The locations screen opens only when both ids are empty; if just one of them is set, the
        // summary branch still runs and matches locations against both ids.
        if(appIdSelected.isEmpty() && locationIdSelected.isEmpty()) {

            // Display Locations View
            displayLocationsView();

        }
        else {

            // Set Title
            String networkAppName = AppManager.getInstance().networkAppContent.optJSONObject("networkapp").optString("networkAppName");
            // The toolbar title comes from networkapp.networkAppName in the JSON on the singleton,
            // so this branch reads that JSON before anything else.
            TextView titleTextView = (TextView) findViewById(R.id.top_toolbar_network_app_summary_title);
            titleTextView.setText(networkAppName);

            String userFirstName = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
            // With a stored first name of Sam the text is Welcome, Sam!; with no stored name it
            // falls back to Welcome! alone.
            String welcomeText = (userFirstName.isEmpty()) ? "Welcome!" : "Welcome, " + userFirstName + "!";
            TextView welcomeTextView = (TextView) findViewById(R.id.text_network_app_summary_welcome);
            welcomeTextView.setText(welcomeText);


            // Create references to View Objects
            listView = (ExpandableHeightListView) findViewById(R.id.listview_selected_car_washes);
            infoMessage = (TextView) findViewById(R.id.text_network_app_summary_info_message);

            // Select Car Wash Button
            selectCarWashButton = (Button) findViewById(R.id.button_network_app_summary_select_car_wash);
            // Tapping here opens the locations screen, the same screen shown when nothing is
            // selected; it does not change any preference itself.
            selectCarWashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed SELECT CAR WASH");

                    // Play Tap Sound
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Display Locations View
                    displayLocationsView();
                }
            });

            // Start Washing Button
            startWashingButton = (Button) findViewById(R.id.button_network_app_summary_start_washing);
            startWashingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Pressed START WASHING");

                    // Play Tap Sound
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    // Store Account Information in SharedPreferences for Continued Usage...
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    // One editor serves both write groups below, so login-state changes and the
                    // new active ids go through the same editor.
                    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                    // If the selected AppId differs from the current AppId,
                    // force the user to log out and log back in.
                    String currentAppId = AppManager.getInstance().getAppId();
                    // Read from the preferences again at tap time rather than captured in
                    // onCreate, so the values are whatever is stored when the button is pressed.
                    String selectedAppId = sharedPreferences.getString("com.jalvator.Washlink.KEY_APP_ID_SELECTED", "");
                    String selectedLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID_SELECTED", "");

                    // When the active app id differs from the selected one, the login flags are
                    // set false and the stored email and first name are blanked. For example, an
                    // active id of A with a selected id of B signs the user out; selecting A again
                    // keeps the login.
                    if(!currentAppId.equals(selectedAppId)) {
                        sharedPreferencesEditor.putBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
                        sharedPreferencesEditor.putBoolean("com.jalvator.Washlink.KEY_DEVICE_MANAGER_LOGGED_IN", false);
                        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
                        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");

                        sharedPreferencesEditor.commit();
                    }

                    // Store SelectedAppId and Selected LocationId as AppId and LocationId
                    sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_APP_ID", selectedAppId);
                    // The selected ids become the active ids; presumably the later requests and
                    // getAppId read these keys.
                    sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_LOCATION_ID", selectedLocationId);

                    sharedPreferencesEditor.commit();


                    // Disable Start Washing and Select Car Wash Buttons
                    selectCarWashButton.setEnabled(false);
                    // Both buttons are disabled before the requests start, so further taps cannot
                    // fire the same requests again while they are pending. refreshView enables
                    // them again on its next call.
                    startWashingButton.setEnabled(false);


                    // CALL WEB SERVICES THAT ARE NECESSARY
                    getAppContent("com.jalvator.Washlink.SOURCE_LOAD_NETWORK_APP");
                    // Both requests carry the same source tag, which is what the receiver checks
                    // before it counts a reply toward navigation.
                    getMenuItems("com.jalvator.Washlink.SOURCE_LOAD_NETWORK_APP");

                    // Call Get Push Notification History WebService
                    getPushNotificationHistory();

                    // Check DeviceId, call CreateAppUserDevice if DeviceId is empty.
                    if(AppManager.getInstance().getDeviceId_2().isEmpty()) {
                        // CALL CREATE_DEVICE_APP_USER WebService
                        createAppUserDevice();
                    }
                    else {
                        // An empty device id leads to device creation; otherwise the stored id is
                        // logged and the access is logged.
                        Log.i("INFO", "Loaded Device ID [" + AppManager.getInstance().getDeviceId_2() + "]");

                        // Log Access
                        logAccess();
                    }


                }
            });

            // Runs once after the listeners are set, so the list, message and button states match
            // the stored selection as soon as the screen appears.
            refreshView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        Log.i("INFO", "Inside NetworkAppSummaryActivity onSaveInstanceState...");

        if(AppManager.getInstance().networkAppContent != null) {
            // Stored as a JSON string under the same key that onCreate reads back. Nothing is
            // written when the JSON is null, so a later restore finds no key and leaves the field
            // null.
            savedInstanceState.putString("JSON_NETWORK_APP_CONTENT", AppManager.getInstance().networkAppContent.toString());
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("INFO", "Inside NetworkAppSummaryActivity onRestoreInstanceState...");

    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i("INFO", "Inside NetworkAppSummaryActivity onStart...");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_MENU_ITEMS_RECEIVED");

        // Register Broadcast Receiver
        broadcastReceiver = new NetworkAppSummaryActivityReceiver(this);
        // A new receiver is created on every start, replacing the field, so the unregister in
        // onStop always removes the instance that was registered last. Replies that arrive while
        // the activity is stopped are not heard here.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i("INFO", "Inside NetworkAppSummaryActivity onResume...");
    }

    @Override
    protected void onStop() {
        Log.i("INFO", "Inside NetworkAppSummaryActivity onStop...");

        // Un-Register Broadcast Receiver
        unregisterReceiver(broadcastReceiver);

        super.onStop();
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View");

        // Get SharedPreferences Objects
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Selection is read fresh from preferences on every refresh, so a change made elsewhere
        // shows up the next time this method runs.
        String selectedAppId = sharedPreferences.getString("com.jalvator.Washlink.KEY_APP_ID_SELECTED", "");
        String selectedLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID_SELECTED", "");

        // Hide Info Message (Temporarily)
        infoMessage.setVisibility(View.GONE);

        // Remove All Locations from Within selectedCarWashes ArrayList
        selectedCarWashes.clear();

        // Collect the Selected Location
        JSONArray locationsJSONArray = AppManager.getInstance().networkAppContent.optJSONArray("locations");

        // Every location whose appId and locationId both equal the selected pair is added, so
        // duplicate entries in the array produce duplicate rows. No match leaves the list empty,
        // which sends the method into the no-selection branch below.
        for(int x = 0; x < locationsJSONArray.length(); x++) {
            JSONObject locationJSONObject = locationsJSONArray.optJSONObject(x);

            String appId = locationJSONObject.optString("appId");
            String locationId = locationJSONObject.optString("locationId");
            String locationImageUrl = locationJSONObject.optString("imageUrl");
            String locationName = locationJSONObject.optString("locationName");
            String address = locationJSONObject.optString("address");
            String city = locationJSONObject.optString("city");
            String state = locationJSONObject.optString("state");

            if(selectedAppId.equals(appId) && selectedLocationId.equals(locationId) ) {
                // Passed as the distance so the adapter leaves the distance out of the row. The
                // float literal is exactly 10,000,000, which equals the integer the adapter
                // compares against; 10,000,000 meters is 10,000 km.
                double maxValue = 10000000.0f; // 10,000 KM

                selectedCarWashes.add(new NetworkAppLocation(appId, locationId, locationImageUrl, locationName, address, city, state, maxValue));
            }
        }


        // Save Scroll Position
        int savedFirstVisibleItem = listView.getFirstVisiblePosition();
        View firstChildView = listView.getChildAt(0);
        // The first visible row and its pixel offset below the list's top padding are captured
        // before the adapter is replaced. setSelectionFromTop uses them afterwards so the list
        // does not jump back to the top. An empty list has no first child, so the offset falls
        // back to 0.
        int topViewOffset = (firstChildView == null) ? 0 : firstChildView.getTop() - listView.getPaddingTop();


        NetworkAppLocationArrayAdapter arrayAdapter = new NetworkAppLocationArrayAdapter(this, R.layout.list_row_network_app_location, selectedCarWashes);
        // A new adapter is built on each refresh around the same selectedCarWashes list instead of
        // updating an existing one.
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
        listView.setExpanded(true);

        // Restore Scroll Position
        listView.setSelectionFromTop(savedFirstVisibleItem, topViewOffset);


        // Get Button Colors
        String buttonBackgroundColorTopLeft =
                AppManager.getInstance().networkAppContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        // Both colors come from styles in the network app JSON and are read once, then shared by
        // both branches below.
        String buttonBackgroundColorBottomRight =
                AppManager.getInstance().networkAppContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");


        // Validate Colors
        boolean validButtonBackgroundColorTopLeft = (buttonBackgroundColorTopLeft != null && !"null".equals(buttonBackgroundColorTopLeft) &&
                !buttonBackgroundColorTopLeft.isEmpty() && buttonBackgroundColorTopLeft.indexOf("rgb") >= 0);
        // A color is used only if it is non-empty, is not the literal text null, which optString
        // can return for a JSON null, and contains rgb. A value such as a hex code fails the rgb
        // test and the drawable resource is used instead.
        boolean validButtonBackgroundColorBottomRight = (buttonBackgroundColorBottomRight != null && !"null".equals(buttonBackgroundColorBottomRight) &&
                !buttonBackgroundColorBottomRight.isEmpty() && buttonBackgroundColorBottomRight.indexOf("rgb") >= 0);


        // With nothing selected, the message replaces the list, the select button gets the primary
        // styling, and Start Washing is disabled with the disabled drawable.
        if(selectedCarWashes.isEmpty()) {
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);

            infoMessage.setText("No Car Wash\nSelected Yet.\n\nPlease Tap Below to\nSelect Your Car Wash.");


            // Backward Compatible
            Drawable buttonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // The gradient replaces the resource drawable only when both colors pass; a single
            // valid color is ignored. The two colors run top to bottom, not corner to corner.
            if(validButtonBackgroundColorTopLeft && validButtonBackgroundColorBottomRight) {
                // Create a GradientDrawable with a Linear Gradient
                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorTopLeft);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorBottomRight);

                int[] gradientColors = new int[] { topLeftColor, bottomRightColor };

                GradientDrawable gradientDrawable =
                        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                // An 8 dp corner radius is converted to pixels, so the rounding looks the same on
                // any screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                buttonBackground = gradientDrawable;
            }


            selectCarWashButton.setText("Select Your Car Wash");
            selectCarWashButton.setEnabled(true);
            // setBackground replaces the whole background drawable, so a gradient set by an
            // earlier refresh does not linger once the colors stop validating.
            selectCarWashButton.setBackground(buttonBackground);



            // Backward Compatible
            buttonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);

            // Start Washing stays disabled while nothing is selected, since there is no location
            // to load.
            startWashingButton.setEnabled(false);
            startWashingButton.setBackground(buttonBackground);
        }
        else {
            listView.setVisibility(View.VISIBLE);
            infoMessage.setVisibility(View.GONE);


            // Backward Compatible
            Drawable buttonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_change_car_wash, null);


            // Once a location is selected, the select button turns into a secondary change button
            // with a fixed drawable, and the themed styling moves to Start Washing.
            selectCarWashButton.setText("Change Your Car Wash");
            selectCarWashButton.setEnabled(true);
            selectCarWashButton.setBackground(buttonBackground);



            // Backward Compatible
            buttonBackground = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ?
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                    AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);

            // Same two-color rule as the empty branch: both colors must pass before the gradient
            // replaces the enabled drawable.
            if(validButtonBackgroundColorTopLeft && validButtonBackgroundColorBottomRight) {

                // Create a GradientDrawable with a Linear Gradient
                int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorTopLeft);
                int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonBackgroundColorBottomRight);

                int[] gradientColors = new int[] { topLeftColor, bottomRightColor };

                GradientDrawable gradientDrawable =
                        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                buttonBackground = gradientDrawable;

            }



            // Re-enabled here, which also undoes the disabling done by an earlier Start Washing
            // tap whenever refreshView runs again.
            startWashingButton.setEnabled(true);
            startWashingButton.setBackground(buttonBackground);
        }



    }

    // Display Locations View
    private void displayLocationsView() {

        Log.i("INFO", "Display Locations View...");

        Intent intent = new Intent(this.context, NetworkAppLocationsActivity.class);
        // Starts the locations screen on top of this one without finishing this activity.
        startActivity(intent);
    }

    private void checkLoadingCompletion() {
        Log.i("INFO", "Check Loading Completion for NetworkAppSummaryFragment...");

        // Both results are read from the singleton rather than from the broadcasts, so whichever
        // reply arrives second triggers the navigation. When either is still null, nothing happens
        // until the next broadcast.
        boolean appContentLoaded =  (AppManager.getInstance().appContent != null);
        boolean menuItemsLoaded =  (AppManager.getInstance().menuItems != null);

        if(appContentLoaded && menuItemsLoaded) {
            // Navigate to Tabs Activity
            Intent intent = new Intent(this, TabsActivity.class);
            startActivity(intent);
        }
    }










    /*****************************************************************************************************************/
    /***************************** INNER CLASSES FOR USE WITH NetworkAppSummaryActivity  *****************************/
    /*****************************************************************************************************************/

    // Broadcast Receiver Class
    public class NetworkAppSummaryActivityReceiver extends BroadcastReceiver {

        /**
         * Holds the activity that registered it, so replies are routed to that instance's
         * checkLoadingCompletion.
         */
        private NetworkAppSummaryActivity activity = null;

        public NetworkAppSummaryActivityReceiver(NetworkAppSummaryActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "NetworkAppSummaryActivityReceiver Got Intent Action [" + intent.getAction() + "]");

            // An intent without a SOURCE extra matches neither check.
            if(intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED") &&
                    "com.jalvator.Washlink.SOURCE_LOAD_NETWORK_APP".equals(intent.getStringExtra("com.jalvator.Washlink.SOURCE"))) {
                // Both actions lead to the same check, because that check looks at both results
                // and does not depend on which reply just arrived.
                activity.checkLoadingCompletion();
            }

            if(intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_MENU_ITEMS_RECEIVED") &&
                    "com.jalvator.Washlink.SOURCE_LOAD_NETWORK_APP".equals(intent.getStringExtra("com.jalvator.Washlink.SOURCE"))) {
                activity.checkLoadingCompletion();
            }
        }
    }


    // Network App Location ArrayAdapter
    public class NetworkAppLocationArrayAdapter extends ArrayAdapter<NetworkAppLocation> {

        private final Context context;
        private final int resourceId;
        private final List<NetworkAppLocation> values;


        public NetworkAppLocationArrayAdapter(Context context, int resourceId, List<NetworkAppLocation> values) {
            // The same list is handed to ArrayAdapter and kept in values, so getCount and getView
            // both read selectedCarWashes.
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a fresh row from the layout resource and fills it from the
            // location at that position.
            View rowView = inflater.inflate(this.resourceId, parent, false);

            NetworkAppLocation networkAppLocation = this.values.get(position);

            String locationImageUrl = networkAppLocation.getLocationImageUrl();
            String locationName = networkAppLocation.getLocationName();
            String address = networkAppLocation.getAddress();
            String city = networkAppLocation.getCity();
            String state = networkAppLocation.getState();
            double distanceMeters = networkAppLocation.getDistanceMeters();

            // Location Image
            ImageView locationImageView = (ImageView) rowView.findViewById(R.id.img_network_app_location_image);
            // Picasso shows the loading placeholder until the image from the location URL arrives.
            Picasso.with(this.context).load(locationImageUrl).placeholder(R.drawable.networkapp_location_loading).into(locationImageView);

            // Location Name
            TextView locationNameTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_name);
            locationNameTextView.setText(locationName);

            // Address
            TextView addressTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_address);
            addressTextView.setText(address);

            // City, State, and Distance *** Possible Scenarios - No Distance send City, State. Distance Send City, State, Distance ***
            String unitOfMeasurement
                    = AppManager.getInstance().networkAppContent.optJSONObject("networkapp").optString("distanceUnit");

            // 0.000621371 converts meters to miles. For 5,000 m the texts are 3.1 Miles and 5.0
            // Kilometers. Locale.US keeps the decimal point a period on any device locale.
            String distanceValueInMiles
                    = String.format(Locale.US, "%.1f", (Double.valueOf(0.000621371 * distanceMeters))) + " Miles";
            String distanceValueInKilometers
                    = String.format(Locale.US, "%.1f", (Double.valueOf(0.001 * distanceMeters))) + " Kilometers";

            // Only the exact value km selects kilometers; any other unit text, including an empty
            // one, shows miles.
            String distanceValue = (unitOfMeasurement.equals("km")) ? distanceValueInKilometers : distanceValueInMiles;

            String cityStateDistance = city + ", " + state + " \u2022 " + distanceValue;

            // The 10,000,000 placeholder from refreshView would otherwise show as 6213.7 Miles, so
            // such rows show only the city and state.
            if (distanceMeters == 10000000) {
                cityStateDistance = city + ", " + state;
            }

            TextView cityStateDistanceTextView = (TextView) rowView.findViewById(R.id.text_network_app_location_city_state);
            cityStateDistanceTextView.setText(cityStateDistance);


            return rowView;
        }
    }


    // Network App Location Class
    public class NetworkAppLocation {
        /**
         * The ids are stored with each location, although the adapter reads only the image, name,
         * address, city, state and distance.
         */
        private String appId;
        private String locationId;

        private String locationImageUrl;
        private String locationName;
        private String address;
        private String city;
        private String state;

        /**
         * Used in meters by the adapter. The value 10,000,000 means no distance is known, and the
         * row then shows no distance.
         */
        private double distanceMeters;


        public NetworkAppLocation(String appId, String locationId, String locationImageUrl, String locationName, String address,
                                  String city, String state, double distanceMeters) {
            this.appId = appId;
            this.locationId = locationId;
            this.locationImageUrl = locationImageUrl;
            this.locationName = locationName;
            this.address = address;
            this.city = city;
            this.state = state;
            this.distanceMeters = distanceMeters;
        }

        public String getAppId() {
            return appId;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getLocationImageUrl() {
            return locationImageUrl;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getAddress() {
            return address;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public double getDistanceMeters() {
            return distanceMeters;
        }
    }

}
