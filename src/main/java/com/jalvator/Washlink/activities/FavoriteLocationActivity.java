/*
 * Onboarding screen that lists the locations found in the shared app content, lets the user pick
 * one, stores that choice and then moves on to the next screen. onCreate rebuilds the app content
 * from saved state if needed, styles the screen, wires the continue button, asks the device for
 * one location fix and builds the list. refreshView turns the "locations" JSON into LocationItem
 * rows, sorted by distance, and binds them through LocationArrayAdapter. The activity fields
 * selectedLocationId, continueButton and listView are shared with the adapter's row click
 * handlers. A row tap sets the selection and enables continue, and continue saves the id, updates
 * push tags, refreshes content and starts the next activity.
 */
package com.jalvator.Washlink.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteLocationActivity extends BaseActivity {
    /**
     * Rebuilt in place by each refreshView call; the same list instance is handed to every new
     * adapter.
     */
    ArrayList<LocationItem> locations = new ArrayList<>();
    ListView listView;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Stays null until the listener receives its first fix; while it is null every row keeps the
     * unknown-distance value.
     */
    Location userCurrentLocation = null;
    Button continueButton;
    /**
     * Id of the tapped row. The adapter compares it to each row's id to show the checkmark, and
     * continue writes it to preferences and push tags.
     */
    String selectedLocationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_location);

        Log.i("", "Inside FavoriteLocationActivity onCreate...savedInstanceState is null [" + (savedInstanceState == null) + "]");
        // Restore content saved in onSaveInstanceState if it was lost
        if (savedInstanceState != null) {
            // Only fields that are still null on AppManager are filled, so content the singleton
            // already holds takes precedence over the saved copy.
            try {
                Log.i("INFO", "AppManager.appContent null [" + (AppManager.getInstance().appContent == null) + "], JSON_APP_CONTENT null [" + (savedInstanceState.getString("JSON_APP_CONTENT") == null) + "]");
                Log.i("INFO", "AppManager.menuItems null [" + (AppManager.getInstance().menuItems == null) + "], JSON_MENU_ITEMS null [" + (savedInstanceState.getString("JSON_MENU_ITEMS") == null) + "]");
                if (AppManager.getInstance().appContent == null && savedInstanceState.getString("JSON_APP_CONTENT") != null) {
                    AppManager.getInstance().appContent = new JSONObject(savedInstanceState.getString("JSON_APP_CONTENT"));
                }
                if (AppManager.getInstance().menuItems == null && savedInstanceState.getString("JSON_MENU_ITEMS") != null) {
                    AppManager.getInstance().menuItems = new JSONArray(savedInstanceState.getString("JSON_MENU_ITEMS"));
                }
            } catch (JSONException e) {
                // On malformed JSON the field stays as it was; the styles and locations lookups
                // below read appContent directly.
                Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            }
        }

        // Starts with no selection so continue remains disabled until a selectable row is tapped.
        selectedLocationId = null;

        // Set the background gradient if configured
        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_favorite_location);
        // optString gives "" for a missing key and "null" for a JSON null, which is why both
        // values are checked below.
        String backgroundGradientColorTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        String backgroundGradientColorBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");
        // A color counts as configured only when it is non-empty, not the text "null", and
        // contains "rgb". For example "rgb(20,24,35)" passes, while a hex string such as "#141823"
        // is rejected and the default color is used.
        boolean isTopBackgroundColorConfigured = backgroundGradientColorTop != null && !"null".equals(backgroundGradientColorTop) && !backgroundGradientColorTop.isEmpty();
        if (isTopBackgroundColorConfigured && backgroundGradientColorTop.indexOf("rgb") < 0) {
            isTopBackgroundColorConfigured = false;
        }
        boolean isBottomBackgroundColorConfigured = backgroundGradientColorBottom != null && !"null".equals(backgroundGradientColorBottom) && !backgroundGradientColorBottom.isEmpty();
        if (isBottomBackgroundColorConfigured && backgroundGradientColorBottom.indexOf("rgb") < 0) {
            isBottomBackgroundColorConfigured = false;
        }
        // A gradient needs both ends; if either color is rejected, the whole background falls back
        // to the single constant color.
        if (isTopBackgroundColorConfigured && isBottomBackgroundColorConfigured) {
            int[] colors = {AppManager.getInstance().getColorWithRGB(backgroundGradientColorTop), AppManager.getInstance().getColorWithRGB(backgroundGradientColorBottom)};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            container.setBackground(gradientDrawable);
        }
        else {
            container.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        continueButton = (Button)findViewById(R.id.button_favorite_location_continue);
        // Disabled and given the "no" drawable until a row is selected; the row click handler
        // swaps in the enabled style. The two-argument getDrawable is only used on Lollipop and
        // later, where that overload exists.
        continueButton.setEnabled(false);
        Drawable continueButtonBackgroundDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_onboarding_no) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_onboarding_no, null);
        continueButton.setBackground(continueButtonBackgroundDrawable);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i("INFO", "Pressed CONTINUE!");

                v.playSoundEffect(SoundEffectConstants.CLICK);
                // commit writes synchronously, so the location id is stored before the next
                // activity is started below.
                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("com.jalvator.Washlink.KEY_LOCATION_ID", selectedLocationId);
                editor.commit();
                // A Stripe customer is created only when a publishable key is configured.
                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                    AppManager.getInstance().createStripeCustomerId();
                }

                try {
                    // Tags the push subscription with the chosen location id.
                    JSONObject tags = new JSONObject();
                    tags.put("locationId", selectedLocationId);
                    OneSignal.sendTags(tags);
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                }
                saveLocationId(selectedLocationId);

                // Refresh content for the selected location
                getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_REFRESH");
                getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_REFRESH");
                getPushNotificationHistory();

                // When the styles flag is "Y", onboarding is marked complete and the tabs screen
                // opens directly. Any other value, including a missing key, leads to the location
                // permission screen.
                String skipLocationPermissionViewFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipLocationPermissionView");
                if ("Y".equals(skipLocationPermissionViewFlag)) {
                    SharedPreferences.Editor editor2 = sharedPref.edit();
                    editor2.putBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_ONBOARDING", true);
                    editor2.commit();
                    // Launch TabsActivity
                    Intent intent1 = new Intent(AppManager.getInstance(), TabsActivity.class);
                    startActivity(intent1);
                }
                else {
                    Intent intent = new Intent(AppManager.getInstance(), LocationRequestActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The listener keeps the first fix from either provider and then unregisters itself from
        // both providers, so only one fix is used. It then rebuilds the list so distances appear
        // and the rows are re-sorted.
        locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Called when a new location is found by the network or GPS provider.
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                userCurrentLocation = location;
                locationManager.removeUpdates(locationListener);
                // Refresh view
                refreshView();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        // On a new instance the field is still null here, so a location request always starts from
        // onCreate.
        if (userCurrentLocation == null) requestCurrentLocation();

        // Setup list view
        listView = (ListView)findViewById(R.id.listview_locations_favorite);
        // This first build normally has no fix, so every row gets the same unknown distance.
        // Collections.sort is stable, so the rows keep their JSON order until a fix arrives.
        refreshView();

        TextView titleTextView = (TextView)findViewById(R.id.text_select_location_title);

        // Apply header and action button fonts if configured
        AppManager.getInstance().configureHeaderFont(FavoriteLocationActivity.this, titleTextView);
        AppManager.getInstance().configureActionButtonFont(FavoriteLocationActivity.this, continueButton);
    }

    /**
     * Serializes the singleton's JSON so that onCreate can rebuild appContent and menuItems if
     * they are null when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("INFO", "Inside FavoriteLocationActivity onSaveInstanceState...");
        if (AppManager.getInstance().appContent != null) {
            outState.putString("JSON_APP_CONTENT", AppManager.getInstance().appContent.toString());
        }
        if (AppManager.getInstance().menuItems != null) {
            outState.putString("JSON_MENU_ITEMS", AppManager.getInstance().menuItems.toString());
        }
    }

    /**
     * Only logs; the restore work happens in onCreate, which receives the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.i("INFO", "Inside FavoriteLocationActivity onRestoreInstanceState...");
    }

    /**
     * Rebuilds the row list from appContent "locations", computes distances when a fix exists,
     * sorts, and attaches a fresh adapter. It is called from onCreate and from the location
     * listener.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View");

        locations.clear();
        JSONArray locationsJSONArray = AppManager.getInstance().appContent.optJSONArray("locations");
        for (int i=0; i<locationsJSONArray.length(); i++) {
            JSONObject locationJSONObject = locationsJSONArray.optJSONObject(i);
            // 10000000 marks an unknown distance. The adapter hides the distance text when it sees
            // exactly this value, and the sort places such rows after any known distance below
            // 10000 km.
            double distanceMeters = 10000000;
            String locationLatitudeStr = locationJSONObject.optString("latitude");
            String locationLongitudeStr = locationJSONObject.optString("longitude");
            String testOnlyFlag = locationJSONObject.optString("testOnly");
            // The distance is computed only when both coordinates are present and a fix exists.
            // Double.valueOf throws if a coordinate is not numeric text.
            if (!locationLatitudeStr.isEmpty() && !locationLongitudeStr.isEmpty()) {
                if (userCurrentLocation != null) {
                    Location locationLocation = new Location("");
                    locationLocation.setLatitude(Double.valueOf(locationLatitudeStr));
                    locationLocation.setLongitude(Double.valueOf(locationLongitudeStr));
                    distanceMeters = (double) userCurrentLocation.distanceTo(locationLocation);
                }
            }
            // Only entries whose testOnly is exactly "N" are listed. A missing key gives "", so
            // that entry is left out.
            if (testOnlyFlag.equals("N")) {
                locations.add(new LocationItem(locationJSONObject.optString("locationId"), locationJSONObject.optString("locationName"), locationJSONObject.optString("address"), locationJSONObject.optString("phoneNumber"), locationJSONObject.optString("comingSoon"), distanceMeters));
            }
        }
        // The sort is ascending, using compareTo on distance, so the nearest location comes first.
        Collections.sort(locations);
        // A new adapter is built over the same list each time, which replaces whatever the list
        // view showed before.
        LocationArrayAdapter adapter = new LocationArrayAdapter(this, R.layout.list_row_location_item, locations);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Before Marshmallow the permission counts as granted, because runtime checks do not exist
     * there. A request is made only when permission is granted, location is on and the mode is
     * high accuracy. Each failing check shows its own dialog instead.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location");
        boolean accessFineLocationPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            accessFineLocationPermissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFineLocationPermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        if (accessFineLocationPermissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Both providers are registered with zero time and distance limits; whichever
                    // reports first wins, and the listener then removes itself from both.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    Log.i("INFO", "Requesting Location...");
                }
                else {
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else {
                displayLocationServicesAvailableAlert();
            }
        }
        else {
            // Permission is false only on Marshmallow and later, so the API 23 requestPermissions
            // call in the Yes handler is reached only there. "No" simply closes the dialog and the
            // list stays unsorted.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Find the Closest Location?");
            alertDialog.setMessage("We can show you the locations that are closest to you if you turn on location services for this app. Would you like to find the closest location?");
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Request code 10000 must match the case in onRequestPermissionsResult, which
                    // calls back into this method once the permission is granted.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * On KitKat and later this reads LOCATION_MODE. If the setting is missing, locationMode stays
     * 0, which equals LOCATION_MODE_OFF, so the result is false. Older versions treat any
     * non-empty list of allowed providers as available.
     */
    private boolean isLocationServicesAvailable() {
        boolean isLocationServicesAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            isLocationServicesAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }
        else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            isLocationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "Location Services Available [" + isLocationServicesAvailable + "]");
        return isLocationServicesAvailable;
    }

    /**
     * On KitKat and later only LOCATION_MODE_HIGH_ACCURACY counts, so battery-saving or
     * device-only modes show the high accuracy alert. Before KitKat this uses the same test as
     * isLocationServicesAvailable, so any allowed provider passes.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean isHighAccuracyLocationModeEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            // The OFF comparison is implied by the equality test; only the high accuracy mode
            // gives true.
            isHighAccuracyLocationModeEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        }
        else {
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            isHighAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + isHighAccuracyLocationModeEnabled + "]");
        return isHighAccuracyLocationModeEnabled;
    }

    /**
     * The dialog's only button dismisses it; the user must change the setting themselves and come
     * back.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to see what locations are closest to you, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when location is on but not in high accuracy mode. Dismissing it does not retry the
     * request.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to see what locations are closest to you, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * When the user cancels, grantResults is empty, and that case falls through with no action. On
     * a grant, requestCurrentLocation runs again and now goes on to the services and mode checks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        switch (requestCode) {
            case 10000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    requestCurrentLocation();
                }
                return;
            }
        }
    }

    /**
     * Inner class, so its rows read and write the activity's selectedLocationId, continueButton
     * and listView directly.
     */
    public class LocationArrayAdapter extends ArrayAdapter<LocationItem> {
        private final Context context;
        private final int resourceId;
        private final List<LocationItem> values;

        public LocationArrayAdapter(Context context, int resourceId, List<LocationItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(this.resourceId, parent, false);
            final String sLocationId;
            String sLocationName;
            String sAddress;
            String sPhoneNumber;
            String sComingSoon;
            double distanceMeters;

            LocationItem locationItem = values.get(position);
            sLocationId = locationItem.getLocationId();
            sLocationName = locationItem.getLocationName();
            // The text "null", which optString returns for a JSON null, is treated as absent so
            // that the address and phone rows are hidden.
            sAddress = (locationItem.getAddress() != null && !"null".equals(locationItem.getAddress())) ? locationItem.getAddress() : null;
            sPhoneNumber = (locationItem.getPhoneNumber() != null && !"null".equals(locationItem.getPhoneNumber())) ? locationItem.getPhoneNumber() : null;
            sComingSoon = locationItem.getComingSoon();
            distanceMeters = locationItem.getDistanceMeters();

            // Populate the text view
            TextView locationNameTextView = (TextView)rowView.findViewById(R.id.text_location_name);
            locationNameTextView.setText(sLocationName);

            TextView locationAddressTextView = (TextView)rowView.findViewById(R.id.text_location_address);
            if (sAddress != null) {
                locationAddressTextView.setVisibility(View.VISIBLE);
                locationAddressTextView.setText(sAddress);
                // Coming-soon rows get a darker address color, rgb(20,24,35), while normal rows
                // use rgb(145,151,163).
                int colorRed = 0, colorGreen = 0, colorBlue = 0;
                if (sComingSoon.equals("Y")) {
                    colorRed = 20;
                    colorGreen = 24;
                    colorBlue = 35;
                }
                else {
                    colorRed = 145;
                    colorGreen = 151;
                    colorBlue = 163;
                }
                locationAddressTextView.setTextColor(Color.rgb(colorRed, colorGreen, colorBlue));
            }
            else {
                locationAddressTextView.setVisibility(View.GONE);
            }

            TextView locationPhoneNumberTextView = (TextView)rowView.findViewById(R.id.text_location_phone_number);
            if (sPhoneNumber != null) {
                locationPhoneNumberTextView.setVisibility(View.VISIBLE);
                locationPhoneNumberTextView.setText(sPhoneNumber);
            }
            else {
                locationPhoneNumberTextView.setVisibility(View.GONE);
            }

            TextView locationDistanceTextView = (TextView)rowView.findViewById(R.id.text_location_distance);
            // For example, 1609 m becomes 1609 × 0.000621371 ≈ 0.9998, shown as "1.0 Miles", or
            // 1.609, shown as "1.6 Kilometers". Locale.US keeps the decimal point as a dot.
            if (distanceMeters != 10000000) {
                locationDistanceTextView.setVisibility(View.VISIBLE);
                // Kilometers are used only when app.distanceUnit is exactly "km"; any other value,
                // including a missing key, shows miles.
                String sDistanceUnit = AppManager.getInstance().appContent.optJSONObject("app").optString("distanceUnit");
                String displayedDistanceMiles = String.format(Locale.US, "%.1f", distanceMeters * 0.000621371) + " Miles";
                String displayedDistanceKilometers = String.format(Locale.US, "%.1f", distanceMeters * 0.001) + " Kilometers";
                locationDistanceTextView.setText(sDistanceUnit.equals("km") ? displayedDistanceKilometers : displayedDistanceMiles);
            }
            else {
                locationDistanceTextView.setVisibility(View.GONE);
            }

            ImageView selectedLocationCheckmarkImage = (ImageView)rowView.findViewById(R.id.image_location_selected_checkmark);
            // INVISIBLE rather than GONE keeps the checkmark's space, so row layouts do not shift
            // when the selection moves.
            if (selectedLocationId != null && selectedLocationId.equals(sLocationId)) {
                selectedLocationCheckmarkImage.setVisibility(View.VISIBLE);
            }
            else {
                selectedLocationCheckmarkImage.setVisibility(View.INVISIBLE);
            }
            ImageView locationRowChevronImage = (ImageView)rowView.findViewById(R.id.image_location_row_chevron);
            locationRowChevronImage.setVisibility(View.GONE);
            TextView locationComingSoonTextView = (TextView)rowView.findViewById(R.id.text_location_coming_soon);
            // Coming-soon rows get no click listener, so they can never become the selected
            // location.
            if (sComingSoon.equals("Y")) {
                locationComingSoonTextView.setVisibility(View.VISIBLE);
                Drawable locationItemContainerBackgroundDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getContext().getResources().getDrawable(R.drawable.background_view_location_item_container_coming_soon) : getContext().getResources().getDrawable(R.drawable.background_view_location_item_container_coming_soon, null);
                rowView.setBackground(locationItemContainerBackgroundDrawable);
            }
            else {
                locationComingSoonTextView.setVisibility(View.GONE);
                Drawable locationItemContainerBackgroundDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getContext().getResources().getDrawable(R.drawable.background_view_location_item_container) : getContext().getResources().getDrawable(R.drawable.background_view_location_item_container, null);
                rowView.setBackground(locationItemContainerBackgroundDrawable);

                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Log.i("INFO", "Selected Location ID [" + sLocationId + "]");
                        // The list is redrawn at the end of this handler, so the checkmark moves
                        // to this row and off the previous one.
                        selectedLocationId = sLocationId;

                        // Update continue button if disabled
                        if (!continueButton.isEnabled()) {
                            continueButton.setEnabled(true);
                            Drawable continueButtonBackgroundDrawable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? getContext().getResources().getDrawable(R.drawable.button_onboarding) : getContext().getResources().getDrawable(R.drawable.button_onboarding, null);
                            // Set the background gradient if configured
                            String backgroundGradientColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                            String backgroundGradientColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
                            // Uses the same rgb test as the screen background. If both colors
                            // pass, the button gets a top-to-bottom gradient with 8dp corners;
                            // otherwise the enabled drawable loaded above is used.
                            boolean isTopLeftBackgroundColorConfigured = backgroundGradientColorTopLeft != null && !"null".equals(backgroundGradientColorTopLeft) && !backgroundGradientColorTopLeft.isEmpty();
                            if (isTopLeftBackgroundColorConfigured && backgroundGradientColorTopLeft.indexOf("rgb") < 0) {
                                isTopLeftBackgroundColorConfigured = false;
                            }
                            boolean isBottomRightBackgroundColorConfigured = backgroundGradientColorBottomRight != null && !"null".equals(backgroundGradientColorBottomRight) && !backgroundGradientColorBottomRight.isEmpty();
                            if (isBottomRightBackgroundColorConfigured && backgroundGradientColorBottomRight.indexOf("rgb") < 0) {
                                isBottomRightBackgroundColorConfigured = false;
                            }
                            if (isTopLeftBackgroundColorConfigured && isBottomRightBackgroundColorConfigured) {
                                int[] colors = {AppManager.getInstance().getColorWithRGB(backgroundGradientColorTopLeft), AppManager.getInstance().getColorWithRGB(backgroundGradientColorBottomRight)};
                                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                                continueButtonBackgroundDrawable = gradientDrawable;
                            }
                            continueButton.setBackground(continueButtonBackgroundDrawable);
                        }

                        ((LocationArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
            return rowView;
        }
    }

    /**
     * Holds one row's values as they came from JSON. comingSoon is compared to "Y", and
     * distanceMeters uses 10000000 for unknown.
     */
    public class LocationItem implements Comparable<LocationItem> {
        private String locationId;
        private String locationName;
        private String address;
        private String phoneNumber;
        private String comingSoon;
        private double distanceMeters;

        public LocationItem(String locationId, String locationName, String address, String phoneNumber, String comingSoon, double distanceMeters) {
            this.locationId = locationId;
            this.locationName = locationName;
            this.address = address;
            this.phoneNumber = phoneNumber;
            this.comingSoon = comingSoon;
            this.distanceMeters = distanceMeters;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getAddress() {
            return address;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getComingSoon() {
            return comingSoon;
        }

        public double getDistanceMeters() {
            return distanceMeters;
        }

        @Override
        public int compareTo(LocationItem compareItem) {
            // Returns the meter difference truncated to an int. For example, 2500 against 1000
            // gives 1500, so the first sorts later, while 1500.7 against 1500.2 gives 0 and the
            // two count as equal. Rows with unknown distance all compare as equal to one another.
            return (int) (this.distanceMeters - compareItem.getDistanceMeters());
        }
    }
}
