package com.jalvator.Washlink.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.GoogleReviewsManager;
import com.jalvator.Washlink.utilities.YelpReviewManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesFragment extends Fragment {

    // Reference to context
    Context context;
    // Fragment UI
    FrameLayout frameLayout;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;
    // Location
    String locationName;
    String locationImageUrl;
    // Location
    LocationManager locationManager;
    LocationListener locationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * The deprecated Activity overload covers platform versions that do not call
     * onAttach(Context). Both overloads store the same context.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashServicesFragment onViewCreated...");

        try {
            // Retrieve shared preferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Determine if user is logged in
            boolean isUserLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
            // getArguments() must be non-null here. The three values are only forwarded to the
            // login flow, so it can return to this screen afterward.
            String previousFragmentId = getArguments().getString("FRAGMENT_ID");
            String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // The order of the checks sets priority. Login comes first, then a wash-code purchase,
            // then an active QR timer, then the location shortcuts, and only after those does the
            // check-in screen get built. Each earlier branch returns before any view setup, so the
            // fields used by refreshView stay unset on those paths.
            if (!isUserLoggedIn) {
                // Display Account Overview (Welcome) View (User is Not Logged In)
                HashMap<String, String> launchArguments = new HashMap<String, String>();
                launchArguments.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", previousFragmentId);
                launchArguments.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
                // The boolean travels as "Y" or "N" because the launch arguments map holds only
                // strings.
                launchArguments.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");
                // Set Title and Descriptions for the Account Overview View
                launchArguments.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_START_WASHING_NOW"));
                launchArguments.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH"));
                launchArguments.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SIGN_UP_NOW"));
                launchArguments.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
                launchArguments.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH"));
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, launchArguments);
                return;
            }
            // Check for the Purchase of a Wash Code
            String washCodePurchase = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_PURCHASE", "");
            if (!washCodePurchase.isEmpty()) {
                // Display Car Wash Services - Wash Code Purchase View (Bypass All the Logic Below)
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesWashCode", "", false, null);
                return;
            }
            // Determine if a QR Code Countdown Timer Exists (Check if Empty)
            String qrCodeTimerProgramId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PROGRAM_ID", "");
            if (!qrCodeTimerProgramId.isEmpty()) {
                // Retrieve the QR Code Timer Information
                String qrCodeTimerProgramName = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PROGRAM_NAME", "");
                String qrCodeTimerOrderReferenceId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", "");
                String qrCodeTimerTransactionId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", "");
                boolean qrCodeTimerCountUpStarted = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                String posType = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_POS_TYPE", "");
                // Prepare Launch Arguments
                HashMap<String, String> launchArguments = new HashMap<String, String>();
                launchArguments.put("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID", qrCodeTimerOrderReferenceId);
                launchArguments.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", qrCodeTimerProgramId);
                launchArguments.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", qrCodeTimerProgramName);
                launchArguments.put("com.jalvator.Washlink.KEY_TRANSACTION_ID", qrCodeTimerTransactionId);
                launchArguments.put("com.jalvator.Washlink.KEY_POS_TYPE", posType);
                // Check for a Countdown or Count Up Timer
                if (qrCodeTimerCountUpStarted) {
                    // Display Car Wash Services - QR Code Timer Count Up View
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp", "", false, launchArguments);
                } else {
                    // Display Car Wash Services - QR Code Timer View
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimer", "", false, launchArguments);
                }
                return;
            }
            // Check Enforce Single Wash Location Check (Location Shortcuts Apply Only When Not Enforced)
            String enforceSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("enforceSingleWashLocationCheck");
            // The location shortcuts below run only when "enforceSingleWashLocationCheck" is
            // anything other than "Y", including empty. When it is "Y", every user goes through
            // the location check-in flow.
            if (enforceSingleWashLocationCheck.isEmpty() || !enforceSingleWashLocationCheck.equals("Y")) {
                // Load Locations Array
                JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                // Check if an Automatic Purchase is Pending
                String qrCodeAutomaticPurchaseOrderReferenceId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
                // If Only One Location Exists and We Do Not Have a Pending Automatic Purchase, Display Car Wash Services - Select Service View
                if (locationsArray.length() == 1 && qrCodeAutomaticPurchaseOrderReferenceId.isEmpty()) {
                    JSONObject locationJsonObject = locationsArray.optJSONObject(0);
                    this.locationName = locationJsonObject.optString("locationName");
                    this.locationImageUrl = locationJsonObject.optString("locationImageUrl");
                    // Display Car Wash Services - Select Service View
                    displayCarWashServicesView();
                    return;
                }
                // Check Skip Single Wash Location Check (Skip 'Check In' Step)
                String skipSingleWashLocationCheck = AppManager.getInstance().appContent.optJSONObject("styles").optString("skipSingleWashLocationCheck");
                // Both "skip" flags only jump ahead when the saved location ID matches one in the
                // array. When there is no match, the flow falls through to the normal check-in
                // screen.
                if (!skipSingleWashLocationCheck.isEmpty() && skipSingleWashLocationCheck.equals("Y")) {
                    // Retrieve Saved Location ID
                    String savedLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
                    for (int nextInt = 0; nextInt < locationsArray.length(); nextInt++) {
                        JSONObject locationJsonObject = locationsArray.optJSONObject(nextInt);
                        String locationId = locationJsonObject.optString("locationId");
                        String locationName = locationJsonObject.optString("locationName");
                        String locationImageUrl = locationJsonObject.optString("locationImageUrl");
                        // Check if Saved Location ID Matches a Location in our Array
                        if (savedLocationId.equals(locationId)) {
                            // Capture Location Meta Data
                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;
                            // Display Car Wash Services - Select Service View
                            displayCarWashServicesView();
                            return;
                        }
                    }
                }
                // Check Single Wash Check In After Menu (Skip 'Check In' Step)
                String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                // This block repeats the previous saved-location lookup under a different style
                // flag. Either flag set to "Y" is enough to bypass check-in for a known saved
                // location.
                if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")) {
                    // Retrieve Saved Location ID
                    String savedLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
                    for (int nextInt = 0; nextInt < locationsArray.length(); nextInt++) {
                        JSONObject locationJsonObject = locationsArray.optJSONObject(nextInt);
                        String locationId = locationJsonObject.optString("locationId");
                        String locationName = locationJsonObject.optString("locationName");
                        String locationImageUrl = locationJsonObject.optString("locationImageUrl");
                        // Check if Saved Location ID Matches a Location in our Array
                        if (savedLocationId.equals(locationId)) {
                            // Capture Location Meta Data
                            this.locationName = locationName;
                            this.locationImageUrl = locationImageUrl;
                            // Display Car Wash Services - Select Service View
                            displayCarWashServicesView();
                            return;
                        }
                    }
                }
            }
            // Retrieve Background Image URL
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // Create ImageView for Background Image
            final ImageView backgroundImage = new ImageView(view.getContext());
            this.frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_services_container);
            // Load Background Image with Picasso
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    JSONObject stylesJsonObject = AppManager.getInstance().appContent.optJSONObject("styles");
                    final String viewBackgroundImageBlur = stylesJsonObject.optString("viewBackgroundImageBlur");
                    // An empty or missing "viewBackgroundImageBlur" counts as "Y", so blurring is
                    // on by default and only a value other than "Y" turns it off.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Blur a Downscaled Copy of the Image, then Scale it Back Up
                            Bitmap src = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blur runs on a quarter-size copy to cut the pixel work, then the
                            // result is scaled back up by 4. Example: 1080x1920 becomes 270x480,
                            // is blurred, then returns to 1080x1920. Because the int cast
                            // truncates, odd sizes come back slightly smaller, e.g. 1001 wide
                            // becomes 250, then 1000.
                            int dstWidth = (int) (src.getWidth() * 0.25);
                            int dstHeight = (int) (src.getHeight() * 0.25);
                            Bitmap scaledSrc = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
                            Bitmap blurredScaledImageBitmap = AppManager.getInstance().blurImage(scaledSrc);
                            int blurDstWidth = (int) (blurredScaledImageBitmap.getWidth() * 4.0);
                            int blurDstHeight = (int) (blurredScaledImageBitmap.getHeight() * 4.0);
                            Bitmap blurredImageBitmap = Bitmap.createScaledBitmap(blurredScaledImageBitmap, blurDstWidth, blurDstHeight, false);
                            backgroundImage.setImageBitmap(blurredImageBitmap);
                            CarWashServicesFragment.this.frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError outOfMemoryError) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + outOfMemoryError.getMessage() + "]");
                            CarWashServicesFragment.this.frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        CarWashServicesFragment.this.frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            // Retrieve App Logo Image URL
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").optString("carWashLogoImageUrl");
            // Retrieve App Logo Image View
            ImageView appLogoImage = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);
            // Load App Logo Image with Picasso
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(this.context).load(carWashLogoImageUrl).into(appLogoImage);
            }
            // Retrieve Location Notice Text View
            this.locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
            // Retrieve Location Image View
            this.locationImage = (ImageView) view.findViewById(R.id.img_car_wash_services_location);
            // Retrieve User Confirmation Text View
            this.userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
            // Retrieve Check In Button
            this.checkInButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in);
            // Retrieve Yes Button
            this.yesButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_yes);
            // Retrieve No Button
            this.noButton = (Button) view.findViewById(R.id.button_car_wash_services_check_in_no);
            // Retrieve Info Message Text View
            this.infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_services_check_in_info_message);
            // Instantiate Location Manager
            this.locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
            // Instantiate Location Listener
            this.locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
                    // A fix that arrives after the fragment has detached has no screen to update
                    if (getActivity() == null) {
                        CarWashServicesFragment.this.locationManager.removeUpdates(CarWashServicesFragment.this.locationListener);
                        return;
                    }
                    // Load All Locations Defined within App Content
                    JSONArray locationsArray = AppManager.getInstance().appContent.optJSONArray("locations");
                    // Initialize Location Found Variables
                    String locationId = null;
                    boolean locationFound = false;
                    String comingSoon = "N";
                    for (int nextInt = 0; nextInt < locationsArray.length(); nextInt++) {
                        JSONObject locationJsonObject = locationsArray.optJSONObject(nextInt);
                        String locationLatitude = locationJsonObject.optString("latitude");
                        String locationLongitude = locationJsonObject.optString("longitude");
                        locationId = locationJsonObject.optString("locationId");
                        String locationName = locationJsonObject.optString("locationName");
                        comingSoon = locationJsonObject.optString("comingSoon");
                        String detectionRadiusMeters = locationJsonObject.optString("detectionRadiusMeters");
                        String locationImageUrl = locationJsonObject.optString("locationImageUrl");
                        if (!locationLatitude.isEmpty() && !locationLongitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
                            Location washLocation = new Location("");
                            // Double.valueOf and Float.valueOf throw NumberFormatException on a
                            // missing or non-numeric latitude, longitude or radius. optString
                            // returns "" rather than null for an absent key, so the check above
                            // skips entries with an empty value.
                            washLocation.setLatitude(Double.valueOf(locationLatitude));
                            washLocation.setLongitude(Double.valueOf(locationLongitude));
                            float distanceMeters = location.distanceTo(washLocation);
                            Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + locationLatitude + "], Longitude [" + locationLongitude + "] is [" + distanceMeters + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");
                            // Example: a fix 85.3 m from a location whose "detectionRadiusMeters"
                            // is "100" matches, while a fix 120 m away does not. The comparison is
                            // inclusive, so exactly 100 m matches.
                            if (distanceMeters <= Float.valueOf(detectionRadiusMeters)) {
                                locationFound = true;
                                CarWashServicesFragment.this.locationName = locationName;
                                CarWashServicesFragment.this.locationImageUrl = locationImageUrl;
                                Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
                                // Location callbacks may not arrive on the UI thread, so view
                                // changes are posted through the activity whenever one is
                                // available.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Log.i("INFO", "Inside Run Method...");
                                            // Display Location Information View (Name, Image)
                                            displayLocationDetails(locationImageUrl);
                                        }
                                    });
                                } else {
                                    displayLocationDetails(locationImageUrl);
                                }
                                break;
                            }
                        }
                    }
                    if (locationFound && locationId != null) {
                        // A location marked "comingSoon" = "Y" is detected but refused. The
                        // check-in screen is reset and nothing is saved.
                        if (comingSoon.equals("Y")) {
                            AlertDialog alertDialog = new AlertDialog.Builder(CarWashServicesFragment.this.context).create();
                            alertDialog.setTitle("Sorry!");
                            alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });
                            alertDialog.show();
                            CarWashServicesFragment.this.refreshView();
                        } else {
                            // Save Location ID (Only if the New Location ID is Different from a Previously Saved Location ID)
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            // Saving and the follow-up calls run only when the location ID
                            // actually changes. Checking in again at the same wash skips the
                            // Stripe customer creation, the OneSignal tag, and the reloads of
                            // content, menu and history.
                            if (!sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "").equals(locationId)) {
                                // commit() writes synchronously, so the new location ID is already
                                // stored before the activity reloads content that depends on it.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("com.jalvator.Washlink.KEY_LOCATION_ID", locationId);
                                editor.commit();
                                // Create Stripe Customer ID (if a Stripe Publishable Key is Set)
                                if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                    AppManager.getInstance().createStripeCustomerId();
                                }
                                // Send OneSignal "locationId" Tag to Capture Relationship between OneSignal User and Location ID
                                try {
                                    JSONObject tagsJSONObject = new JSONObject();
                                    tagsJSONObject.put("locationId", locationId);
                                    OneSignal.sendTags(tagsJSONObject);
                                } catch (JSONException jsonException) {
                                    Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
                                }
                                ((BaseActivity) getActivity()).saveLocationId(locationId);
                                // Update App Content (Source: Location Updated)
                                ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                // Update Menu Items (Source: Location Updated)
                                ((BaseActivity) getActivity()).getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                                // Retrieve Push Notification History with Updated Location ID
                                ((BaseActivity) getActivity()).getPushNotificationHistory();
                            }
                        }
                    } else {
                        // The listener returns early once the fragment has detached. The
                        // fallback order is the attached context, then the activity, then the
                        // application-wide AppManager instance.
                        Context currentContext = CarWashServicesFragment.this.context == null ? CarWashServicesFragment.this.getActivity() == null ? AppManager.getInstance() : CarWashServicesFragment.this.getActivity() : CarWashServicesFragment.this.context;
                        AlertDialog alertDialog = new AlertDialog.Builder(currentContext).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                        alertDialog.show();
                        CarWashServicesFragment.this.refreshView();
                    }
                    // Stop Receiving Duplicate Location Updates
                    CarWashServicesFragment.this.locationManager.removeUpdates(CarWashServicesFragment.this.locationListener);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {
                    // Do Nothing
                }

                @Override
                public void onProviderEnabled(String s) {
                    // Do Nothing
                }

                @Override
                public void onProviderDisabled(String s) {
                    // Do Nothing
                }
            };
            // Check In Button Click Listener
            this.checkInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed CHECK IN...");
                    // Assign Button Click Sound Effect
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Request Current Location
                    requestCurrentLocation();
                }
            });
            // Yes Button Click Listener (Displayed Only if Customer is Inside a Wash Location)
            this.yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed YES...");
                    // Assign Button Click Sound Effect
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    // Check if an Automatic Purchase is Pending
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                    String qrCodeAutomaticPurchaseOrderReferenceId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
                    // If Automatic Purchase Does Not Exist, Display Car Wash Services - Select Service View
                    if (qrCodeAutomaticPurchaseOrderReferenceId.isEmpty()) {
                        // Display Car Wash Services - Select Service View
                        displayCarWashServicesView();
                        return;
                    }
                    // Save QR Code Automatic Purchase Check In Timestamp
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The timestamp is stored in epoch milliseconds from
                    // System.currentTimeMillis().
                    editor.putLong("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                    editor.commit();
                    // Retrieve Program ID (Source: QR Code Automatic Purchase)
                    String qrCodeAutomaticPurchaseProgramId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                    // Retrieve Program Name (Source: QR Code Automatic Purchase)
                    String qrCodeAutomaticPurchaseProgramName = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
                    // Retrieve POS Type (Source: QR Code Automatic Purchase)
                    String qrCodeAutomaticPurchasePosType = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");
                    // Set Launch Arguments
                    HashMap<String, String> launchArguments = new HashMap<String, String>();
                    launchArguments.put("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID", qrCodeAutomaticPurchaseOrderReferenceId);
                    launchArguments.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", qrCodeAutomaticPurchaseProgramId);
                    launchArguments.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", qrCodeAutomaticPurchaseProgramName);
                    launchArguments.put("com.jalvator.Washlink.KEY_POS_TYPE", qrCodeAutomaticPurchasePosType);
                    // Display Car Wash Services - QR Code Automatic View
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, launchArguments);
                }
            });
            // No Button Click Listener (Displayed Only if Customer is Inside a Wash Location)
            this.noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed NO...");
                    // Assign Button Click Sound Effect
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    AlertDialog alertDialog = new AlertDialog.Builder(CarWashServicesFragment.this.context).create();
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();
                    CarWashServicesFragment.this.refreshView();
                }
            });
            // Configure Action Button Fonts
            AppManager.getInstance().configureActionButtonFont(context, this.checkInButton);
            AppManager.getInstance().configureActionButtonFont(context, this.yesButton);
            AppManager.getInstance().configureActionButtonFont(context, this.noButton);
            // Refresh the View
            refreshView();
            // Check Display Google Reviews Ratings Prompt
            JSONObject googleReviewsJsonObject = AppManager.getInstance().appContent.optJSONObject("googlereviews");
            // A non-empty Google reviews URL selects the Google ratings prompt; otherwise the Yelp
            // prompt is checked. optJSONObject returns null when "googlereviews" is absent, and
            // that case counts as an empty URL.
            String googleReviewsUrl = googleReviewsJsonObject == null ? "" : googleReviewsJsonObject.optString("googleReviewsUrl");
            if (!googleReviewsUrl.isEmpty()) {
                GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, this.context);
                googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
            } else {
                YelpReviewManager yelpReviewManager = new YelpReviewManager(this, this.context);
                yelpReviewManager.checkDisplayYelpRatingsPrompt();
            }
        } catch (JSONException jsonException) {
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stop any pending location request tied to this view
        if (this.locationManager != null && this.locationListener != null) {
            this.locationManager.removeUpdates(this.locationListener);
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesFragment onDetach...");
        super.onDetach();
        // The context is cleared on detach. Callbacks that run later must tolerate a null context,
        // which the location listener does by returning early.
        this.context = null;
    }

    /**
     * getView() must be non-null here, so this should only be called while the view exists. Back
     * always goes to the home dashboard.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        // Get View Reference
        View nextInteractionView = CarWashServicesFragment.this.getView();
        // Assign Button Click Sound Effect
        nextInteractionView.playSoundEffect(SoundEffectConstants.CLICK);
        // Display Home View Fragment
        ((TabsActivity) getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

    /**
     * This resets the screen to its idle check-in state: the detected-location views are hidden,
     * the button is re-enabled, and the configured or default texts are restored. Every view field
     * must already be bound, which only happens further down onViewCreated.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");
        // Hide Location Name, Location Image, and User Confirmation Views
        this.locationNoticeText.setVisibility(View.GONE);
        this.locationImage.setVisibility(View.GONE);
        this.userConfirmationText.setVisibility(View.GONE);
        this.yesButton.setVisibility(View.GONE);
        this.noButton.setVisibility(View.GONE);
        // Display Check In Button and Info Message Text View
        this.checkInButton.setVisibility(View.VISIBLE);
        this.infoMessageText.setVisibility(View.VISIBLE);
        // Set Check In Button Text
        String singleWashCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        // An empty style value falls back to the built-in button title and message.
        singleWashCheckInButtonTitle = singleWashCheckInButtonTitle.isEmpty() ? "Check In" : singleWashCheckInButtonTitle;
        this.checkInButton.setEnabled(true);
        this.checkInButton.setText(singleWashCheckInButtonTitle);
        // Set Info Message Text
        String singleWashCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        singleWashCheckInMessage = singleWashCheckInMessage.isEmpty() ? "Tap below when\nyou are ready\nto start your wash!" : singleWashCheckInMessage;
        this.infoMessageText.setText(singleWashCheckInMessage);
        // Check for Membership Text Color
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Colors are applied only when the style string contains "rgb". Any other format is
        // ignored, and the layout's colors are kept.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
            this.locationNoticeText.setTextColor(textColor);
            this.userConfirmationText.setTextColor(textColor);
        }
        // Check for an Info Message Background Color
        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
        if (!singleWashCheckInMessageBackgroundColor.isEmpty() && singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);
            GradientDrawable infoMessageGradientDrawable = new GradientDrawable();
            infoMessageGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            infoMessageGradientDrawable.setShape(GradientDrawable.RECTANGLE);
            infoMessageGradientDrawable.setColor(backgroundColor);
            // Assign Info Message Background Color
            this.infoMessageText.setBackground(infoMessageGradientDrawable);
        }
        // Obtain RGB Colors for Button Gradient (Top Left, Bottom Right)
        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        // Obtain RGB Colors for Car Wash Membership Buttons (Secondary)
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
        // A two-color gradient requires both corner colors. Otherwise, the solid action-button
        // color is tried first, then the membership button color, and if none is set the buttons
        // keep their layout background. The literal "null" is excluded because it can appear as
        // text from the JSON.
        boolean gradientTopLeftSet = buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0;
        boolean gradientBottomRightSet = buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;
        // Check if Background Color Method is Gradient or Solid
        if (gradientTopLeftSet && gradientBottomRightSet) {
            int gradientColorTopLeft = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
            int gradientColorBottomRight = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
            int[] gradientColors = {gradientColorTopLeft, gradientColorBottomRight};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            // Assign Check In Button Background Color
            this.checkInButton.setBackground(gradientDrawable);
            // Assign Yes Button Background Color
            this.yesButton.setBackground(gradientDrawable);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable buttonDrawable = new GradientDrawable();
            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonDrawable.setColor(backgroundColor);
            // Assign Check In Button Background Color
            this.checkInButton.setBackground(buttonDrawable);
            // Assign Yes Button Background Color
            this.yesButton.setBackground(buttonDrawable);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable buttonDrawable = new GradientDrawable();
            buttonDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            buttonDrawable.setShape(GradientDrawable.RECTANGLE);
            buttonDrawable.setColor(backgroundColor);
            // Assign Check In Button Background Color
            this.checkInButton.setBackground(buttonDrawable);
            // Assign Yes Button Background Color
            this.yesButton.setBackground(buttonDrawable);
        }
    }

    private void displayCarWashServicesView() {
        Log.i("INFO", "Display Car Wash Services View...");
        // Display Car Wash Services - Select Service View
        HashMap<String, String> launchArguments = new HashMap<String, String>();
        launchArguments.put("com.jalvator.Washlink.KEY_LOCATION_NAME", locationName);
        launchArguments.put("com.jalvator.Washlink.KEY_LOCATION_IMAGE_URL", locationImageUrl);
        ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectService", "", false, launchArguments);
    }

    /**
     * This switches to the "location detected" state: the location notice, image and Yes/No
     * buttons are shown, and the check-in button and message are hidden. The placeholder is shown
     * while the image loads.
     */
    private void displayLocationDetails(String locationImageUrl) {
        Log.i("INFO", "Display Location Details...");
        // Display Location Name, Location Load Image, and User Confirmation Views
        this.locationNoticeText.setVisibility(View.VISIBLE);
        this.locationImage.setVisibility(View.VISIBLE);
        this.userConfirmationText.setVisibility(View.VISIBLE);
        this.yesButton.setVisibility(View.VISIBLE);
        this.noButton.setVisibility(View.VISIBLE);
        // Hide Check In Button and Info Message Text View
        this.checkInButton.setVisibility(View.GONE);
        this.infoMessageText.setVisibility(View.GONE);
        // Load Location Image
        Picasso.with(this.context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(this.locationImage);
    }

    private void requestCurrentLocation() {

        Log.i("INFO", "Request Current Location...");
        boolean accessFinePermissionGranted = true;
        // Apps Must Request Location Permissions During Runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23, the permission granted at install time is assumed, so no runtime check
            // is made.
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                accessFinePermissionGranted = false;
            }
        }
        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyLocationModeEnabled = isHighAccuracyLocationModeEnabled();
        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + accessFinePermissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        if (accessFinePermissionGranted) {
            if (locationServicesAvailable) {
                if (highAccuracyLocationModeEnabled) {
                    // Request Location Updates
                    CarWashServicesFragment.this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, CarWashServicesFragment.this.locationListener);
                    CarWashServicesFragment.this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, CarWashServicesFragment.this.locationListener);
                    this.infoMessageText.setText("Requesting Location...");
                    this.checkInButton.setEnabled(false);
                } else {
                    // Display Location Mode High Accuracy Alert
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                // Display Location Services Available Alert
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request ACCESS_FINE_LOCATION Permission
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    private boolean isLocationServicesAvailable() {

        // Initialize Variable
        boolean locationServicesAvailable = false;
        // Check Android Platform Version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Retrieve Location Mode Setting
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // Get Location Mode
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                // Update System Location Mode Found Variables
                locationServicesAvailable = true;
            }
        } else {
            // Retrieve Location Providers String from Secure System Settings
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            // Check If Location Provider Settings String is NULL or Empty
            locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    private boolean isHighAccuracyLocationModeEnabled() {

        // Initialize Variable
        boolean highAccuracyLocationModeEnabled = false;
        // Check Android Platform Version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Retrieve Location Mode Setting
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // Get Location Mode
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }
            // Only the high-accuracy mode passes; battery-saving and sensors-only modes are
            // refused. On releases before KitKat, this check falls back to the same test as
            // isLocationServicesAvailable, so it returns true whenever any provider is allowed.
            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    // Update System Location Mode Found Variables
                    highAccuracyLocationModeEnabled = true;
                }
            }
        } else {
            // Retrieve Location Providers String from Secure System Settings
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
            // Check If Location Provider Settings String is NULL or Empty
            highAccuracyLocationModeEnabled = !TextUtils.isEmpty(locationProviders);
        }
        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationModeEnabled + "]");
        return highAccuracyLocationModeEnabled;
    }

    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        // Create an Alert Dialog Asking User to Turn on Location Services
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // Send Customer Directly to Location Settings (To Change Location Mode)
                Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                CarWashServicesFragment.this.startActivity(locationSettingsIntent);
            }
        });
        alertDialog.show();
    }

    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        // Create an Alert Dialog Asking User to Set Location Mode to High Accuracy
        AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // Send Customer Directly to Location Settings (To Change Location Mode)
                Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                CarWashServicesFragment.this.startActivity(locationSettingsIntent);
            }
        });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        // Switch Statement Based on Permission Request Code
        switch (requestCode) {
            case 10000:
                // Check That Request is Confirmed (Granted Result Codes > Zero)
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                    // Try to Request Current Location
                    requestCurrentLocation();
                } else {
                    // Display Location Access Denied Alert
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
                    AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // Send Customer Directly to Location Settings (In Case They Want to Enable)
                            Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            CarWashServicesFragment.this.startActivity(locationSettingsIntent);
                        }
                    });
                    alertDialog.show();
                }
                break;
        }
    }
}
