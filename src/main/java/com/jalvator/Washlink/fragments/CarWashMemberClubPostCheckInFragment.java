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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built on the platform android.app.Fragment, and it casts its host to TabsActivity for navigation
 * and to BaseActivity for the refresh calls after a location change, so it only works inside a
 * host activity that is both.
 */
public class CarWashMemberClubPostCheckInFragment extends Fragment {

    /**
     * Set in onAttachToContext and cleared in onDetach; every AlertDialog here is built from it,
     * so a callback that arrives after detach sees null here.
     */
    Context context;

    /**
     * Assigned only in the check-in branch of onViewCreated, so it stays null when a saved QR code
     * flow is resumed; onDestroyView checks for that.
     */
    LocationManager locationManager;

    /**
     * Single-shot listener: it handles the first fix it receives and then unregisters itself from
     * every provider it was registered with.
     */
    LocationListener locationListener;

    /**
     * Name and image URL of the location the listener matched, written from inside the anonymous
     * listener through the qualified this.
     */
    String locationName;
    String locationImageUrl;

    FrameLayout frameLayout;

    /**
     * These view references are looked up only in the check-in branch, so refreshView and the
     * listener, which both use them, must only run after that branch has set them.
     */
    TextView locationNoticeText;
    ImageView locationImage;
    TextView userConfirmationText;
    Button checkInButton;
    Button yesButton;
    Button noButton;
    TextView infoMessageText;

    /**
     * These dialog fields are filled by displayLocationChangeStatusDialog and read by the web
     * service callbacks, so the dialog has to be created before the request is queued.
     */
    Button closeDialogButton;
    AlertDialog locationChangeStatusDialog;
    TextView responseMessage;
    ProgressBar progressBar;

    /**
     * Becomes true when the listener stores a location id different from the saved one; nothing
     * resets it, so once true it stays true for this fragment instance and every later Yes goes
     * through the server check.
     */
    boolean locationChanged = false;
    /**
     * Both flags copy the server response and are read by the status dialog's close button: an
     * error only dismisses, no error with canProceed goes on to the next view, and no error
     * without canProceed returns to the services screen.
     */
    boolean menuCheckError = false;
    boolean menuCheckCanProceed = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Single place that stores the host context, so both attach paths leave the same value in the
     * field.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_post_check_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onViewCreated...");

        // Same preference file the listener and processCarWashMenuLocationChangeExtras use for the
        // stored location id.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // A non-empty order reference id marks an interrupted automatic discount club flow; a
        // missing key yields the empty default and falls through to the timer check.
        String discountClubOrderReferenceId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        if(!discountClubOrderReferenceId.isEmpty()) {
            // Resume the Discount Club QR Code Automatic Process with the saved parameters
            String selectedProgramId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
            String selectedProgramName = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
            String selectedPlanId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
            String vehicleId = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
            String posType = sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");

            // Rebuilds the parameter map under the selection keys the QR code screens read; the
            // discount club flag is always "Y" here because this branch only runs when an order
            // reference exists.
            HashMap<String, Object> parametersMap = new HashMap<>();
            parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
            parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
            parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID", selectedPlanId);
            parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_ID", vehicleId);
            parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", "Y");
            parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId);
            parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", posType);

            // The cast assumes the host is TabsActivity; any other host throws ClassCastException
            // here.
            TabsActivity tabsActivity = (TabsActivity)getActivity();
            tabsActivity.displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
        }
        else {
            // A non-empty saved timer program id marks an interrupted member QR code timer flow.
            String selectedProgramId = sharedPreferences.getString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
            if(!selectedProgramId.isEmpty()) {
                // Resume the Member QR Code Timer Process with the saved parameters
                String selectedProgramName = sharedPreferences.getString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
                String selectedPlanId = sharedPreferences.getString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
                String vehicleId = sharedPreferences.getString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
                // Reuses the local with the timer's own order reference key, which may be empty
                // for a timer started without the discount club.
                discountClubOrderReferenceId = sharedPreferences.getString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
                String transactionId = sharedPreferences.getString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                // Saved flag that picks between the count-up screen and the regular timer screen;
                // it defaults to false, so a missing key resumes the regular timer.
                boolean isTimerInfinitelyCountingUp = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);

                HashMap<String, Object> parametersMap = new HashMap<>();
                // Derives the flag from the saved reference: for example a saved reference of ""
                // gives "N", any non-empty value keeps "Y".
                String discountClubFlag = "Y";
                if(discountClubOrderReferenceId.isEmpty()) {
                    discountClubFlag = "N";
                }
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", selectedProgramId);
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", selectedProgramName);
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID", selectedPlanId);
                parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_ID", vehicleId);
                parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClubFlag);
                parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId);
                // Only the timer path carries a transaction id forward, read from the timer's
                // saved state.
                parametersMap.put("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", transactionId);

                TabsActivity tabsActivity = (TabsActivity)getActivity();
                // The count-up screen is used once the saved timer has switched to counting up;
                // otherwise the countdown timer screen resumes.
                if(isTimerInfinitelyCountingUp) {
                    tabsActivity.displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);
                }
                else {
                    tabsActivity.displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
            }
            else {
                // Set up the Check In view
                String carWashLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

                // The logo URL comes from the carwashmembership object in appContent, which must
                // exist; the trim check skips loading when the URL is blank or whitespace only.
                ImageView headerImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
                if (!carWashLogoUrl.trim().isEmpty()) {
                    Picasso.with(context).load(carWashLogoUrl).into(headerImage);
                }

                // All seven views are kept in fields because the listener, the buttons and
                // refreshView switch their visibility between the check-in and confirmation
                // states.
                locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_location_notice);
                locationImage = (ImageView) view.findViewById(R.id.img_car_wash_member_club_location);
                userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_user_confirmation);
                checkInButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in);
                yesButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_yes);
                noButton = (Button) view.findViewById(R.id.button_car_wash_member_club_check_in_no);
                infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_member_club_check_in_info_message);

                // Obtained from the app-wide AppManager rather than the fragment's context, so it
                // does not depend on the fragment being attached.
                locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);

                // Registered for both the network and GPS providers in requestCurrentLocation, so
                // whichever provider delivers first triggers the whole check, and the
                // removeUpdates call at the end stops both.
                locationListener = new LocationListener() {
                    public void onLocationChanged(Location currentLocation) {
                        Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + currentLocation.getLatitude() + "], Current Longitude [" + currentLocation.getLongitude() + "]");

                        // Convenience method to help identify issues where GPS is not detecting user location accurately enough and they are not even close to a location
                        float finalClosestDistanceToLocation = Float.MAX_VALUE;
                        // First pass is diagnostic only: it tracks the smallest distance and
                        // whether any location is within range, and stops at the first location in
                        // range, so the minimum is only complete when nothing matches; with no
                        // usable locations it stays Float.MAX_VALUE.
                        boolean areWeCloseToLocation = false;
                        // The locations array is fetched again on every iteration and must exist
                        // in appContent, otherwise optJSONArray returns null and length() throws.
                        for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                            JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                            String latitude = locationObject.optString("latitude");
                            String longitude = locationObject.optString("longitude");
                            String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");

                            // optString returns an empty string for a missing value, so locations
                            // without a latitude, longitude or detection radius are skipped.
                            if (!latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
                                Location checkLocation = new Location("");
                                // Coordinates and radius are stored as strings, so each must parse
                                // as a number for Double.valueOf and Float.valueOf to succeed.
                                checkLocation.setLatitude(Double.valueOf(latitude));
                                checkLocation.setLongitude(Double.valueOf(longitude));
                                // distanceTo gives the distance in meters, which is the unit of
                                // detectionRadiusMeters.
                                float distance = currentLocation.distanceTo(checkLocation);
                                if(distance < finalClosestDistanceToLocation) {
                                    finalClosestDistanceToLocation = distance;
                                }
                                // Inclusive check: a location 100 meters away with a detection
                                // radius of "100" counts as close.
                                if(distance <= Float.valueOf(detectionRadiusMeters)) {
                                    areWeCloseToLocation = true;
                                    break;
                                }
                            }
                        }

                        // The debug report uses the raw device coordinates, because the configured
                        // override below is applied only after this point.
                        if(!areWeCloseToLocation) {
                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                            String storedLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
                            String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

                            // Builds one message with HTML line breaks holding the app id, stored
                            // location id, email, raw coordinates and closest distance.
                            String errorMessage = "Member Check In Failed:<br /><br />App ID [" + AppManager.getInstance().getAppId() + "]<br /><br />Location ID [" + storedLocationId + "]<br /><br />Email [" + userEmailAddress + "]<br /><br />Current Latitude [" + currentLocation.getLatitude() + "]<br /><br />Current Longitude [" + currentLocation.getLongitude() + "]<br /><br />Closest Distance to Car Wash Location [" + finalClosestDistanceToLocation + " Meters]";
                            // Sent on every fix that misses all radii, including fixes that the
                            // override below then turns into a match.
                            AppManager.getInstance().sendDebugMessage(errorMessage);
                        }

                        // When both override strings are set in styles, they replace the device
                        // coordinates in place before the real matching pass, which makes every
                        // check-in resolve against a fixed point.
                        String latitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("latitudeOverrideMember");
                        String longitudeOverrideMember = AppManager.getInstance().appContent.optJSONObject("styles").optString("longitudeOverrideMember");
                        if (!latitudeOverrideMember.isEmpty() && !longitudeOverrideMember.isEmpty()) {
                            Log.i("INFO", "Latitude Override Member [" + latitudeOverrideMember + "], Longitude Override Member [" + longitudeOverrideMember + "]");
                            currentLocation.setLatitude(Double.valueOf(latitudeOverrideMember));
                            currentLocation.setLongitude(Double.valueOf(longitudeOverrideMember));
                        }

                        // A null id after the loop means no location was within range; comingSoon
                        // keeps "N" unless a match supplies its own value.
                        String clientLocationId = null;
                        String comingSoon = "N";
                        // Second pass takes the first location in list order whose radius contains
                        // the fix, not the nearest one: with A listed first at 80 meters (radius
                        // 100) and B at 10 meters (radius 100), A is chosen.
                        for (int i = 0; i < AppManager.getInstance().appContent.optJSONArray("locations").length(); i++) {
                            JSONObject locationObject = AppManager.getInstance().appContent.optJSONArray("locations").optJSONObject(i);
                            String latitude = locationObject.optString("latitude");
                            String longitude = locationObject.optString("longitude");
                            String locationImageUrl = locationObject.optString("locationImageUrl");
                            String locationId = locationObject.optString("locationId");
                            String locationName = locationObject.optString("locationName");
                            String locationComingSoon = locationObject.optString("comingSoon");
                            String detectionRadiusMeters = locationObject.optString("detectionRadiusMeters");

                            if (!latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
                                Location checkLocation = new Location("");
                                checkLocation.setLatitude(Double.valueOf(latitude));
                                checkLocation.setLongitude(Double.valueOf(longitude));
                                float distance = currentLocation.distanceTo(checkLocation);

                                Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distance + "] Meters, Detection Radius Meters [" + detectionRadiusMeters + "]");

                                if (distance <= Float.valueOf(detectionRadiusMeters)) {
                                    // The qualified this is needed because the loop's local
                                    // variables shadow these two fields.
                                    CarWashMemberClubPostCheckInFragment.this.locationName = locationName;
                                    CarWashMemberClubPostCheckInFragment.this.locationImageUrl = locationImageUrl;
                                    clientLocationId = locationId;
                                    comingSoon = locationComingSoon;

                                    Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");

                                    // Switches to the confirmation state: the location notice,
                                    // image, question and Yes/No buttons show, while Check In and
                                    // the info message hide until refreshView reverses it.
                                    locationNoticeText.setVisibility(View.VISIBLE);
                                    locationImage.setVisibility(View.VISIBLE);
                                    userConfirmationText.setVisibility(View.VISIBLE);
                                    yesButton.setVisibility(View.VISIBLE);
                                    noButton.setVisibility(View.VISIBLE);
                                    checkInButton.setVisibility(View.GONE);
                                    infoMessageText.setVisibility(View.GONE);

                                    // Shows the loading placeholder until the location image
                                    // arrives.
                                    Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);

                                    break;
                                }
                            }
                        }

                        if(clientLocationId != null) {
                            // Only the exact string "Y" marks a location as not yet available; any
                            // other value, including an empty one, continues as a normal location.
                            if(comingSoon.equals("Y")) {
                                // A coming-soon match shows this alert and returns to the check-in
                                // state without storing the location id.
                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle("Sorry!");
                                String messageText = "This location is not yet available in the app but it will be soon. Please stay tuned!";
                                alertDialog.setMessage(messageText);
                                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.show();
                                // Resets the screen behind the alert, hiding the confirmation
                                // controls that the match had just shown.
                                refreshView();
                            }
                            else {
                                SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                                // Compares against the stored id; when they are equal nothing is
                                // stored or refreshed and locationChanged keeps its current value.
                                String storedClientLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
                                if (!storedClientLocationId.equals(clientLocationId)) {
                                    // Read by the Yes button to decide whether the server must
                                    // check the selected program against the new location's menu.
                                    locationChanged = true;
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("com.jalvator.Washlink.KEY_LOCATION_ID", clientLocationId);
                                    // commit writes synchronously, so the new id is in preferences
                                    // before the payment customer, tag and host refresh calls that
                                    // follow run.
                                    editor.commit();

                                    // Use new Location ID to create Stripe customer
                                    if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                                        AppManager.getInstance().createStripeCustomerId();
                                    }

                                    try {
                                        // Tag the push notification user with the new Location ID
                                        JSONObject locationTag = new JSONObject();
                                        locationTag.put("locationId", clientLocationId);
                                        OneSignal.sendTags(locationTag);
                                    }
                                    catch (JSONException e) {
                                        // A failure to build the tag object is only logged; the
                                        // host activity refresh calls below still run.
                                        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                                    }

                                    ((BaseActivity) getActivity()).saveLocationId(clientLocationId);

                                    // After new Location ID is saved, get app content using updated Location ID
                                    ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                                    // Refresh the Menu items for the new Location ID
                                    ((BaseActivity) getActivity()).getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");

                                    // Refresh the push notification history to retrieve notifications for the new Location ID
                                    ((BaseActivity) getActivity()).getPushNotificationHistory();
                                }
                            }
                        }
                        else {
                            // After onDetach the context field is null, so this alert falls back
                            // to the activity, which can itself be null once the fragment is gone.
                            Context useContext = context;
                            if (useContext == null) {
                                useContext = getActivity();
                            }
                            // No location was within range, so the user is told to retry at the
                            // wash and the screen returns to the check-in state.
                            AlertDialog alertDialog = new AlertDialog.Builder(useContext).create();
                            alertDialog.setTitle("Sorry!");
                            String messageText = "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.";
                            alertDialog.setMessage(messageText);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            refreshView();
                        }

                        // Unregisters the listener from both providers, so only the first
                        // delivered fix is processed; another tap on Check In registers it again.
                        locationManager.removeUpdates(locationListener);
                    }
                    // Empty bodies satisfy the older LocationListener interface, where these
                    // callbacks have no default implementation.
                    public void onProviderDisabled(String provider) {}
                    public void onProviderEnabled(String provider) {}
                    public void onStatusChanged(String provider, int status, Bundle bundle) {}
                };

                // Check In starts the permission and settings checks; the location fix itself
                // arrives later through the listener.
                checkInButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CHECK IN...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        requestCurrentLocation();
                    }
                });

                // Yes only appears after a match; if that match stored a new location id, the
                // selection is first checked by the server, otherwise the flow moves on directly.
                yesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed YES...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        if(locationChanged) {
                            processCarWashMenuLocationChangeExtras();
                        }
                        else {
                            displayNextView();
                        }
                    }
                });

                // No rejects the matched location and shows the same alert as a failed match, but
                // a location id already stored by the listener stays stored.
                noButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed NO...");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // Builds the alert from the context field, so it relies on the fragment
                        // still being attached.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Sorry!");
                        String messageText = "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.";
                        alertDialog.setMessage(messageText);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                        refreshView();
                    }
                });

                // Puts the screen into its initial check-in state with the styled colors and
                // texts.
                refreshView();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops location updates so a late fix cannot touch views that are being destroyed; both
        // fields are null on the resume paths, which never create them.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubPostCheckInFragment onDetach...");
        super.onDetach();
        // Cleared after detach so dialogs are not built against a host that is gone; callbacks
        // running later see null.
        context = null;
    }

    /**
     * Returns the screen to the check-in state and reapplies styling from the styles object in
     * appContent, which must exist; it also re-enables Check In after a request disabled it.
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

        // Falls back to "Check In" when styles leaves the title empty or absent.
        String carWashMembershipCheckInTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInButtonTitle");
        if(carWashMembershipCheckInTitle.isEmpty()) {
            carWashMembershipCheckInTitle = "Check In";
        }

        // Undoes the disable applied by requestCurrentLocation while a fix is pending.
        checkInButton.setEnabled(true);
        checkInButton.setText(carWashMembershipCheckInTitle);

        String carWashMembershipCheckInMessage = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessage");
        if(carWashMembershipCheckInMessage.isEmpty()) {
            // Fallback message broken over three lines when styles gives none.
            carWashMembershipCheckInMessage = "Tap below when\nyou are ready\nto start your wash!";
        }
        infoMessageText.setText(carWashMembershipCheckInMessage);

        String textColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // Colors are only applied when the value contains "rgb", the format getColorWithRGB
        // parses; for example "rgb(20,20,20)" is used while "#141414" is ignored and the layout
        // color stays.
        if (!textColor.isEmpty() && textColor.indexOf("rgb") >= 0) {
            int colorToUse = AppManager.getInstance().getColorWithRGB(textColor);
            locationNoticeText.setTextColor(colorToUse);
            userConfirmationText.setTextColor(colorToUse);
        }

        String checkInMessageBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubCheckInMessageBackgroundColor");
        if(!checkInMessageBackgroundColor.isEmpty() && checkInMessageBackgroundColor.indexOf("rgb") >= 0) {
            int colorToUse = AppManager.getInstance().getColorWithRGB(checkInMessageBackgroundColor);
            GradientDrawable drawable = new GradientDrawable();
            // Rounded 8 dp rectangle behind the info message, converted to pixels for the device
            // density.
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(colorToUse);
            infoMessageText.setBackground(drawable);
        }

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
        String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
        String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");

        // Button backgrounds follow a precedence: the gradient pair, then the action button color,
        // then the general membership button color, and otherwise the layout's own background.
        boolean buttonGradientColorsDefined = true;
        // Both gradient ends must be usable; the "null" comparison catches the literal text
        // optString produces for a JSON null, and a value without "rgb" disables the gradient.
        if(buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0 || buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
            buttonGradientColorsDefined = false;
        }

        if(buttonGradientColorsDefined) {
            // Use a gradient background color as the best background color to use for buttons
            int colors[] = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
            // TOP_BOTTOM puts the first color at the top edge and the second at the bottom.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            // The same drawable instance is set on both buttons, so they always share one
            // background.
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
        else if(!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
            int colorToUse = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(colorToUse);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
        else if(!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
            int colorToUse = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(colorToUse);
            checkInButton.setBackground(drawable);
            yesButton.setBackground(drawable);
        }
    }

    /**
     * Runs the checks in order: fine location permission, then location services on, then high
     * accuracy mode, and only when all pass registers the listener on both providers.
     */
    private void requestCurrentLocation() {
        Log.i("INFO", "Request Current Location...");
        boolean fineLocationPermissionGranted = true;
        // Before Android M the permission is granted at install time, so only newer versions need
        // the runtime check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                fineLocationPermissionGranted = false;
            }
        }
        // Both settings checks run even without permission so the log line below records the full
        // state.
        boolean locationAvailable = isLocationServicesAvailable();
        boolean highAccuracyMode = isHighAccuracyLocationModeEnabled();

        Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + fineLocationPermissionGranted + "], Location Services Available [" + locationAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyMode + "]");

        // Make sure ACCESS_FINE_LOCATION (Precise Location) permission is granted first
        if(fineLocationPermissionGranted) {
            // Check to make sure device location services is available
            if(locationAvailable) {
                if(highAccuracyMode) {
                    // A minimum time and distance of 0 asks for updates as often as possible; the
                    // listener removes itself after the first one.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

                    // The message and disabled button stay until refreshView runs after a failed
                    // match, a coming-soon location or a No.
                    infoMessageText.setText("Requesting Location...");
                    checkInButton.setEnabled(false);
                }
                else {
                    // Don't make the request because High Accuracy Location Mode is not enabled
                    displayLocationModeHighAccuracyAlert();
                }
            }
            else {
                displayLocationServicesAvailableAlert();
            }
        }
        else {
            // Request code 10000 must match the check in onRequestPermissionsResult, which calls
            // this method again when the permission is granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
        }
    }

    /**
     * On KitKat and later reads LOCATION_MODE, where any mode other than off counts; before KitKat
     * any non-empty allowed-providers list counts.
     */
    private boolean isLocationServicesAvailable() {
        boolean locationServicesAvailable = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Starts as off so a missing setting, which throws SettingNotFoundException, reports
            // services as unavailable.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException ex) {
                Log.e("ERROR", "Error Getting Location Mode [" + ex.getMessage() + "]");
            }

            if(locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                locationServicesAvailable = true;
            }
        }
        else {
            String locationProvidersAllowed = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProvidersAllowed + "]");
            if(!TextUtils.isEmpty(locationProvidersAllowed)) {
                locationServicesAvailable = true;
            }
        }

        Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
        return locationServicesAvailable;
    }

    /**
     * On KitKat and later only LOCATION_MODE_HIGH_ACCURACY returns true, so battery saving or
     * device-only modes fail; before KitKat any allowed provider is accepted.
     */
    private boolean isHighAccuracyLocationModeEnabled() {
        boolean highAccuracyEnabled = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
            } catch (Settings.SettingNotFoundException ex) {
                Log.e("ERROR", "Error Getting Location Mode [" + ex.getMessage() + "]");
            }

            if(locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                highAccuracyEnabled = true;
            }
        }
        else {
            String locationProvidersAllowed = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Log.i("INFO", "Location Providers Found [" + locationProvidersAllowed + "]");
            if(!TextUtils.isEmpty(locationProvidersAllowed)) {
                highAccuracyEnabled = true;
            }
        }

        Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyEnabled + "]");
        return highAccuracyEnabled;
    }

    /**
     * Shown when location services are off; OK opens the system location settings screen.
     */
    private void displayLocationServicesAvailableAlert() {
        Log.i("INFO", "Display Location Services Available Alert...");

        // Built from the context field, so it relies on the fragment being attached when Check In
        // is tapped.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Turn on Location Services");
        String messageText = "In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.";
        alertDialog.setMessage(messageText);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    /**
     * Shown when services are on but the mode is not high accuracy; OK also opens location
     * settings.
     */
    private void displayLocationModeHighAccuracyAlert() {
        Log.i("INFO", "Display Location Mode High Accuracy Alert...");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Set Location Mode to High Accuracy");
        String messageText = "In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.";
        alertDialog.setMessage(messageText);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the status dialog for the server check and keeps its views in fields for the Volley
     * callbacks; it starts with the spinner showing and the close button hidden until a result
     * arrives.
     */
    private void displayLocationChangeStatusDialog() {
        Log.i("INFO", "Display Location Change Status Dialog");

        // getView() must be non-null here, which holds while the Yes button that leads here is on
        // screen.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        locationChangeStatusDialog = new AlertDialog.Builder(context).create();
        // Inflated with a null parent because the dialog provides the root for its custom view.
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_location_change_status, null);
        locationChangeStatusDialog.setView(dialogLayout);
        // Neither back nor an outside touch dismisses it, so the user waits for the response and
        // leaves through the close button, which performs the routing.
        locationChangeStatusDialog.setCancelable(false);
        locationChangeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) dialogLayout.findViewById(R.id.location_change_status_description);
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progress_spinner_location_change_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) dialogLayout.findViewById(R.id.button_location_change_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                locationChangeStatusDialog.dismiss();
                // With an error the dialog only closes and the user stays on the confirmation
                // screen; otherwise canProceed picks the next view or a return to the services
                // screen.
                if(!menuCheckError) {
                    if(menuCheckCanProceed) {
                        displayNextView();
                    }
                    else {
                        TabsActivity tabsActivity = (TabsActivity) getActivity();
                        tabsActivity.displayFragment("CarWashServices", "", false, null);
                    }
                }
            }
        });

        locationChangeStatusDialog.show();
    }

    /**
     * Routes to the screen that finishes the wash using the parameters map from the arguments; the
     * entries written here go into the same map object the next fragment receives.
     */
    private void displayNextView() {
        Log.i("INFO", "Display Next View");
        // The arguments must contain BUNDLE_PARAMETERS_MAP, otherwise getArguments or the map
        // lookups below fail.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        boolean showExtras = false;

        // If selected plan has extras, display the option for the user to select a desired extra
        String selectedProgramExtras = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS");
        // A null value means the selection carries no extras at all; a value that deserializes to
        // an empty list is treated the same way.
        if(selectedProgramExtras != null) {
            ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
            if (!carWashExtras.isEmpty()) {
                showExtras = true;
            }
        }

        if(showExtras) {
            // Display List of Extras
            TabsActivity tabsActivity = (TabsActivity)getActivity();
            tabsActivity.displayFragment("CarWashMemberClubExtrasStripe", "", false, parametersMap);
        }
        else {
            // Save Member Car Wash Extras Order Reference ID for Transaction
            parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

            // The activation method must be present, since equals is called on it; the web service
            // step may already have replaced it with the server's value.
            String activationMethod = (String)parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");

            // Exact lowercase comparisons; any value not listed here, including an empty string,
            // falls through to the wash code screen.
            if(activationMethod.equals("qrcodeautomatic")) { // QR code automatic
                // Display the generated Car Wash Member QR Code
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
            }
            else if(activationMethod.equals("qrcodetimer")) { // QR code timer
                // Display the generated Car Wash Member QR Code and start timer
                TabsActivity tabsActivity = (TabsActivity)getActivity();
                tabsActivity.displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
            }
            else if(activationMethod.equals("attendant")) { // Attendant
                // Display the Scan QR Code screen used by the car wash attendant
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashScanQrCode", "", false, parametersMap);
            }
            else {
                // Display the Wash Code screen
                TabsActivity tabsActivity = (TabsActivity) getActivity();
                tabsActivity.displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");
        if (requestCode == 10000) {
            // An empty grantResults array, which occurs when the request is interrupted, is
            // handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
                requestCurrentLocation();
            }
            else {
                Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");

                // Built from the context field, so it relies on the fragment being attached when
                // the permission result arrives.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Cannot Access Your Location");
                String messageText = "We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.";
                alertDialog.setMessage(messageText);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Go to location settings in device settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Asks the server whether the selected program, extras and activation method are valid at the
     * newly stored location, and updates the parameters map from its answer before the flow
     * continues.
     */
    private void processCarWashMenuLocationChangeExtras() {
        Log.i("INFO", "Process Car Wash Menu Location Change Extras");

        // Must run first, because the response callbacks write into the dialog views it creates.
        displayLocationChangeStatusDialog();

        // The map is captured by the success callback and changed there, so displayNextView later
        // reads the updated values.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programIdToUse = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String programExtras = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS");
        String activationMethod = (String)parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");
        String posType = (String)parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // The location id the listener has just stored, so the request describes the newly
        // detected location.
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // Stays empty when the selection has no extras, which the server receives as an empty
        // extras field.
        String selectedProgramExtras = "";
        if(programExtras != null) {
            ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(programExtras);
            ArrayList<String> selectedExtrasArray = new ArrayList<>();
            for (CarWashExtraItem carWashExtraItem : carWashExtras) {
                // Encodes each extra as id, price and sales tax separated by pipes, joined with
                // commas: two extras give "12|3.00|0.24,15|5.00|0.40".
                selectedExtrasArray.add(carWashExtraItem.getExtraId() + "|" + carWashExtraItem.getPrice() + "|" + carWashExtraItem.getSalesTaxAmount());
            }
            selectedProgramExtras = TextUtils.join(",", selectedExtrasArray);
        }

        String processingWebServiceUrl = "https://api.carwash-app.example/ws/mobile/processcarwashmenulocationchangeextras.php";
        Map<String, String> postParams = new HashMap<String, String>();
        // The server receives the app id, location, program, encoded extras, activation method and
        // POS type as one JSON body.
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("programid", programIdToUse);
        postParams.put("extras", selectedProgramExtras);
        postParams.put("method", activationMethod);
        postParams.put("postype", posType);

        // Volley delivers this on the main thread, so it can update the dialog views directly.
        Response.Listener<JSONObject> jsonSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Process Car Wash Menu Location Change) = [" + jsonObject.toString() + "]");
                try {
                    // All seven keys are read with throwing getters, so a response missing any of
                    // them goes to the catch block below.
                    boolean error = jsonObject.getBoolean("error");
                    boolean canProceed = jsonObject.getBoolean("canProceed");
                    boolean priceAdjustment = jsonObject.getBoolean("priceAdjustment");
                    String serverExtras = jsonObject.getString("extras");
                    String statusMessage = jsonObject.getString("responseMessage");
                    String activationMethod = jsonObject.getString("activationMethod");
                    String posType = jsonObject.getString("posType");

                    // Saved before branching so the close button can route from them after the
                    // user reads the message.
                    menuCheckError = error;
                    menuCheckCanProceed = canProceed;
                    responseMessage.setText(statusMessage);

                    if(error) {
                        // Show error message and close button
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        if(canProceed) {
                            // The server's activation method and POS type replace the local ones
                            // in the shared map, so displayNextView routes by the server's answer.
                            parametersMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", activationMethod);
                            parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", posType);

                            if(priceAdjustment) {
                                // With a price adjustment but an empty extras string the selection
                                // is left as it was.
                                if(!serverExtras.isEmpty()) {
                                    // Rebuild the selected extras with the adjusted prices for matching extras
                                    ArrayList<CarWashExtraItem> newExtrasArray = new ArrayList<>();
                                    // The server string uses the same comma and pipe format as the
                                    // request, and the tax part is optional: "12|3.50" gives id
                                    // 12, price 3.50 and tax "0.00".
                                    String[] extraIdPriceArray = serverExtras.split(",");
                                    for (String extraIdPrice : extraIdPriceArray) {
                                        String[] extraIdPriceToUse = extraIdPrice.split("\\|");
                                        String extraId = extraIdPriceToUse[0];
                                        String price = extraIdPriceToUse[1];
                                        String salesTaxAmount = extraIdPriceToUse.length > 2 ? extraIdPriceToUse[2] : "0.00";

                                        // Each server entry is matched against the extras already
                                        // in the map; only extras named by the server survive, for
                                        // example a map holding 12 and 15 with a server reply of
                                        // "12|3.50|0.28" ends up holding just 12 at 3.50.
                                        String programExtrasToUse = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS");
                                        if(programExtrasToUse != null) {
                                            ArrayList<CarWashExtraItem> carWashExtras = AppManager.getInstance().deserializeCarWashExtras(programExtrasToUse);
                                            for (int i = 0; i < carWashExtras.size(); i++) {
                                                CarWashExtraItem carWashExtraItem = carWashExtras.get(i);
                                                if(carWashExtraItem.getExtraId().equals(extraId)) {
                                                    // Copies every field of the matched extra except the
                                                    // price and sales tax, which come from the server.
                                                    CarWashExtraItem newCarWashExtraItem = new CarWashExtraItem(extraId, carWashExtraItem.getExtraName(), carWashExtraItem.getExtraDescription(), price, carWashExtraItem.getTextColor(), carWashExtraItem.getGradientTopColor(), carWashExtraItem.getGradientBottomColor(), carWashExtraItem.getDowngrade(), carWashExtraItem.getTagIds(), carWashExtraItem.getApplySalesTax(), salesTaxAmount);
                                                    newExtrasArray.add(newCarWashExtraItem);
                                                }
                                            }
                                        }
                                    }
                                    // If no server entry matched a selected extra, the original
                                    // extras stay in the map unchanged.
                                    if(!newExtrasArray.isEmpty()) {
                                        String newSelectedExtras = AppManager.getInstance().serializeCarWashExtras(newExtrasArray);
                                        parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS", newSelectedExtras);
                                    }
                                }

                                // Show success message and close button
                                progressBar.setVisibility(View.GONE);
                                // With adjusted prices the user must read the message and press
                                // close, which goes on to displayNextView because canProceed is
                                // true and error is false.
                                closeDialogButton.setVisibility(View.VISIBLE);
                            }
                            else {
                                // Without a price adjustment the dialog closes at once and the
                                // flow continues with the server's activation method.
                                locationChangeStatusDialog.dismiss();

                                displayNextView();
                            }
                        }
                        else {
                            // Show error message and close button
                            progressBar.setVisibility(View.GONE);
                            // canProceed false without an error: after close the user is sent back
                            // to the services screen.
                            closeDialogButton.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    // When parsing fails before the flags are copied, they keep their earlier
                    // values, which start as false, so close then returns to the services screen.
                    Log.i("INFO", "Error Parsing JSON (Process Car Wash Menu Location Change Extras)... Message [" + e.getMessage() + "]");
                    String responseMessageToUse = "An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.";
                    responseMessage.setText(responseMessageToUse);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener jsonErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and HTTP errors show the same message and leave both flags
                // unchanged, so the close button routes by their earlier values.
                Log.i("INFO", "Error in Web Service Response (Process Car Wash Menu Location Change Extras)... Error Message [" + error.getMessage() + "]");
                String responseMessageToUse = "An unexpected error occurred when attempting to check for menu differences at your current location. Please try again or contact support if the error continues.";
                responseMessage.setText(responseMessageToUse);
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Passing a non-null JSON body makes this Volley request a POST with the parameters as a
        // JSON object.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(processingWebServiceUrl, new JSONObject(postParams), jsonSuccessListener, jsonErrorListener);
        // Caching is off so every check reaches the server with the current selection.
        jsonRequest.setShouldCache(false);
        // The timeout is the Volley default and the retry count is -1, so the request is never retried.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the app-wide request queue; the dialog stays up with its spinner until one of
        // the two listeners runs.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + processingWebServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }
}
