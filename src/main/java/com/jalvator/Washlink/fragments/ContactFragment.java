/*
 * Shows the contact details of one location, chosen by id from the shared app content, and lets
 * the user make it the preferred location. onViewCreated does the setup: it reads the id from the
 * arguments, loads and optionally blurs a background image, and fills the toolbar. It then finds
 * the matching entry in the "locations" array and shows or hides the map, address, phone, hours,
 * email and website sections, each tappable row handing off to another app through an intent. The
 * preferred-location button stores the id and asks the hosting TabsActivity to reload content.
 * refreshMakePreferredLocationButton then rereads the stored id to restyle the button, using the
 * context field that is set on attach and cleared on detach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.onesignal.OneSignal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment {

    /**
     * Host context captured in onAttachToContext and set back to null in onDetach; the styling
     * helpers, the Play Services check and the button refresh read it, so they must run while the
     * fragment is attached.
     */
    Context context;

    Button makePreferredLocationButton;
    /**
     * Stays null unless onViewCreated found usable coordinates with Play Services present;
     * onResume checks it before forwarding the resume call.
     */
    MapFragment mapFragment = null;
    /**
     * Root container of the layout; the Picasso callback sets the (possibly blurred) background
     * image on it, so it is assigned before the load is started.
     */
    FrameLayout frameLayout;

    /**
     * Selected location id from the argument map; matched against the "locations" entries,
     * compared with the stored preferred id in the refresh, and saved when the button is pressed.
     */
    String locationId;

    /**
     * The platform recreates fragments through a public no-argument constructor, so all input
     * arrives through the arguments bundle instead.
     */
    public ContactFragment() {
    }

    /**
     * On newer platforms the base onAttach(Context) also calls the Activity overload when the host
     * is an activity, so both log lines can appear and the field is assigned twice with the same
     * host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside ContactFragment onAttach(Context)...");

        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so it routes to the same helper to make sure the
     * context field is set either way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside ContactFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside ContactFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        Log.i("INFO", "Inside ContactFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ContactFragment onViewCreated...");

        try {
            // The arguments carry a HashMap under "BUNDLE_PARAMETERS_MAP"; the selected location
            // id is pulled out of that map rather than from a plain bundle key.
            HashMap bundleParametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            this.locationId = (String)bundleParametersMap.get("com.jalvator.Washlink.KEY_SELECTED_LOCATION_ID");
            JSONArray locationsArray = AppManager.getInstance().appContent.getJSONArray("locations");
            // Captured once here and read later inside the back-button listener and when deciding
            // whether the preferred-location button is shown at all.
            int locationsTotal = locationsArray.length();

            // optString with a null fallback means a missing "viewBackgroundImageUrl" key yields
            // Java null rather than an empty string.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it serves as the Picasso target so the
            // loaded drawable can be read back and applied as the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_contact_container);
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // Blurring happens when the style is absent or empty, or exactly "Y";
                            // any other value such as "N" takes the else branch and uses the image
                            // as loaded.
                            if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {

                                try {
                                    // The bitmap is shrunk to a quarter, blurred, then enlarged
                                    // four times; for a 1000 x 750 image that is 250 x 187 (187.5
                                    // truncated), then 1000 x 748 if blurImage keeps the size, so
                                    // rounding can trim a few pixels.
                                    Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                                    int backgroundImageWidth = (int)(bitmap.getWidth() * 0.25);
                                    int backgroundImageHeight = (int)(bitmap.getHeight() * 0.25);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, backgroundImageWidth, backgroundImageHeight, false);
                                    bitmap = AppManager.getInstance().blurImage(bitmap);

                                    backgroundImageWidth = (int)(bitmap.getWidth() * 4.0);
                                    backgroundImageHeight = (int)(bitmap.getHeight() * 4.0);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, backgroundImageWidth, backgroundImageHeight, false);

                                    backgroundImage.setImageBitmap(bitmap);
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError e) {
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");

                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }

                        @Override
                        public void onError() {
                            // On failure the container keeps whatever background the layout gave
                            // it.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // Read here rather than inside the map callback so a missing "app" or "appName" aborts
            // setup through the JSONException catch, before any map is created.
            final String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");

            final TextView titleTextView = (TextView)view.findViewById(R.id.top_toolbar_contact_title);
            titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));
            ImageView backButton = (ImageView)view.findViewById(R.id.img_contact_back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                // Back Button
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    String onDeactivateFragmentName;
                    String onDeactivateSourceTabName;
                    if (locationsTotal > 1) {
                        onDeactivateFragmentName = "Locations";
                        onDeactivateSourceTabName = "More";
                    }
                    else {
                        onDeactivateFragmentName = "More";
                        onDeactivateSourceTabName = "Locations";
                    }

                    ((TabsActivity)getActivity()).displayFragment(onDeactivateFragmentName, onDeactivateSourceTabName, false, null);
                }
            });

            // getBoolean returns false when the key is absent, so the back button is hidden unless
            // the caller asks for it.
            backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
            AppManager.getInstance().configureBackButtonImage(context, backButton);
            RelativeLayout contactTopToolbar = (RelativeLayout) view.findViewById(R.id.top_toolbar_contact);
            // The toolbar styling receives the back button after its visibility is set, together
            // with the title view and the toolbar layout.
            AppManager.getInstance().configureNavigationBarAppearance(context, contactTopToolbar, titleTextView, backButton);

            // Each value stays Java null unless a matching location entry is found in the loop
            // below.
            String latitude = null;
            String longitude = null;
            String address = null;
            String phoneNumber = null;
            String hours = null;
            String emailAddress = null;
            String locationWebAddress = null;
            for (int locationsIndex = 0; locationsIndex < locationsArray.length(); locationsIndex++) {
                JSONObject locationObject = locationsArray.getJSONObject(locationsIndex);
                String locationIdInList = locationObject.optString("locationId");
                // The first entry whose "locationId" equals the selected id wins; with no match
                // every field stays Java null and each "null".equals test below is false, so all
                // sections except the map stay visible.
                if (locationIdInList.equals(locationId)) {
                    latitude = locationObject.optString("latitude");
                    longitude = locationObject.optString("longitude");
                    address = locationObject.optString("address");
                    phoneNumber = locationObject.optString("phoneNumber");
                    hours = locationObject.optString("hours");
                    emailAddress = locationObject.optString("emailAddress");
                    locationWebAddress = locationObject.optString("locationWebAddress");
                    break;
                }
            }

            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            // Only a SUCCESS result counts as available; any other result code, such as an
            // outdated or missing install, takes the placeholder branch.
            int availabilityResult = availability.isGooglePlayServicesAvailable(context);
            boolean isGooglePlayServicesAvailable = availabilityResult == ConnectionResult.SUCCESS;
            Log.i("INFO", "Google Play Services Available [" + isGooglePlayServicesAvailable + "]");

            FrameLayout googleMapContainer = (FrameLayout)view.findViewById(R.id.google_map_container);

            if (isGooglePlayServicesAvailable) {
                Log.i("INFO", "Latitude [" + latitude + "], Longitude [" + longitude + "]");
                // optString yields the literal text "null" when the JSON value is JSON null, so
                // that string marks a missing coordinate; a missing key gives an empty string and
                // a location id matching no entry leaves both null, which also hide the map.
                if (latitude == null || longitude == null || latitude.isEmpty() || longitude.isEmpty() || "null".equals(latitude) || "null".equals(longitude)) {
                    googleMapContainer.setVisibility(View.GONE);
                }
                else {
                    googleMapContainer.setVisibility(View.VISIBLE);
                    // The map is added as a child fragment in place of the container's contents;
                    // commit is asynchronous, and getMapAsync delivers the map later through the
                    // callback.
                    mapFragment = MapFragment.newInstance();
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.google_map_container, mapFragment);
                    fragmentTransaction.commit();
                    mapFragment.setRetainInstance(false);

                    // Copies into final locals so the anonymous callback can capture the values,
                    // which are not final because the search loop assigns them.
                    final String finalLatitude = latitude;
                    final String finalLongitude = longitude;
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            Log.i("INFO", "Map is Ready");

                            // The coordinate strings are parsed with Double.valueOf, and the
                            // camera is centred on that point at zoom level 15, with a marker
                            // titled by the app name.
                            LatLng locationPosition = new LatLng(Double.valueOf(finalLatitude), Double.valueOf(finalLongitude));
                            CameraPosition googleMapCameraPosition = new CameraPosition.Builder().target(locationPosition).zoom(15).build();
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(googleMapCameraPosition));
                            googleMap.addMarker(new MarkerOptions().position(locationPosition).title(appName));

                            googleMap.getUiSettings().setCompassEnabled(true);
                            googleMap.getUiSettings().setMapToolbarEnabled(true);
                            googleMap.getUiSettings().setZoomControlsEnabled(true);
                        }
                    });
                }
            }
            else {
                // Without Play Services a static placeholder image fills the map area, whether or
                // not coordinates are present.
                ImageView mapPlaceholderImage = new ImageView(context);
                mapPlaceholderImage.setImageResource(R.drawable.placeholder_map);
                mapPlaceholderImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                googleMapContainer.addView(mapPlaceholderImage);
            }

            Log.i("INFO", "Address [" + address + "]");
            RelativeLayout addressContainer = (RelativeLayout)view.findViewById(R.id.address_container);
            // A section is hidden only when the value is the literal text "null", which optString
            // gives for a JSON null; an empty string from a missing key leaves the section visible
            // with empty text.
            if ("null".equals(address)) {
                addressContainer.setVisibility(View.GONE);
            }
            else {
                addressContainer.setVisibility(View.VISIBLE);
                TextView addressTextView = (TextView)view.findViewById(R.id.text_address_body);
                addressTextView.setText(address);

                final String finalAddress = address;
                addressContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Address [" + finalAddress + "]");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        try {
                                // The address is URL-encoded as UTF-8 into a maps query, so spaces
                                // and commas become %20-style and %2C escapes; the surrounding try
                                // also catches a failure to start the activity.
                                String urlString = "http://maps.google.com/?q=" + URLEncoder.encode(finalAddress, "UTF-8");
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(urlString));
                                startActivity(intent);
                        }
                        catch (Exception e) {
                            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                        }
                    }
                });
            }

            Log.i("INFO", "Phone Number [" + phoneNumber + "]");
            RelativeLayout phoneNumberContainer = (RelativeLayout)view.findViewById(R.id.phone_number_container);
            if ("null".equals(phoneNumber)) {
                phoneNumberContainer.setVisibility(View.GONE);
            }
            else {
                phoneNumberContainer.setVisibility(View.VISIBLE);
                TextView phoneNumberTextView = (TextView)view.findViewById(R.id.text_phone_number_body);
                phoneNumberTextView.setText(phoneNumber);

                final String finalPhoneNumber = phoneNumber;
                phoneNumberContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Phone Number [" + finalPhoneNumber + "]");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + finalPhoneNumber));
                        startActivity(intent);
                    }
                });
            }

            Log.i("INFO", "Hours [" + hours + "]");
            RelativeLayout hoursContainer = (RelativeLayout)view.findViewById(R.id.hours_container);
            if ("null".equals(hours)) {
                hoursContainer.setVisibility(View.GONE);
            }
            else {
                hoursContainer.setVisibility(View.VISIBLE);
                TextView hoursTextView = (TextView)view.findViewById(R.id.text_hours_body);
                hoursTextView.setText(hours);
            }

            Log.i("INFO", "Email Address [" + emailAddress + "]");
            RelativeLayout emailContainer = (RelativeLayout)view.findViewById(R.id.email_container);
            if ("null".equals(emailAddress)) {
                emailContainer.setVisibility(View.GONE);
            }
            else {
                emailContainer.setVisibility(View.VISIBLE);
                TextView emailTextView = (TextView)view.findViewById(R.id.text_email_body);
                emailTextView.setText(emailAddress);

                final String finalEmailAddress = emailAddress;
                emailContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed Email [" + finalEmailAddress + "]");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // EXTRA_EMAIL takes an array of recipients, here just the one address; the
                        // chooser lets the user pick the mail app under the title "Send Email".
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/email");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{finalEmailAddress});
                        startActivity(Intent.createChooser(intent, "Send Email"));
                    }
                });
            }

            String hideContactUsEmail = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideContactUsEmail");
            // Runs after the email section is set up, so a "Y" style hides that row even when an
            // address is present and overrides the visibility set above.
            if (!hideContactUsEmail.isEmpty() && hideContactUsEmail.equals("Y")) {
                emailContainer.setVisibility(View.GONE);
            }

            final String finalLocationWebAddress = locationWebAddress;

            Log.i("INFO", "Web Address [" + finalLocationWebAddress + "]");
            RelativeLayout webAddressContainer = (RelativeLayout)view.findViewById(R.id.website_container);
            if ("null".equals(finalLocationWebAddress)) {
                webAddressContainer.setVisibility(View.GONE);
            }
            else {
                webAddressContainer.setVisibility(View.VISIBLE);
                TextView webAddressTextView = (TextView)view.findViewById(R.id.text_website_body);
                webAddressTextView.setText(finalLocationWebAddress);

                webAddressContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        String urlString = (finalLocationWebAddress.startsWith("http") ? finalLocationWebAddress : "http://" + finalLocationWebAddress);
                        Log.i("INFO", "Pressed Web Address [" + urlString + "]");

                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlString));
                        startActivity(intent);
                    }
                });
            }

            this.makePreferredLocationButton = (Button)view.findViewById(R.id.button_make_preferred_location);
            this.makePreferredLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed MAKE PREFERRED LOCATION Button");
                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    // commit writes synchronously, so the refresh at the end of this handler
                    // already reads the new preferred id and shows the button as the current
                    // preferred location.
                    SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences(
                            "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                    editor.putString("com.jalvator.Washlink.KEY_LOCATION_ID", locationId);
                    editor.commit();

                    // A Stripe customer is created only when a publishable key is configured; an
                    // empty key skips that step.
                    if (!AppManager.getInstance().getStripePublishableKey().isEmpty()) {
                        AppManager.getInstance().createStripeCustomerId();
                    }

                    try {
                        // The location id is sent as a OneSignal tag; only building the JSON tag
                        // object can throw here, and that is logged without stopping the remaining
                        // steps.
                        JSONObject tags = new JSONObject();
                        tags.put("locationId", locationId);
                        OneSignal.sendTags(tags);
                    }
                    catch (JSONException e) {
                        Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
                    }

                    ((TabsActivity)getActivity()).saveLocationId(locationId);

                    ((TabsActivity)getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_REFRESH");
                    ((TabsActivity)getActivity()).getMenuItems("com.jalvator.Washlink.SOURCE_UPDATED_LOCATION_REFRESH");
                    ((TabsActivity)getActivity()).getPushNotificationHistory();

                    // Runs after the host has been asked to reload content, menu items and push
                    // history, and restyles the button from the stored id written above.
                    refreshMakePreferredLocationButton();
                }
            });

            // With exactly one location there is nothing to choose between, so the button is
            // hidden; otherwise it is styled for the current preferred state.
            if (locationsTotal == 1) {
                this.makePreferredLocationButton.setVisibility(View.GONE);
            }
            else {
                refreshMakePreferredLocationButton();
            }

            TextView textAddressTitle = (TextView)view.findViewById(R.id.text_address_title);
            TextView textAddressAction = (TextView)view.findViewById(R.id.text_address_action);
            TextView textPhoneNumberTitle = (TextView)view.findViewById(R.id.text_phone_number_title);
            TextView textPhoneNumberAction = (TextView)view.findViewById(R.id.text_phone_number_action);
            TextView textHoursTitle = (TextView)view.findViewById(R.id.text_hours_title);
            TextView textEmailTitle = (TextView)view.findViewById(R.id.text_email_title);
            TextView textEmailAction = (TextView)view.findViewById(R.id.text_email_action);
            TextView textWebsiteTitle = (TextView)view.findViewById(R.id.text_website_title);
            TextView textWebsiteAction = (TextView)view.findViewById(R.id.text_website_action);

            // Section labels come from localized strings looked up by key, unlike the button text,
            // which refreshMakePreferredLocationButton sets directly.
            textAddressTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_ADDRESS"));
            textAddressAction.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS"));
            textPhoneNumberTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_PHONE"));
            textPhoneNumberAction.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_CALL_US"));
            textHoursTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_HOURS"));
            textEmailTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_EMAIL"));
            textEmailAction.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_EMAIL_US"));
            textWebsiteTitle.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_WEBSITE"));
            textWebsiteAction.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONTACT_FRAGMENT_OPEN"));

            AppManager.getInstance().configureActionButtonFont(context, makePreferredLocationButton);
        }
        catch (JSONException e) {
            Log.e("ERROR","Exception Occurred... Message ["+ e.getMessage() + "]");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("INFO", "Inside ContactFragment onResume...");

        // Forwards the resume call to the child map fragment when one was created in
        // onViewCreated.
        if (mapFragment != null) {
            mapFragment.onResume();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside ContactFragment onDetach...");

        super.onDetach();

        // Cleared after super.onDetach so nothing keeps the host alive; code that reads context
        // after this point gets null.
        context = null;
    }

    /**
     * Compares the stored preferred id (empty string when never set) with this fragment's id: a
     * match disables the button with the "no" drawable; otherwise it is enabled with a gradient or
     * the default drawable.
     */
    private void refreshMakePreferredLocationButton() {
        Log.i("INFO", "Refresh Make Preferred Location Button");

        String preferredLocationId = AppManager.getInstance().getSharedPreferences(
                "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        boolean hasGradientBackgroundColor = true;
        // A gradient is used only when both colours are present, not "null", not empty and contain
        // "rgb"; for example "rgb(0,120,255)" qualifies while a hex value like "#0078FF" falls
        // back to the drawable.
        if (buttonEnabledBackgroundColorTopLeft == null || "null".equals(buttonEnabledBackgroundColorTopLeft) || buttonEnabledBackgroundColorTopLeft.isEmpty() || buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) {
            hasGradientBackgroundColor = false;
        }
        if (buttonEnabledBackgroundColorBottomRight == null || "null".equals(buttonEnabledBackgroundColorBottomRight) || buttonEnabledBackgroundColorBottomRight.isEmpty() || buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) {
            hasGradientBackgroundColor = false;
        }

        if (preferredLocationId.equals(locationId)) {
            makePreferredLocationButton.setText("This Is Your Preferred Location");
            makePreferredLocationButton.setEnabled(false);
            makePreferredLocationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_onboarding_no));
        }
        else {
            makePreferredLocationButton.setText("Make This Preferred Location");
            makePreferredLocationButton.setEnabled(true);

            if (hasGradientBackgroundColor) {
                int[] colors = {AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft), AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight)};
                // Despite the TopLeft and BottomRight names, the two colours run top to bottom,
                // with corners rounded by 8 dp converted to pixels.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                makePreferredLocationButton.setBackground(gradientDrawable);
            }
            else {
                makePreferredLocationButton.setBackground(ContextCompat.getDrawable(context, R.drawable.button_onboarding));
            }
        }
    }
}
