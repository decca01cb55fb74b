/*
 * Runs the single-wash check-in screen: it gets one location fix, matches it against the
 * configured wash locations and, once the user confirms, routes to a QR activation screen, a
 * server menu check or a payment screen. A press on the check-in button passes through the
 * permission and location-setting checks in requestCurrentLocation. The listener built in
 * onViewCreated then compares the fix with each location's radius, commits a changed location id
 * to shared preferences and swaps the view to a confirmation state. The YES handler chooses the
 * next screen, and the fields locationChanged, menuCheckError and menuCheckCanProceed carry state
 * between these steps. refreshView returns the screen to its idle state after every failed or
 * declined attempt.
 */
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.CarWashExtraItem;
import com.jalvator.Washlink.utilities.Constants;
import com.jalvator.Washlink.utilities.GoogleReviewsManager;
import com.jalvator.Washlink.utilities.YelpReviewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be both a BaseActivity and a TabsActivity, because the handlers cast
 * getActivity() to each type; every move to another screen goes through displayFragment with a
 * fragment name and a parameter map.
 */
public class CarWashServicesCheckInFragment extends Fragment {

    FrameLayout frameLayout;
    TextView infoMessageText;
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    /**
     * Taken from the AppManager singleton in onViewCreated; the same manager registers the
     * listener in requestCurrentLocation and removes it after a fix or when the view is destroyed.
     */
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Set on attach and cleared in onDetach; every dialog and Picasso load here is built with it,
     * so they work only while the fragment is attached.
     */
    Context context;
    /**
     * Filled by the location listener from the first location whose detection radius contains the
     * fix.
     */
    String locationImageUrl;
    String locationName;
    /**
     * Turns true when a fix matches a location other than the stored id, and the YES handler then
     * runs the server menu check before payment. It is never reset in this instance, and by that
     * point the stored id already holds the new location.
     */
    boolean locationChanged = false;
    /**
     * Non-cancelable progress dialog for the menu check; the three view fields below belong to it
     * and are used by the web-service listeners, so they are set only after
     * displayLocationChangeStatusDialog has run.
     */
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    Timer timer;
    /**
     * Copied from the menu-check response and read by the Close handler: error ends the flow
     * there, canProceed opens payment, and otherwise the user goes back to the CarWashServices
     * fragment.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    /**
     * Both attach overloads call onAttachToContext, so context is set whichever one the platform
     * version invokes; if both run, the second call only stores the host in the field again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onCreate...");
    }

    /**
     * Only inflates the layout; views are bound and wired in onViewCreated, which receives the
     * view returned here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onCreateView...");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_services_check_in, container, false);
    }

    /**
     * Binds the views, builds the one-shot location listener, attaches the three button handlers,
     * applies fonts, styles the idle state through refreshView, and finally may show a review
     * prompt.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onViewCreated...");

        // Set Up Car Wash Logo Image
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
        ImageView carWashLogoImage = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        // optString gives an empty string for an absent key, and the trim also catches whitespace,
        // so a blank logo URL leaves the layout's own image in place.
        if (!carWashLogoImageUrl.trim().isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImage);
        }

        // Set Up Layout Elements
        locationNoticeText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_location_notice);
        // These views are shared by refreshView and displayLocationDetails, which switch the same
        // set between the idle and confirmation states.
        locationImage = (ImageView)view.findViewById(R.id.img_car_wash_services_location);
        userConfirmationText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_user_confirmation);
        checkInButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in);
        yesButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in_yes);
        noButton = (Button)view.findViewById(R.id.button_car_wash_services_check_in_no);
        infoMessageText = (TextView)view.findViewById(R.id.text_car_wash_services_check_in_info_message);

        // Get Handle to Location Manager
        locationManager = (LocationManager)AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

        // Handles a single fix: it scans the locations, updates the view and stored state, then
        // unregisters itself at the end, so one check-in press leads to one evaluation.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location currentLocation) {
                double currentLatitude = currentLocation.getLatitude();
                double currentLongitude = currentLocation.getLongitude();
                Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLatitude + "], Current Longitude [" + currentLongitude + "]");

                // Get Authorized Locations
                JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");

                // Stays null unless some location's radius contains the fix; null sends the flow
                // to the too-far branch below.
                String foundLocationId = null;
                // Defaults to N; only an exact Y from the matched location shows the
                // not-yet-available notice.
                String comingSoon = "N";

                // The loop stops at the first location whose radius contains the fix, so the order
                // of this array decides which location wins when radii overlap; an empty array
                // goes straight to the too-far branch.
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject object = locations.optJSONObject(i);

                    String locationId = object.optString("locationId");
                    String locationName = object.optString("locationName");
                    String comingSoonFlag = object.optString("comingSoon");
                    String latitude = object.optString("latitude");
                    String longitude = object.optString("longitude");
                    String detectionRadiusMeters = object.optString("detectionRadiusMeters");
                    String locationImageUrl = object.optString("locationImageUrl");

                    // optString returns an empty string for a missing value, so locations without
                    // a latitude, longitude or detection radius are skipped.
                    if (!latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
                        // Built only for distanceTo, which returns the distance in meters between
                        // the fix and this location.
                        Location destinationLocation = new Location("");
                        destinationLocation.setLatitude(Double.valueOf(latitude));
                        destinationLocation.setLongitude(Double.valueOf(longitude));

                        float distance = currentLocation.distanceTo(destinationLocation);
                        Log.i("INFO", "Distance from Current Location to Location [" + locationName +"] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distance + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                        // The radius string is read as meters; for example, a fix 120.5 m from a
                        // location with radius 150 matches, while 180 m does not and the loop
                        // moves on to the next location.
                        if (distance <= Float.valueOf(detectionRadiusMeters)) {
                            foundLocationId = locationId;
                            comingSoon = comingSoonFlag;

                            // Set Location Name
                            CarWashServicesCheckInFragment.this.locationName = locationName;

                            // Set Location Image URL
                            CarWashServicesCheckInFragment.this.locationImageUrl = locationImageUrl;

                            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                            // When the activity is attached, the view swap is posted to the UI
                            // thread; otherwise it runs directly on the callback's thread.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.i("INFO", "Inside Run Method...");
                                        displayLocationDetails(locationImageUrl);
                                    }
                                });
                            } else {
                                displayLocationDetails(locationImageUrl);
                            }

                            // Exit Loop
                            break;
                        }
                    }
                }

                // Process Results
                if (foundLocationId != null) {
                    // A coming-soon match shows a notice and calls refreshView, and the stored
                    // location id is left untouched. For an available match whose id equals the
                    // stored one, nothing more happens here and the confirmation view stays up for
                    // YES or NO.
                    if (comingSoon.equals("Y")) {
                        // Location Found - Location Is Not Yet Available
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        // Refresh View
                        refreshView();
                    } else {
                        // Location Found - Location Is Available
                        // Get Handle to Shared Preferences
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                        // Get Current Location Id
                        String currentLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

                        // Check If Current Location Id is the Same as the Location Id Retrieved from Location Manager
                        if (!currentLocationId.equals(foundLocationId)) {
                            // Update Location Changed Flag
                            locationChanged = true;

                            // Set Location Id
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // commit writes synchronously, so anything reading this key
                            // afterwards, including processCarWashMenuLocationChange, sees the new
                            // location id.
                            editor.putString("com.jalvator.Washlink.KEY_LOCATION_ID", foundLocationId);
                            editor.commit();

                            // Re-Create Customer Id (If Applicable)
                            if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                // Runs only when a publishable payment key is configured; an empty
                                // key skips the customer id request.
                                AppManager.getInstance().createStripeCustomerId();
                            }

                            // Send Location Change to OneSignal for Segmentation
                            try {
                                // Tags the push-notification user with the new location id; a
                                // JSONException from building the tag object is only logged, and
                                // the host refresh calls still run.
                                JSONObject data = new JSONObject();
                                data.put("locationId", foundLocationId);
                                OneSignal.sendTags(data);
                            } catch (JSONException e) {
                                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                            }

                            // Update Shared Data from Web Service
                            ((BaseActivity)getActivity()).saveLocationId(foundLocationId);
                            ((BaseActivity)getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                            ((BaseActivity)getActivity()).getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_SERVICES");
                            ((BaseActivity)getActivity()).getPushNotificationHistory();
                        }
                    }
                } else {
                    // Location Not Found
                    // We Are Too Far From a Location
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // Reached when no location matched, including an empty list: the too-far
                    // notice appears and refreshView re-enables the check-in button for another
                    // try.
                    alertDialog.setTitle("Sorry!");
                    alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    // Refresh View
                    refreshView();
                }

                // Stop Listening to Location Updates
                locationManager.removeUpdates(locationListener);
            }

            // Provider changes are ignored here; availability is checked up front in
            // requestCurrentLocation instead.
            public void onProviderDisabled(String provider) {}

            public void onProviderEnabled(String provider) {}

            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        // Listen to When Pressed CHECK IN
        checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press starts the permission and settings checks again; once updates are
                // requested the button is disabled, so presses while a fix is pending do nothing.
                Log.i("INFO", "Pressed CHECK IN...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Check if We Have User Permission and Request Current Location
                requestCurrentLocation();
            }
        });

        // Listen to When Pressed YES
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Priority: a stored QR automatic order reference wins; otherwise a changed
                // location triggers the server menu check; otherwise the payment screen opens with
                // the original arguments.
                Log.i("INFO", "Pressed YES...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Get Handle to Shared Preferences
                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                // Get Order Reference Id
                String orderReferenceId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");

                // Check if It Was Processed by QR Code Automatic Feature
                if (!orderReferenceId.isEmpty()) {
                    // Save Purchase Checkin Timestamp
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Records when the QR order was confirmed at the wash, as epoch milliseconds.
                    editor.putLong("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
                    editor.commit();

                    // Get Program Id and Program Name
                    String programId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
                    // Missing keys read as empty strings, so the QR fragment always receives all
                    // four entries, some of them possibly empty.
                    String programName = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");

                    // Get POS Type
                    String posType = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");

                    // Process Activation
                    HashMap<String,String> parametersMap = new HashMap<String,String>();
                    parametersMap.put("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID", orderReferenceId);
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", programId);
                    parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", programName);
                    parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", posType);
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);

                } else {
                    // Check if Location Changed and Handle As Appropriate
                    if (locationChanged) {
                        // Process Car Wash Menu Location Change
                        processCarWashMenuLocationChange();
                    } else {
                        // User Can Purchase Car Wash Services Payment
                        displayCarWashServicesPaymentView();
                    }
                }
            }
        });

        // Listen to When Pressed NO
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO means the user is not at the shown location: it shows the same too-far notice
                // as an unmatched fix and returns to idle, while any location id stored by the fix
                // stays as it is.
                Log.i("INFO", "Pressed NO...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // We Are Too Far From a Location
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();

                // Refresh View
                refreshView();
            }
        });

        // Fonts are applied once here; colors and texts are set in refreshView, which runs again
        // after each failed attempt.
        AppManager.getInstance().configureActionButtonFont(context, checkInButton);
        AppManager.getInstance().configureActionButtonFont(context, yesButton);
        AppManager.getInstance().configureActionButtonFont(context, noButton);

        // Refresh View by Default
        refreshView();

        // Check if Can Display Google Reviews Ratings Prompt or If Can Display Yelp Ratings Prompt
        String googleReviewsPageUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");
        // A non-empty reviews URL selects the first prompt manager; otherwise the other ratings
        // manager decides whether to prompt.
        if (!googleReviewsPageUrl.isEmpty()) {
            GoogleReviewsManager googleReviewsManager = new GoogleReviewsManager(this, context);
            googleReviewsManager.checkDisplayGoogleReviewsRatingsPrompt();
        } else {
            YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
            yelpReviewManager.checkDisplayYelpRatingsPrompt();
        }
    }

    @Override
    public void onDestroyView() {
        // Removing updates here stops a pending fix from reaching views that are being torn down;
        // the listener also removes itself after a fix, so this mainly covers leaving before one
        // arrives.
        locationManager.removeUpdates(locationListener);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesCheckInFragment onDetach...");
        super.onDetach();
        // Cleared after detach, so dialogs and image loads should only start while the fragment is
        // attached.
        context = null;
    }

    /**
     * Returns the screen to idle: location details hidden, check-in button and info message shown,
     * button re-enabled with its configured or default title. Style strings from appContent are
     * applied only when they contain rgb, so absent or differently formatted values keep the
     * layout's defaults.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        locationNoticeText.setVisibility(View.GONE);
        locationImage.setVisibility(View.GONE);
        userConfirmationText.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        checkInButton.setVisibility(View.VISIBLE);
        infoMessageText.setVisibility(View.VISIBLE);

        // Set Check In Button Title
        String singleWashCheckInButtonTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInButtonTitle");
        // An empty configured title falls back to Check In; the info message below uses the same
        // empty-check fallback.
        String checkInButtonTitle = singleWashCheckInButtonTitle.isEmpty() ? "Check In" : singleWashCheckInButtonTitle;
        checkInButton.setEnabled(true);
        checkInButton.setText(checkInButtonTitle);

        // Set Info Message
        String singleWashCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessage");
        String mainInfoMessage = singleWashCheckInMessage.isEmpty() ? "Tap below when\nyou are ready\nto start your wash!" : singleWashCheckInMessage;
        infoMessageText.setText(mainInfoMessage);

        // Set Main Membership Text Color
        String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Only strings containing rgb go to getColorWithRGB; an empty string or a hex value is
        // ignored and the text keeps its layout color.
        if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

            locationNoticeText.setTextColor(color);
            userConfirmationText.setTextColor(color);
        }

        // Set Message Background Color
        String singleWashCheckInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInMessageBackgroundColor");
        if (!singleWashCheckInMessageBackgroundColor.isEmpty() && singleWashCheckInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int color = AppManager.getInstance().getColorWithRGB(singleWashCheckInMessageBackgroundColor);

            GradientDrawable drawable = new GradientDrawable();
            // 8 dp converted to pixels, giving the rounded corners used by every drawable built in
            // this method.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(color);

            infoMessageText.setBackground(drawable);
        }

        // Set Button Background Color
        String buttonEnabledBackgroundColorStart = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorEnd = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // A gradient end counts only when it is non-null, not the literal text null, non-empty and
        // contains rgb; both ends must pass before a gradient is built.
        boolean validTopLeftButtonColor = buttonEnabledBackgroundColorStart != null && !"null".equals(buttonEnabledBackgroundColorStart) && !buttonEnabledBackgroundColorStart.isEmpty() && buttonEnabledBackgroundColorStart.indexOf("rgb") >= 0;
        boolean validBottomRightButtonColor = buttonEnabledBackgroundColorEnd != null && !"null".equals(buttonEnabledBackgroundColorEnd) && !buttonEnabledBackgroundColorEnd.isEmpty() && buttonEnabledBackgroundColorEnd.indexOf("rgb") >= 0;

        // Check If Both Top Left Button Color and Bottom Right Button Color are Specified
        if (validTopLeftButtonColor && validBottomRightButtonColor) {
            // Process Button Gradient Color Scheme
            int topLeftColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorStart);
            int bottomRightColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorEnd);

            // Index 0 is the top color and index 1 the bottom under TOP_BOTTOM orientation, so the
            // top-left and bottom-right settings produce a vertical gradient.
            int buttonColors[] = new int[2];
            buttonColors[0] = topLeftColor;
            buttonColors[1] = bottomRightColor;

            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors);
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);

            // One drawable instance is shared by the check-in and YES buttons; the NO button keeps
            // its layout background in every branch.
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        } else if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            // Only Car Wash Membership Action Button Color is Specified
            int color = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);

            // Fallback order is full gradient, then action button color, then membership button
            // color; if none is valid, both buttons keep their current background.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(color);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        } else if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            // Only Car Wash Membership Button Color is Specified
            int color = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(color);

            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
    }

    /**
     * Opens the progress dialog and stores its message, spinner and Close button in fields;
     * processCarWashMenuLocationChange calls this before sending the request so the response
     * listeners find these views set.
     */
    private void displayLocationChangeStatusDialog() {
        Log.i("INFO", "Display Location Change Status Dialog");
        // Needs the fragment's view to exist, because the click sound is played through getView().
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Create AlertDialog
        locationChangeStatusDialog = new AlertDialog.Builder(context).create();

        // Set View for AlertDialog
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_location_change_status, null);
        locationChangeStatusDialog.setView(view);
        // With both cancel paths turned off, the dialog closes only through the Close button or
        // the success path that dismisses it directly.
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        // Get Reference to Response Message TextView
        responseMessage = (TextView)view.findViewById(R.id.location_change_status_description);

        // Get Reference to Progress Spinner ProgressBar
        progressBar = (ProgressBar)view.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);

        // Get Reference to Close Dialog Button
        closeDialogButton = (Button)view.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);

        // Set Listener for When Pressed CLOSE Button
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The dialog is dismissed first; when menuCheckError is true nothing else happens
                // and the user stays on this screen.
                locationChangeStatusDialog.dismiss();

                // Check for Error or If Can Proceed
                if (menuCheckError == false) {
                    // canProceed true means the adjusted parameters are ready, so payment opens;
                    // false sends the user back to the CarWashServices fragment.
                    if (menuCheckCanProceed) {
                        displayCarWashServicesPaymentView();
                    } else {
                        ((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
                    }
                }
            }
        });

        // Display Dialog
        locationChangeStatusDialog.show();
    }

    /**
     * Picks the payment fragment from the configured processor and hands it the argument map,
     * including any values the menu check wrote into that map.
     */
    private void displayCarWashServicesPaymentView() {
        Log.i("INFO", "Display Car Wash Services Payment View...");

        // Get Passed Parameters
        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Determine Which Version of Payment Fragment to Display
        String paymentFragment = "";

        // One processor constant selects its own fragment and every other one gets the default
        // fragment; the check below then overrides the result for a third constant.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) {
            paymentFragment = "CarWashServicesPaymentRealex";
        } else {
            paymentFragment = "CarWashServicesPaymentStripe";
        }

        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) {
            paymentFragment = "CarWashServicesPaymentMoneris";
        }

        ((TabsActivity)getActivity()).displayFragment(paymentFragment, "", false, parametersMap);
    }

    /**
     * Switches to the confirmation state, the exact inverse of refreshView's visibility settings,
     * and shows a loading placeholder while Picasso fetches the matched location's image.
     */
    private void displayLocationDetails(String locationImageUrl) {
        Log.i("INFO", "Display Location Details...");
        locationNoticeText.setVisibility(View.VISIBLE);
        locationImage.setVisibility(View.VISIBLE);
        userConfirmationText.setVisibility(View.VISIBLE);
        yesButton.setVisibility(View.VISIBLE);
        noButton.setVisibility(View.VISIBLE);
        checkInButton.setVisibility(View.GONE);
        infoMessageText.setVisibility(View.GONE);

        // Set Up Location Image
        Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    /**
     * Checks run in order: runtime permission, then location services on, then high-accuracy mode.
     * Updates are requested only when all three pass; each failing check instead shows its own
     * dialog or the permission prompt.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");

        // Below API 23 permissions are granted at install time, so the default of true stands.
        boolean hasLocationPermission = true;

        // Check for Runtime Permission Access for Android Version 6 (API Level 23) and Higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check For Having ACCESS_FINE_LOCATION Permission for API Level 23 or Higher
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = false;
            }
        }

        boolean locationServicesAvailable = isLocationServicesAvailable();
        boolean highAccuracyModeEnabled = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + hasLocationPermission + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyModeEnabled + "]");

        if (hasLocationPermission) {
            if (locationServicesAvailable) {
                // Both providers are registered with zero minimum time and distance; whichever
                // delivers a fix first is handled, and the listener then unregisters from both.
                if (highAccuracyModeEnabled) {
                    // Listen for Network Signal
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

                    // Listen for GPS Signal
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // Show Requesting Location Message and Disable Check In Button
                    infoMessageText.setText("Requesting Location...");
                    // Stays disabled until refreshView runs after a declined or failed check,
                    // which also resets the info text.
                    checkInButton.setEnabled(false);
                } else {
                    displayLocationModeHighAccuracyAlert();
                }
            } else {
                displayLocationServicesAvailableAlert();
            }
        } else {
            // Request code 10000 is matched in onRequestPermissionsResult, where a grant runs this
            // method again.
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 10000);
        }
    }

    /**
     * Reports whether any location mode is on. On API 19 and above it reads LOCATION_MODE, and a
     * missing setting leaves the OFF default so the result is false; older versions count any
     * non-empty allowed-providers list.
     */
    @SuppressWarnings("deprecation")
    private boolean isLocationServicesAvailable() {
        boolean servicesAvailable = false;

        // Check If API Level 19 (Android Version 4.4) or Above ...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            // Get the Type of Location Mode on the Device
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                servicesAvailable = true;
            }
        } else {
            // Not API Level 19 (Android Version 4.4) or Above ... Can Treat Similar to High Accuracy Location Mode
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            if (!TextUtils.isEmpty(locationProviders)) {
                servicesAvailable = true;
            }
        }

        Log.i("INFO", "Location Services Available [" + servicesAvailable + "]");
        return servicesAvailable;
    }

    /**
     * Stricter than isLocationServicesAvailable: on API 19 and above only
     * LOCATION_MODE_HIGH_ACCURACY passes, so battery-saving or sensors-only modes return false.
     * Before API 19 there is no mode setting and any enabled provider counts.
     */
    @SuppressWarnings("deprecation")
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyModeEnabled = false;

        // Check If API Level 19 (Android Version 4.4) or Above ...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            // Get the Type of Location Mode on the Device
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                highAccuracyModeEnabled = true;
            }
        } else {
            // Not API Level 19 (Android Version 4.4) or Above ... No Alternate Location Mode
            String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProviders + "]");

            if (!TextUtils.isEmpty(locationProviders)) {
                highAccuracyModeEnabled = true;
            }
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyModeEnabled + "]");
        return highAccuracyModeEnabled;
    }

    /**
     * OK dismisses the dialog and opens the system location source settings; nothing checks again
     * on return, so the user has to press check in again.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Display Location Services Settings
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Same flow as the services alert, with a message that asks only for the high-accuracy mode.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Display Location Services Settings
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.show();
    }

    /**
     * Handles only request code 10000 from requestCurrentLocation; an empty grant array is treated
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {
            case 10000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");

                    // Request Location Once Again
                    requestCurrentLocation();
                } else {
                    Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                    // Permission Denied
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // On denial the dialog explains why location is needed and opens location
                    // settings; the check-in button was never disabled on this path, so the user
                    // can retry.
                    alertDialog.setTitle("Cannot Access Your Location");
                    alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Display Location Services Settings
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * Asks the server whether the selected program, extras and price still hold at the newly
     * stored location. The dialog is shown first so the listeners can fill it, and the response
     * may rewrite price, tax, extras, activation method and POS type in the argument map before
     * payment opens.
     */
    private void processCarWashMenuLocationChange() {
        Log.i("INFO", "Process Car Wash Menu Location Change");

        // Display Location Change Status Dialog
        displayLocationChangeStatusDialog();

        // Get Passed Parameters
        HashMap<String,String> parametersMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The arguments must hold this map under BUNDLE_PARAMETERS_MAP; these six values are
        // passed on to the request as read.
        String currentlySelectedProgramId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String currentlySelectedProgramPrice = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");
        String currentlySelectedProgramExtras = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS");
        String currentlySelectedSalesTaxAmount = parametersMap.get("com.jalvator.Washlink.KEY_SALES_TAX_AMOUNT");
        String currentlySelectedActivationMethod = parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");
        String currentlySelectedPosType = parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        // Get Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get Location Id
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // Stays empty when no extras were selected; otherwise each extra becomes id|price|tax and
        // the entries are joined with commas, e.g. A at 2.00 with tax 0.16 and B at 3.00 with tax
        // 0.24 give A|2.00|0.16,B|3.00|0.24.
        String carWashExtras = "";

        // Build Car Wash Extras String to Pass to Web Service
        if (currentlySelectedProgramExtras != null) {
            // Get Extras in Deserialized Form
            ArrayList<CarWashExtraItem> selectedCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(currentlySelectedProgramExtras);

            // Generate Car Wash Extras String
            ArrayList<String> carWashExtrasStringList = new ArrayList<String>();

            for (CarWashExtraItem carWashExtraItem : selectedCarWashExtras) {
                String carWashExtraPairString = carWashExtraItem.getExtraId() + "|" + carWashExtraItem.getPrice() + "|" + carWashExtraItem.getSalesTaxAmount();
                carWashExtrasStringList.add(carWashExtraPairString);
            }

            carWashExtras = TextUtils.join(",", carWashExtrasStringList);
        }

        // Build Post Parameters
        Map<String,String> postParams = new HashMap<String,String>();
        // The location id here is the one the location listener just committed after detecting the
        // change.
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("programid", currentlySelectedProgramId);
        postParams.put("price", currentlySelectedProgramPrice);
        postParams.put("extras", carWashExtras);
        postParams.put("salestaxamount", currentlySelectedSalesTaxAmount);
        postParams.put("method", currentlySelectedActivationMethod);
        postParams.put("postype", currentlySelectedPosType);

        // Define Success Listener
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Reads nine fields; a missing or mistyped one throws JSONException before the two
                // flags are assigned, and the catch shows a generic message and the Close button.
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + response.toString() + "]");
                try {
                    boolean error = response.getBoolean("error");
                    boolean canProceed = response.getBoolean("canProceed");
                    boolean priceAdjustment = response.getBoolean("priceAdjustment");
                    String responseProgramPrice = response.getString("programPrice");
                    String responseExtras = response.getString("extras");
                    String responseMessageText = response.getString("responseMessage");
                    String responseSalesTaxAmount = response.getString("programSalesTaxAmount");
                    String responseActivationMethod = response.getString("activationMethod");
                    String responsePosType = response.getString("posType");

                    // Stored for the Close handler, which acts on them only when the user taps
                    // Close.
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;

                    // Set Response Message
                    responseMessage.setText(responseMessageText);

                    // Hide Progress Spinner Progress Bar and Show Close Dialog Button
                    if (error) {
                        // On error the server's message stays on screen and Close ends the flow
                        // without navigating.
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    } else {
                        if (canProceed) {
                            // Update Activation Method
                            parametersMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", responseActivationMethod);

                            // Update POS Information
                            parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", responsePosType);

                            // With a price adjustment the user reads the message first and Close
                            // then opens payment; without one the dialog is dismissed and payment
                            // opens at once.
                            if (priceAdjustment) {
                                // Set New Price and Program Extras
                                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE", responseProgramPrice);
                                parametersMap.put("com.jalvator.Washlink.KEY_SALES_TAX_AMOUNT", responseSalesTaxAmount);

                                // Set New Program Extras
                                if (!responseExtras.isEmpty()) {
                                    // Recreate Car Wash Extras
                                    ArrayList<CarWashExtraItem> newCarWashExtras = new ArrayList<CarWashExtraItem>();

                                    // Returned extras use the same id|price|tax format as the
                                    // request, and a missing tax part defaults to 0.00; for
                                    // example, e1|5.00|0.40,e2|3.00 yields e1 at 5.00 with tax
                                    // 0.40 and e2 at 3.00 with tax 0.00.
                                    String[] extraPairs = responseExtras.split(",");

                                    for (String extraPair : extraPairs) {
                                        String[] elements = extraPair.split("\\|");
                                        String carWashExtraId = elements[0];
                                        String carWashExtraPrice = elements[1];
                                        String carWashExtraSalesTaxAmount = elements.length > 2 ? elements[2] : "0.00";

                                        // Get Extras in Deserialized Form
                                        String carWashExtras = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS");

                                        // Each returned id is looked up among the previously
                                        // selected extras; only matches are rebuilt, and ids that
                                        // were not selected before are dropped.
                                        if (carWashExtras != null) {
                                            // Get Extras in Deserialized Form
                                            ArrayList<CarWashExtraItem> previousCarWashExtras = AppManager.getInstance().deserializeCarWashExtras(carWashExtras);

                                            for (int i = 0; i < previousCarWashExtras.size(); i++) {
                                                CarWashExtraItem carWashExtraItem = previousCarWashExtras.get(i);

                                                if (carWashExtraItem.getExtraId().equals(carWashExtraId)) {
                                                    // Only price and sales tax change; name,
                                                    // description, colors, downgrade, tag ids and the
                                                    // tax flag are copied from the previous item.
                                                    CarWashExtraItem updatedCarWashExtraItem = new CarWashExtraItem(carWashExtraId, carWashExtraItem.getExtraName(), carWashExtraItem.getExtraDescription(), carWashExtraPrice, carWashExtraItem.getTextColor(), carWashExtraItem.getGradientTopColor(), carWashExtraItem.getGradientBottomColor(), carWashExtraItem.getDowngrade(), carWashExtraItem.getTagIds(), carWashExtraItem.getApplySalesTax(), carWashExtraSalesTaxAmount);
                                                    newCarWashExtras.add(updatedCarWashExtraItem);
                                                }
                                            }
                                        }
                                    }

                                    // If no returned id matched, the old extras string stays in
                                    // the map unchanged; otherwise it is replaced by the rebuilt
                                    // list.
                                    if (!newCarWashExtras.isEmpty()) {
                                        String serializedCarWashExtras = AppManager.getInstance().serializeCarWashExtras(newCarWashExtras);
                                        parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS", serializedCarWashExtras);
                                    }
                                }

                                progressBar.setVisibility(View.GONE);
                                closeDialogButton.setVisibility(View.VISIBLE);
                            } else {
                                // Close Location Change Status Dialog and Display Car Wash Services Payment Screen
                                locationChangeStatusDialog.dismiss();
                                displayCarWashServicesPaymentView();
                            }
                        } else {
                            // When canProceed is false the message is shown, and Close then
                            // returns to the CarWashServices fragment.
                            progressBar.setVisibility(View.GONE);
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // A parse failure leaves menuCheckError and menuCheckCanProceed at their
                    // earlier values, false unless a previous response set them, in which case
                    // Close leads back to the CarWashServices fragment.
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change)... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Define Error Listener
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure shows the same generic message and Close button as a
                // parse failure, with the two flags left untouched.
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Invoke Request
        String url = "https://ws.carwashservice.example/ws/mobile/processcarwashmenulocationchange.php";

        // Volley posts the parameters as a JSON body because a body object is given. Caching is
        // off so each check reaches the server, and the request goes on the shared AppManager
        // queue, whose listeners then update the dialog.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParams), successListener, errorListener);
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParams.toString() + "]");
    }
}
