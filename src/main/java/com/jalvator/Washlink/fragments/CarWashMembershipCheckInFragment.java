/*
 * Runs a membership check-in screen that confirms, from a single location fix, that the user is
 * within a configured radius of one of the wash locations listed in AppManager's appContent.
 * onViewCreated styles the views from that content and wires the buttons. The check-in button runs
 * requestCurrentLocation, which checks permission, location services and high-accuracy mode before
 * registering the shared locationListener with both the network and GPS providers. The listener
 * matches the first fix against the locations array and then unregisters itself. The screen then
 * either shows the yes/no confirmation or returns to its idle layout through refreshView. A
 * confirmed match passes the location name and image URL to the service selection screen, and a
 * changed location id is stored in shared preferences and sent to Stripe, OneSignal and the host
 * activity.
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
import com.jalvator.Washlink.utilities.YelpReviewManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipCheckInFragment extends Fragment {

  // Instance Data Members
  Context context;
  /**
   * Root container that receives the loaded background image. The views below are looked up once
   * in onViewCreated and switched between the idle layout (check-in button and info text) and the
   * confirmation layout (notice, location image, question, yes and no).
   */
  FrameLayout frameLayout;
  TextView locationNoticeText;
  ImageView locationImage;
  TextView userConfirmationText;
  Button checkInButton;
  Button yesButton;
  Button noButton;
  TextView infoMessageText;
  /**
   * Both are created in onViewCreated. The listener is registered in requestCurrentLocation and
   * removed after its first fix or in onDetach.
   */
  LocationManager locationManager;
  LocationListener locationListener;
  /**
   * Name and image URL of the last location matched within its radius. The listener writes them
   * and only the yes button reads them, so they stay null until a match happens.
   */
  String locationName;
  String locationImageUrl;
  
  /**
   * The platform's Context overload forwards to onAttach(Activity) when an activity hosts the
   * fragment, so both overloads can run for one attach; each records the same context.
   */
  @Override
  public void onAttach(Context context) {

    // Call super onAttach method
    super.onAttach(context);

    Log.i("INFO", "Inside CarWashMembershipCheckInFragment onAttach(Context)...");
    
    // Housekeeping
    onAttachToContext(context);
  }

  @Override
  public void onAttach(Activity activity) {

    // Call super onAttach method
    super.onAttach(activity);
    
    Log.i("INFO", "Inside CarWashMembershipCheckInFragment onAttach(Activity)...");
    
    onAttachToContext(activity);
  }

  /**
   * Single place where the context field is set, shared by both onAttach overloads.
   */
  private void onAttachToContext(Context context) {
    
    this.context = context;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    
    Log.i("INFO", "Inside CarWashMembershipCheckInFragment onCreate...");
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    Log.i("INFO", "Inside CarWashMembershipCheckInFragment onCreateView...");
    
    // Passing false leaves attaching the view to the fragment manager; the child views are looked
    // up later in onViewCreated.
    return inflater.inflate(R.layout.fragment_car_wash_membership_check_in, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    
    Log.i("INFO", "Inside CarWashMembershipCheckInFragment onViewCreated...");
    
    // getJSONObject throws JSONException when "styles" or "carwashmembership" is missing from
    // appContent. Control then jumps to the catch below and everything after that point is
    // skipped, including the button listeners and refreshView.
    try {
      // Set background image
      final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
      // This image view is never added to the layout; it only serves as a Picasso target so the
      // loaded drawable can be copied to the frame layout's background in onSuccess.
      final ImageView backgroundImage = new ImageView(view.getContext());
      frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_check_in_container);
      Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
        @Override
        public void onSuccess() {
          Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
          String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
          // The image is blurred when the viewBackgroundImageBlur style is empty or exactly "Y";
          // any other value, such as "N", uses the image as loaded. optString returns an empty
          // string for a missing key, so an absent setting also blurs.
          if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
            try {
              /*** Blur image if VIEW_BACKGROUND_IMAGE_BLUR is "Y" or is not defined ***/
              // First we scale down the bitmap so that the blur effect runs faster
              Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
              // Scaling down to a quarter and back up keeps the blur input small: a 1080x1920
              // bitmap becomes 270x480, is blurred, and returns to 1080x1920. Int truncation can
              // drop pixels, for example a width of 1081 gives 270 and then 1080.
              int scaledWidth = (int) (0.25 * bitmap.getWidth());
              int scaledHeight = (int) (0.25 * bitmap.getHeight());
              Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
              Bitmap blurredBitmap = AppManager.getInstance().blurImage(scaledBitmap);
              // Now scale it back up
              int finalWidth = (int) (4.0 * blurredBitmap.getWidth());
              int finalHeight = (int) (4.0 * blurredBitmap.getHeight());
              backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(blurredBitmap, finalWidth, finalHeight, false));
            }
            catch (OutOfMemoryError error) {
              Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
              frameLayout.setBackground(backgroundImage.getDrawable());
              return;
            }
            frameLayout.setBackground(backgroundImage.getDrawable());
          }
          else {
            // View Background Image is not blurred
            frameLayout.setBackground(backgroundImage.getDrawable());
          }
        }
        @Override
        public void onError() {
          Log.i("INFO", "Failed to Load Background Image with Picasso...");
        }
      });
      
      // Set logo image
      final String logoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");
      final ImageView logoImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
      // An empty or whitespace-only logo URL skips the load and leaves the logo view's layout
      // image in place.
      if (!logoImageUrl.trim().isEmpty()) {
          Picasso.with(context).load(logoImageUrl).into(logoImage);
      }
      
      // Set up other GUI components
      locationNoticeText = (TextView) view.findViewById(R.id.text_car_wash_membership_check_in_location_notice);
      locationImage = (ImageView) view.findViewById(R.id.img_car_wash_membership_location);
      userConfirmationText = (TextView) view.findViewById(R.id.text_car_wash_membership_check_in_user_confirmation);
      checkInButton = (Button) view.findViewById(R.id.button_car_wash_membership_check_in);
      yesButton = (Button) view.findViewById(R.id.button_car_wash_membership_check_in_yes);
      noButton = (Button) view.findViewById(R.id.button_car_wash_membership_check_in_no);
      infoMessageText = (TextView) view.findViewById(R.id.text_car_wash_membership_check_in_info_message);

      // Set colors for GUI
      String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
      String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
      String carWashMembershipActionButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipActionButtonColor");
      // Each color is applied only when its string contains "rgb"; any other non-empty value is
      // ignored and the layout's own colors stay.
      if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
        int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
        locationNoticeText.setTextColor(textColor);
        userConfirmationText.setTextColor(textColor);
      }
      if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
        int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
        // The yes and no buttons share this one drawable instance. Its 8 dp corner radius is
        // converted to pixels for the current screen density.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(backgroundColor);
        yesButton.setBackground(gradientDrawable);
        noButton.setBackground(gradientDrawable);
      }
      if (!carWashMembershipActionButtonColor.isEmpty() && carWashMembershipActionButtonColor.indexOf("rgb") >= 0) {
        int backgroundColor = AppManager.getInstance().getColorWithRGB(carWashMembershipActionButtonColor);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(backgroundColor);
        checkInButton.setBackground(gradientDrawable);
      }

      // Set up location updates and OnClickListeners for Buttons
      locationManager = (LocationManager) AppManager.getInstance().getSystemService(Context.LOCATION_SERVICE);
      // One listener serves both the network and the GPS registration. It unregisters itself at
      // the end of onLocationChanged, so only the first fix from either provider is evaluated for
      // each check-in tap.
      locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

          Log.i("INFO", "Location Manager New Location Received... Current Latitude [" + location.getLatitude() + "], Current Longitude [" + location.getLongitude() + "]");

          // Check proximity to various locations loaded from content
          String locationId = null;
          String comingSoon = "N";
          JSONArray locations = AppManager.getInstance().appContent.optJSONArray("locations");
          for (int index = 0; index < locations.length(); ++index) {
            JSONObject jsonObj = locations.optJSONObject(index);
            String latitude = jsonObj.optString("latitude");
            String longitude = jsonObj.optString("longitude");
            String locationImageUrl = jsonObj.optString("locationImageUrl");
            locationId = jsonObj.optString("locationId");
            String locationName = jsonObj.optString("locationName");
            comingSoon = jsonObj.optString("comingSoon");
            String detectionRadiusMeters = jsonObj.optString("detectionRadiusMeters");
            if (!latitude.isEmpty() && !longitude.isEmpty() && !detectionRadiusMeters.isEmpty()) {
              Location destinationLocation = new Location("");
              destinationLocation.setLatitude(Double.valueOf(latitude));
              destinationLocation.setLongitude(Double.valueOf(longitude));
              // distanceTo returns meters, compared with the entry's detectionRadiusMeters. For
              // example, a fix 35.2 m away matches an entry with radius "50" but not one with
              // "30". The first entry in array order that fits wins, even when a later one is
              // closer.
              float distance = location.distanceTo(destinationLocation);
              Log.i("INFO", "Distance from Current Location to Location [" + locationName + "] at Latitude [" + latitude + "], Longitude [" + longitude + "] is [" + distance + "] Meters");
              if (distance <= Float.valueOf(detectionRadiusMeters)) {
                // Change some states of the GUI
                CarWashMembershipCheckInFragment.this.locationName = locationName;
                CarWashMembershipCheckInFragment.this.locationImageUrl = locationImageUrl;
                Log.i("INFO", "Success! We Are Close to Location [" + locationName + "]...");
                // The confirmation layout is shown before the coming-soon check; for a coming-soon
                // entry, refreshView below hides it again right after the alert opens.
                locationNoticeText.setVisibility(View.VISIBLE);
                locationImage.setVisibility(View.VISIBLE);
                userConfirmationText.setVisibility(View.VISIBLE);
                yesButton.setVisibility(View.VISIBLE);
                noButton.setVisibility(View.VISIBLE);
                checkInButton.setVisibility(View.GONE);
                infoMessageText.setVisibility(View.GONE);
                Picasso.with(CarWashMembershipCheckInFragment.this.context).load(locationImageUrl).placeholder(R.drawable.car_wash_location_loading).into(locationImage);
                break;
              }
              else {
                // We are too far from this location
                locationId = null;
              }
            }
            else {
              locationId = null;
            }
          }
          if (locationId != null) {
            if (comingSoon.equals("Y")) {
              // Display "This location is not yet available in the app but it will be soon." alert
              AlertDialog alertDialog = new AlertDialog.Builder(context).create();
              alertDialog.setTitle("Sorry!");
              alertDialog.setMessage("This location is not yet available in the app but it will be soon. Please stay tuned!");
              alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                        }
                      });
              alertDialog.show();
              refreshView();
            }
            else {
              // Get previous location Id
              SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
              String lastLocationId = prefs.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
              if (!lastLocationId.equals(locationId)) {
                // Save the new location Id
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("com.jalvator.Washlink.KEY_LOCATION_ID", locationId);
                // commit writes synchronously and returns only after the value is persisted,
                // unlike apply.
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
                // Save the new location Id to the server
                ((BaseActivity) getActivity()).saveLocationId(locationId);
                // Retrieve content for new location
                ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                // Retrieve menu items for new location
                ((BaseActivity) getActivity()).getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_CAR_WASH_MEMBERSHIP");
                // Refresh push notification history
                ((BaseActivity) getActivity()).getPushNotificationHistory();
              }
            }
          }
          else {
            // We are too far from all locations
            // Display "It looks like you are not close enough to the wash" alert
            Context dialogContext = CarWashMembershipCheckInFragment.this.context != null ? CarWashMembershipCheckInFragment.this.context : CarWashMembershipCheckInFragment.this.getActivity();
            AlertDialog alertDialog = new AlertDialog.Builder(dialogContext).create();
            alertDialog.setTitle("Sorry!");
            alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                      }
                    });
            alertDialog.show();
            refreshView();
          }
          // Removing the listener stops both provider registrations, ending the request after this
          // single fix whatever its outcome.
          locationManager.removeUpdates(locationListener);
        }
        // Provider changes are ignored. If neither provider ever delivers a fix, the check-in
        // button stays disabled with "Requesting Location..." until refreshView runs.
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
          // Starts the permission and settings checks. On success the button stays disabled until
          // the listener's outcome leads back to refreshView.
          CarWashMembershipCheckInFragment.this.requestCurrentLocation();
        }
      });
      yesButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.i("INFO", "Pressed YES...");
          v.playSoundEffect(SoundEffectConstants.CLICK);
          // Forwards the values recorded by the last match. The yes button is visible only after a
          // match, because refreshView hides it on setup. The cast below requires the host to be a
          // TabsActivity.
          HashMap<String,String> argMap = new HashMap<String,String>();
          argMap.put("com.jalvator.Washlink.KEY_LOCATION_NAME", CarWashMembershipCheckInFragment.this.locationName);
          argMap.put("com.jalvator.Washlink.KEY_LOCATION_IMAGE_URL", CarWashMembershipCheckInFragment.this.locationImageUrl);
          ((TabsActivity)getActivity()).displayFragment("CarWashMembershipSelectService", "", false, argMap);
        }
      });
      noButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.i("INFO", "Pressed NO...");
          v.playSoundEffect(SoundEffectConstants.CLICK);
          // Display "It looks like you are not close enough to the wash" alert
          AlertDialog alertDialog = new AlertDialog.Builder(CarWashMembershipCheckInFragment.this.context).create();
          alertDialog.setTitle("Sorry!");
          alertDialog.setMessage("It looks like you are not close enough to the wash. Please try to \"check in\" again when you are at the wash location or check the accuracy of your GPS by viewing your current location in the Maps app.");
          alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  });
          alertDialog.show();
          refreshView();
        }
      });

      // Puts the screen in its idle layout before any location request can start.
      refreshView();
      
      // Possibly launch a Yelp Ratings Prompt alert to get the user's feedback
      YelpReviewManager yelpReviewManager = new YelpReviewManager(this, context);
      yelpReviewManager.checkDisplayYelpRatingsPrompt();
      
    } catch (JSONException e) {
      Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
    }
  }
  
  @Override
  public void onDetach() {

    Log.i("INFO", "Inside CarWashMembershipCheckInFragment onDetach...");

    super.onDetach();

    // After this point dialogs built by a late callback get null from this field; the out-of-range
    // branch covers that by falling back to getActivity.
    context = null;

    // A pending location request is dropped, so no fix is handled after detach.
    if (locationListener != null) {
      // locationManager is assigned just before locationListener in onViewCreated, so a non-null
      // listener means the manager is set as well.
      locationManager.removeUpdates(locationListener);
    }
  }
  
  /**
   * Returns the screen to its idle state: only the check-in button and the info message show, and
   * the button is re-enabled with its default label. This undoes what requestCurrentLocation sets,
   * and it is the only place the button is enabled again.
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
  
  /**
   * Checks run in the order permission, location services, then high accuracy; each failure shows
   * its own alert or prompt and stops. Only when all three pass are both providers asked for
   * updates. Zero minimum time and distance let the first fix be delivered as soon as a provider
   * has one.
   */
  private void requestCurrentLocation() {
    
    Log.i("INFO", "Request Current Location...");
    
    // Check for ACCESS_FINE_LOCATION permission
    boolean permissionGranted = false;
    // Before Marshmallow, location permission is granted at install time, so no runtime check is
    // made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // For Android Marshmallow and newer...
      if (ContextCompat.checkSelfPermission(AppManager.getInstance(),
              Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_GRANTED) {
        permissionGranted = true;
      }
    }
    else {
      // For versions of Android lower than Marshmallow...
      permissionGranted = true;
    }

    // Check if location services are available
    boolean locationServicesAvailable = isLocationServicesAvailable();

    // Check if high accuracy location mode is set
    boolean highAccuracyLocationMode = isHighAccuracyLocationModeEnabled();

    Log.i("INFO", "ACCESS_FINE_LOCATION Permission Granted [" + permissionGranted + "], Location Services Available [" + locationServicesAvailable + "], High Accuracy Location Mode Enabled [" + highAccuracyLocationMode + "]");
    
    if (permissionGranted) {
      if (locationServicesAvailable) {
        if (highAccuracyLocationMode) {
          // invoke the LocationManager to get an update for current location
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
          infoMessageText.setText("Requesting Location...");
          checkInButton.setEnabled(false);
        }
        else {
          // Tell user to change Location Accuracy to "High" and try again
          displayLocationModeHighAccuracyAlert();
        }
      }
      else {
        // Tell user to turn on Location Services and try again
        displayLocationServicesAvailableAlert();
      }
    }
    else {
      // Request code 10000 must match the check in onRequestPermissionsResult, which calls this
      // method again on a grant so the settings checks still run afterwards.
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
    }
  }
  
  /**
   * On KitKat and newer, any mode other than LOCATION_MODE_OFF counts as available; if the setting
   * cannot be read, the default OFF makes the result false. Older versions count any non-empty
   * allowed-providers list.
   */
  private boolean isLocationServicesAvailable() {
    
    boolean locationServicesAvailable = false;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // We are on Android KitKat or newer
      int locationMode = Settings.Secure.LOCATION_MODE_OFF;
      try {
        locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
        Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
      } catch (Settings.SettingNotFoundException e) {
        Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
      }
      if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
        locationServicesAvailable = true;
      }
    }
    else {
      // We are on versions of Android lower than KitKat
      String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
      locationServicesAvailable = !TextUtils.isEmpty(locationProviders);
    }
    
    Log.i("INFO", "Location Services Available [" + locationServicesAvailable + "]");
    
    return locationServicesAvailable;
  }

  /**
   * Unlike the availability check, newer versions require exactly LOCATION_MODE_HIGH_ACCURACY, so
   * battery-saving and device-only modes return false. Before KitKat there is no mode setting and
   * the result matches isLocationServicesAvailable.
   */
  private boolean isHighAccuracyLocationModeEnabled() {

    boolean highAccuracyLocationMode = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // We are on Android KitKat or newer
      int locationMode = Settings.Secure.LOCATION_MODE_OFF;
      try {
        locationMode = Settings.Secure.getInt(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_MODE);
        Log.i("INFO", "Location Mode Detected [" + locationMode + "]");
      } catch (Settings.SettingNotFoundException e) {
        Log.e("ERROR", "Error Getting Location Mode [" + e.getMessage() + "]");
      }
      if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
        if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
        highAccuracyLocationMode = true;
        }
      }
    }
    else {
      // We are on versions of Android lower than KitKat
      String locationProviders = Settings.Secure.getString(AppManager.getInstance().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      Log.i("INFO", "Location Providers Found [" + locationProviders + "]");
      highAccuracyLocationMode = !TextUtils.isEmpty(locationProviders);
    }

    Log.i("INFO", "High Accuracy Location Mode Enabled [" + highAccuracyLocationMode + "]");

    return highAccuracyLocationMode;
  }
  
  /**
   * After OK, the system location source settings open. Nothing re-checks when the user returns,
   * so check-in must be tapped again.
   */
  private void displayLocationServicesAvailableAlert() {

    Log.i("INFO", "Display Location Services Available Alert...");
    
    // Display "Please turn on Location Services" alert
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle("Turn on Location Services");
    alertDialog.setMessage("In order to use our services with this app, please turn on Location Services and change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                 // Launch Settings app so that it is easy to turn on Location Services
                Intent locationSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(locationSettingsIntent);
              }
            });
    alertDialog.show();
  }

  /**
   * Shown when location is on but not in high-accuracy mode; like the alert above, it opens
   * location settings and relies on a new check-in tap afterwards.
   */
  private void displayLocationModeHighAccuracyAlert() {

    Log.i("INFO", "Display Location Mode High Accuracy Alert...");

    // Display "Please change Location Mode to High Accuracy" alert
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle("Set Location Mode to High Accuracy");
    alertDialog.setMessage("In order to use our services with this app, please change your Location Mode to \"High accuracy\" in Settings and return back to this screen.");
    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Launch Settings app so that it is easy to change the Location Mode
                Intent locationSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(locationSettingsIntent);
              }
            });
    alertDialog.show();
  }

  /**
   * Only the request with code 10000 is handled. An empty grantResults, as when the permission
   * dialog is interrupted, is treated as a denial and shows the settings alert.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    Log.i("INFO", "Got Request Permission Result");
    
    if (requestCode == 10000) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Granted");
        requestCurrentLocation();
      }
      else {
        Log.i("INFO", "Permission for ACCESS_FINE_LOCATION Denied");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Cannot Access Your Location");
        alertDialog.setMessage("We need to access your current location in order to verify you are at the wash. Please turn on Location Services for this app under Settings and retry.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Launch Settings app so that it is easy to turn on Location Services
                    Intent locationSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(locationSettingsIntent);
                  }
                });
        alertDialog.show();
      }
    }
  }
  
}
