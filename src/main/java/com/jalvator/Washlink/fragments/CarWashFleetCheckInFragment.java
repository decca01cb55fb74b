/*
 * Runs the location check-in for a fleet wash: the check-in button checks fine-location permission
 * and a high-accuracy location mode, then listens once on both the network and GPS providers. The
 * first fix goes to handleLocation, which walks the app content's "locations" array and, on a
 * match, swaps the screen into a confirmation panel and stores the matched name in locationName
 * for the Yes button. refreshView and handleLocation switch the same seven views between the
 * initial state and the confirmation state. When the matched location id differs from the saved
 * one, it is persisted and the hosting activity is asked to reload content, menu items and push
 * history.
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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check-in screen for a car wash fleet member, after CarWashMembershipCheckInFragment. One location
 * fix is matched against the content "locations"; after the user confirms with Yes, the fleet
 * services of that location are shown.
 */
public class CarWashFleetCheckInFragment extends Fragment {

  /**
   * Held from attach until onDetach sets it to null; Picasso and both alert builders use it.
   */
  Context context;
  TextView locationNoticeText;
  ImageView locationImage;
  TextView userConfirmationText;
  Button checkInButton;
  Button yesButton;
  Button noButton;
  TextView infoMessageText;
  LocationManager locationManager;
  LocationListener locationListener;
  /**
   * Set only by handleLocation on a successful match and read by the Yes button, which is visible
   * only after such a match.
   */
  String locationName;

  /**
   * Both onAttach overloads funnel into onAttachToContext. On newer platforms the Context overload
   * also triggers the Activity overload, so the same context is simply assigned twice.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Log.i("INFO", "Inside CarWashFleetCheckInFragment onAttach(Context)...");
    onAttachToContext(context);
  }

  /**
   * Older platforms call only this Activity overload, so without it context would stay null there.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.i("INFO", "Inside CarWashFleetCheckInFragment onAttach(Activity)...");
    onAttachToContext(activity);
  }

  private void onAttachToContext(Context context) {
    this.context = context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i("INFO", "Inside CarWashFleetCheckInFragment onCreateView...");
    return inflater.inflate(R.layout.fragment_car_wash_fleet_check_in, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.i("INFO", "Inside CarWashFleetCheckInFragment onViewCreated...");

    // optString returns an empty string for a missing key, so the isEmpty check skips the logo
    // both when the URL is absent and when it is blank.
    JSONObject carWashFleet = AppManager.getInstance().appContent.optJSONObject("carwashfleet");
    ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_check_in_app_logo);
    if (carWashFleet != null && !carWashFleet.optString("carWashLogoImageUrl").isEmpty()) {
      Picasso.with(context).load(carWashFleet.optString("carWashLogoImageUrl")).into(logoImage);
    }

    locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_fleet_check_in_location_notice);
    locationImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_check_in_location);
    userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_fleet_check_in_user_confirmation);
    checkInButton = (Button) view.findViewById(R.id.button_car_wash_fleet_check_in);
    yesButton = (Button) view.findViewById(R.id.button_car_wash_fleet_check_in_yes);
    noButton = (Button) view.findViewById(R.id.button_car_wash_fleet_check_in_no);
    infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_fleet_check_in_info_message);

    // Kept in a field so that onDetach can remove the listener if a fix is still pending.
    locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
    // One-shot listener: the first fix from either provider is handled, then updates are removed.
    locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");
        // Removal comes before the activity check so that updates stop even when the fragment has
        // already left its activity. removeUpdates detaches the listener from both providers, so a
        // later fix from the second provider is not delivered.
        locationManager.removeUpdates(locationListener);
        // handleLocation touches views and casts the activity, so a fix that arrives after detach
        // is dropped.
        if (getActivity() == null) {
          return;
        }
        handleLocation(location);
      }
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}
      @Override
      public void onProviderEnabled(String provider) {}
      @Override
      public void onProviderDisabled(String provider) {}
    };

    checkInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i("INFO", "Pressed CHECK IN...");
        v.playSoundEffect(SoundEffectConstants.CLICK);
        // Starts the permission and settings chain; the result arrives later through the listener
        // or through onRequestPermissionsResult.
        requestCurrentLocation();
      }
    });
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i("INFO", "Pressed YES...");
        v.playSoundEffect(SoundEffectConstants.CLICK);
        HashMap<String, String> argMap = new HashMap<String, String>();
        argMap.put("com.jalvator.Washlink.KEY_LOCATION_NAME", locationName);
        ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectService", "", false, argMap);
      }
    });
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i("INFO", "Pressed NO...");
        v.playSoundEffect(SoundEffectConstants.CLICK);
        displayAlert("Sorry!", "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
        // Returns to the initial state so that the user can tap check-in again.
        refreshView();
      }
    });

    // Initial state: only the check-in button and the info message are visible.
    refreshView();
  }

  @Override
  public void onDetach() {
    Log.i("INFO", "Inside CarWashFleetCheckInFragment onDetach...");
    super.onDetach();
    // Both fields are still null if the fragment detaches before onViewCreated runs.
    if (locationManager != null && locationListener != null) {
      locationManager.removeUpdates(locationListener);
    }
    context = null;
  }

  /**
   * Matches the fix against the content locations; the first location whose detection radius
   * contains the user wins.
   */
  private void handleLocation(Location location) {
    JSONObject matchedLocation = null;
    JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
    // A missing "locations" array gives zero iterations, so matchedLocation stays null and the
    // not-close-enough alert is shown.
    for (int index = 0; locations != null && index < locations.length(); ++index) {
      JSONObject jsonObj = locations.optJSONObject(index);
      // Non-object entries and entries with an empty or missing latitude or longitude are skipped
      // rather than treated as a failure.
      if (jsonObj == null || jsonObj.optString("latitude").isEmpty() || jsonObj.optString("longitude").isEmpty()) {
        continue;
      }
      // The provider name is irrelevant here; only the coordinates feed distanceTo.
      Location destinationLocation = new Location("");
      destinationLocation.setLatitude(jsonObj.optDouble("latitude"));
      destinationLocation.setLongitude(jsonObj.optDouble("longitude"));
      // distanceTo returns meters, the same unit as detectionRadiusMeters.
      float distance = location.distanceTo(destinationLocation);
      Log.i("INFO", "Distance from Current Location to Location [" + jsonObj.optString("locationName") + "] is [" + distance + "] Meters");
      // The first entry within its radius wins even if a later entry is closer. For example, with
      // radius 150, a distance of 120.4 matches and 150.2 does not. A missing radius defaults to
      // 0, so such an entry matches only at a distance of exactly 0.
      if (distance <= jsonObj.optDouble("detectionRadiusMeters", 0)) {
        matchedLocation = jsonObj;
        break;
      }
    }

    if (matchedLocation == null) {
      displayAlert("Sorry!", "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
      refreshView();
      return;
    }
    // Only the exact value "Y" blocks the check-in; a missing or any other value lets it proceed.
    if (matchedLocation.optString("comingSoon").equals("Y")) {
      displayAlert("Sorry!", "This location is not yet available in the app but it will be soon. Please stay tuned!");
      refreshView();
      return;
    }

    String locationId = matchedLocation.optString("locationId");
    locationName = matchedLocation.optString("locationName");
    Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
    // These toggles are the exact inverse of refreshView and form the confirmation state.
    locationNoticeText.setVisibility(View.VISIBLE);
    locationImage.setVisibility(View.VISIBLE);
    userConfirmationText.setVisibility(View.VISIBLE);
    yesButton.setVisibility(View.VISIBLE);
    noButton.setVisibility(View.VISIBLE);
    checkInButton.setVisibility(View.GONE);
    infoMessageText.setVisibility(View.GONE);
    String locationImageUrl = matchedLocation.optString("locationImageUrl");
    if (!locationImageUrl.isEmpty()) {
      Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
    }

    // The same preferences file and key are read by CarWashFleetWashCodeFragment as the locationid
    // of its wash-code request.
    SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    String lastLocationId = prefs.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
    // The first check-in always switches, because the stored default "" differs from any non-empty
    // id. When the ids are equal, nothing further runs.
    if (!lastLocationId.equals(locationId)) {
      // The user is at a different location than the one saved: switch the app to it.
      prefs.edit().putString("com.jalvator.Washlink.KEY_LOCATION_ID", locationId).commit();
      // A Stripe customer is created only when a publishable key is configured (non-empty).
      if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
        AppManager.getInstance().createStripeCustomerId();
      }
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("locationId", locationId);
        OneSignal.sendTags(jsonObject);
      } catch (JSONException e) {
        // A tagging failure is only logged; the activity refresh calls below still run.
        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
      }
      ((BaseActivity) getActivity()).saveLocationId(locationId);
      ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_FLEET");
      ((BaseActivity) getActivity()).getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_FLEET");
      ((BaseActivity) getActivity()).getPushNotificationHistory();
    }
  }

  /**
   * Restores the initial state. It also undoes requestCurrentLocation's disabled button and
   * "Requesting Location..." text, which is why every failure path calls it.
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
    checkInButton.setEnabled(true);
    infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");
  }

  /**
   * Requests location updates only when permission is granted, location services are on and the
   * location mode is high accuracy.
   */
  private void requestCurrentLocation() {
    Log.i("INFO", "Request Current Location...");

    boolean permissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    // Defaults to OFF, so a missing setting is handled like disabled location services.
    int locationMode = Settings.Secure.LOCATION_MODE_OFF;
    try {
      locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
    } catch (Settings.SettingNotFoundException e) {
      Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
    }
    Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Mode [" + locationMode + "]");

    // Permission is checked first. After a grant, onRequestPermissionsResult calls this method
    // again, so the mode checks then run.
    if (!permissionGranted) {
      // The code 10000 must match the one checked in onRequestPermissionsResult.
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
    } else if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
      displaySettingsAlert("Turn on Location Services", "In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
    } else if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
      displaySettingsAlert("Set Location Mode to High Accuracy", "In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
    } else {
      // Both providers use a minimum time and distance of 0. Whichever fix arrives first wins,
      // because the listener removes itself from both providers.
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
      infoMessageText.setText("Requesting Location...");
      // Disabled to prevent duplicate requests; refreshView re-enables it after a no-match, a
      // coming-soon location or No.
      checkInButton.setEnabled(false);
    }
  }

  /**
   * Plain alert whose OK only dismisses; used for the no-match and coming-soon cases.
   */
  private void displayAlert(String title, String message) {
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle(title);
    alertDialog.setMessage(message);
    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    alertDialog.show();
  }

  /**
   * Alert whose OK opens the system location settings.
   */
  private void displaySettingsAlert(String title, String message) {
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle(title);
    alertDialog.setMessage(message);
    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // This class does not retry the check-in on return, so the user taps check-in again
        // afterwards.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
    });
    alertDialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.i("INFO", "Got Request Permission Result");
    if (requestCode == 10000) {
      // An empty grantResults array, which is what an interrupted request yields, is treated as a
      // denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
        // Re-enters requestCurrentLocation, so the location-mode checks and the update request
        // follow.
        requestCurrentLocation();
      } else {
        Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
        displaySettingsAlert("Cannot Access Your Location", "We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
      }
    }
  }
}
