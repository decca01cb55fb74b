/*
 * Checks a pet wash member in at a wash by taking one location fix and comparing it with the
 * entries of the content's locations list. Check In runs requestCurrentLocation, which checks
 * permission, location services and high accuracy mode in turn before registering one listener
 * with both the network and GPS providers. The first location whose detection radius holds the fix
 * is shown with Yes and No; if it differs from the stored location id, the new id is saved and the
 * activity reloads content, menu items and push history. refreshView restores the Check In state
 * after a miss, No or a coming-soon match, and Yes passes the location name on to service
 * selection.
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
 * Check-in screen for a pet wash member: one location fix is matched against the content
 * "locations" list, and the user confirms the matched location with Yes or No.
 */
public class PetWashMemberClubCheckInFragment extends Fragment {

  /**
   * Null after onDetach, which is why displayAlert falls back to getActivity.
   */
  Context context;
  /**
   * These views switch between two states: the Check In state (button and info text) and the
   * confirmation state (notice, image, question, Yes and No).
   */
  TextView locationNoticeText;
  ImageView locationImage;
  TextView userConfirmationText;
  Button checkInButton;
  Button yesButton;
  Button noButton;
  TextView infoMessageText;
  LocationManager locationManager;
  /**
   * One listener registered with both providers, so whichever answers first is handled.
   */
  LocationListener locationListener;
  /**
   * Set only when a fix matches a location; Yes passes it on, so it holds the most recently
   * matched name.
   */
  String locationName;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onAttach(Context)...");

    onAttachToContext(context);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onAttach(Activity)...");

    onAttachToContext(activity);
  }

  private void onAttachToContext(Context context) {
    this.context = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onCreate...");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onCreateView...");

    return inflater.inflate(R.layout.fragment_pet_wash_member_club_check_in, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onViewCreated...");

    final HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

    // Set logo image
    String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
    ImageView logoImage = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
    // A blank or whitespace-only URL leaves the layout's own image in place.
    if (!logoImageUrl.trim().isEmpty()) {
      Picasso.with(context).load(logoImageUrl).into(logoImage);
    }

    locationNoticeText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_check_in_location_notice);
    locationImage = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_location);
    userConfirmationText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_check_in_user_confirmation);
    checkInButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_check_in);
    yesButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_check_in_yes);
    noButton = (Button) view.findViewById(R.id.button_pet_wash_member_club_check_in_no);
    infoMessageText = (TextView) view.findViewById(R.id.text_pet_wash_member_club_check_in_info_message);

    locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
    // One-shot listener: the first fix is handled, then updates are removed.
    locationListener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

        // locationId ends non-null only when the loop breaks on a match, because every skipped or
        // out-of-range entry resets it to null. comingSoon keeps the value of the last entry read,
        // which on a match is the matched entry.
        String locationId = null;
        String comingSoon = "N";
        JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
        // Entries are tried in list order and the first one in range wins, even if a later one is
        // closer.
        for (int index = 0; index < locations.length(); ++index) {
          JSONObject jsonObj = locations.optJSONObject(index);
          String latitude = jsonObj.optString("latitude");
          String longitude = jsonObj.optString("longitude");
          String locationImageUrl = jsonObj.optString("locationImageUrl");
          locationId = jsonObj.optString("locationId");
          String locationName = jsonObj.optString("locationName");
          comingSoon = jsonObj.optString("comingSoon");
          String detectionRadiusMeters = jsonObj.optString("detectionRadiusMeters");
          // Entries without coordinates or a radius cannot be matched and are skipped.
          if (latitude.isEmpty() || longitude.isEmpty() || detectionRadiusMeters.isEmpty()) {
            locationId = null;
            continue;
          }
          Location destinationLocation = new Location("");
          destinationLocation.setLatitude(Double.valueOf(latitude));
          destinationLocation.setLongitude(Double.valueOf(longitude));
          float distance = location.distanceTo(destinationLocation);
          Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] is [" + distance + "] Meters");
          // distanceTo gives meters. With a radius of "150", a fix 120.4 m away matches while 180
          // m does not, and the next entry is tried; a distance exactly equal to the radius counts
          // as inside.
          if (distance <= Float.valueOf(detectionRadiusMeters)) {
            Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
            // Qualified with the fragment name because the local locationName hides the field.
            PetWashMemberClubCheckInFragment.this.locationName = locationName;
            locationNoticeText.setVisibility(View.VISIBLE);
            locationImage.setVisibility(View.VISIBLE);
            userConfirmationText.setVisibility(View.VISIBLE);
            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);
            checkInButton.setVisibility(View.GONE);
            infoMessageText.setVisibility(View.GONE);
            Picasso.with(context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
            break;
          }
          else {
            locationId = null;
          }
        }

        if (locationId != null) {
          // A coming-soon match is not checked in: refreshView hides the confirmation panel that
          // was just shown, and the stored location id stays unchanged.
          if (comingSoon.equals("Y")) {
            displayAlert("Sorry!", "This location is not yet available in the app but it will be soon. Please stay tuned!");
            refreshView();
          }
          else {
            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String lastLocationId = prefs.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
            // Only a change of location starts the re-setup below; checking in again at the stored
            // location goes straight to Yes and No.
            if (!lastLocationId.equals(locationId)) {
              SharedPreferences.Editor edit = prefs.edit();
              edit.putString("com.jalvator.Washlink.KEY_LOCATION_ID", locationId);
              // commit writes synchronously, so the new id is stored before the Stripe, tag and
              // activity calls below run.
              edit.commit();
              // Generate a new Stripe Customer Id for the new location
              if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                AppManager.getInstance().createStripeCustomerId();
              }
              // Save location_id tag to OneSignal Push Notification service
              try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("locationId", locationId);
                OneSignal.sendTags(jsonObject);
              } catch (JSONException e) {
                Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
              }
              ((BaseActivity) getActivity()).saveLocationId(locationId);
              ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_PET_WASH_MEMBERSHIP");
              ((BaseActivity) getActivity()).getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_PET_WASH_MEMBERSHIP");
              ((BaseActivity) getActivity()).getPushNotificationHistory();
            }
          }
        }
        else {
          displayAlert("Sorry!", "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
          refreshView();
        }

        // Removing the listener ends both provider registrations, so only the first fix decides
        // the check-in.
        locationManager.removeUpdates(locationListener);
      }
      // Provider status changes are ignored; only onLocationChanged acts.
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
        requestCurrentLocation();
      }
    });
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i("INFO", "Pressed YES...");
        v.playSoundEffect(SoundEffectConstants.CLICK);
        // Keeps the pet and plan ids from the summary screen and adds the matched location
        HashMap<String,String> argMap = new HashMap<String,String>(parametersMap);
        // The added key goes into a copy, so the argument map itself is left unchanged for a later
        // check-in.
        argMap.put("com.jalvator.Washlink.KEY_LOCATION_NAME", PetWashMemberClubCheckInFragment.this.locationName);
        ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectService", "", false, argMap);
      }
    });
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i("INFO", "Pressed NO...");
        v.playSoundEffect(SoundEffectConstants.CLICK);
        // No treats the match as wrong: it shows the same message as a miss and returns to the
        // Check In state.
        displayAlert("Sorry!", "It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
        refreshView();
      }
    });

    // The screen always opens in the Check In state.
    refreshView();
  }

  @Override
  public void onStop() {
    Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onStop...");
    super.onStop();

    // A pending request must not deliver a fix to a fragment that is no longer shown
    locationManager.removeUpdates(locationListener);
    // A request cancelled here never reaches the listener, so the button and its prompt are put
    // back directly.
    checkInButton.setEnabled(true);
    infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");
  }

  @Override
  public void onDetach() {
    Log.i("INFO", "Inside PetWashMemberClubCheckInFragment onDetach...");
    super.onDetach();

    context = null;
  }

  /**
   * Puts the screen back in the Check In state: hides the confirmation panel, shows and enables
   * Check In and restores the prompt.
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
    checkInButton.setText("Check In");
    infoMessageText.setText("Tap below when\nyou are ready\nto start your wash!");
  }

  private void requestCurrentLocation() {
    Log.i("INFO", "Request Current Location...");

    // Below Android 6.0 the permission is granted at install, so it is only checked at run time on
    // newer versions.
    boolean permissionGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    boolean locationServicesAvailable = isLocationServicesAvailable();
    boolean highAccuracyLocationMode = isHighAccuracyLocationModeEnabled();

    Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationMode + "]");

    // The checks run in order, and only the first one that fails is reported, so each press deals
    // with one problem.
    if (!permissionGranted) {
      // 10000 is the request code that onRequestPermissionsResult matches.
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
    }
    else if (!locationServicesAvailable) {
      displayLocationSettingsAlert("Turn on Location Services", "In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
    }
    else if (!highAccuracyLocationMode) {
      displayLocationSettingsAlert("Set Location Mode to High Accuracy", "In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
    }
    else {
      // Zero interval and zero distance ask each provider for fixes as soon as it can; the
      // listener stops both after the first.
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
      infoMessageText.setText("Requesting Location...");
      // The button stays disabled until refreshView runs or onStop re-enables it.
      checkInButton.setEnabled(false);
    }
  }

  private int getLocationMode() {
    // Starts as OFF, so a missing setting reads as location off.
    int locationMode = Settings.Secure.LOCATION_MODE_OFF;
    try {
      locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
      Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
    } catch (Settings.SettingNotFoundException e) {
      Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
    }
    return locationMode;
  }

  private boolean isLocationServicesAvailable() {
    // From KitKat on the single location mode setting is read; older versions only have the list
    // of allowed providers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return getLocationMode() != Settings.Secure.LOCATION_MODE_OFF;
    }
    return !TextUtils.isEmpty(Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
  }

  private boolean isHighAccuracyLocationModeEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // On older versions any enabled provider counts as high accuracy, since only the providers
      // list can be read.
      return getLocationMode() == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }
    return !TextUtils.isEmpty(Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
  }

  private void displayAlert(String title, String message) {
    // Falls back to the activity if context has already been cleared.
    AlertDialog alertDialog = new AlertDialog.Builder(context != null ? context : getActivity()).create();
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
   * OK opens the system location settings so the user can fix the setting and come back.
   */
  private void displayLocationSettingsAlert(String title, String message) {
    Log.i("INFO", "Display Location Settings Alert... Title [" + title + "]");

    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle(title);
    alertDialog.setMessage(message);
    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // OK opens the system location source settings screen.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
    });
    alertDialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    Log.i("INFO", "Got Request Permission Result");

    // Only the request code sent by requestCurrentLocation is handled.
    if (requestCode == 10000) {
      // An empty result, which the platform returns when the request is interrupted, counts as
      // denied.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
        // Re-running requestCurrentLocation goes on to the services and accuracy checks instead of
        // requesting a fix straight away.
        requestCurrentLocation();
      }
      else {
        Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
        displayLocationSettingsAlert("Cannot Access Your Location", "We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
      }
    }
  }

}
