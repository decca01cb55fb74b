/*
 * Shows the car wash services available to a fleet account at one location and sends the user to
 * the next step once a service is chosen. onViewCreated styles the screen from AppManager's app
 * content (a Picasso background that may be blurred, the logo, the location name from the fragment
 * arguments) and starts a Volley GET through getCarWashServicesFleet. The success listener stores
 * the JSON array, and refreshCarWashServices turns it into CarWashFleetServiceItem objects bound
 * to CarWashFleetServiceItemArrayAdapter. A row click, or an automatic pick when exactly one
 * service comes back, calls processWashServiceSelection. That method writes the choice into the
 * arguments map and opens a page through TabsActivity.displayFragment. The context field is set on
 * attach and cleared on detach, and the response callback checks it before touching views.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers the deprecated platform Fragment and onAttach(Activity) APIs this class
 * relies on.
 */
@SuppressWarnings("deprecation")
public class CarWashFleetSelectServiceFragment extends Fragment {

    /**
     * Set by both onAttach overloads and nulled in onDetach. The response listener tests it to
     * skip view work once the fragment has left its activity, and the dialogs, animations and
     * adapter all read it.
     */
    Context context;

    /**
     * Holds the last array returned by the web service, or null before any response. The success
     * listener writes it and refreshCarWashServices reads it.
     */
    JSONArray jsonCarWashServices;
    /**
     * The same list instance is handed to each adapter, so clearing and refilling it changes the
     * rows the adapter serves.
     */
    ArrayList<CarWashFleetServiceItem> services = new ArrayList<>();

    /**
     * Assigned before the Picasso call so the asynchronous callback can set the loaded image as
     * this container's background.
     */
    FrameLayout frameLayout;
    /**
     * Only one of listView and infoMessage is meant to be visible at a time. Loading, empty and
     * error states hide the list and show a message instead.
     */
    ListView listView;
    TextView infoMessage;

    //*******************************************************************************************************
    // Fragment Interface Methods
    //*******************************************************************************************************

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platform versions call only this Activity overload, so it stores the context as well.
     * When both overloads run, each one simply overwrites the field.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onCreate...");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onCreateView...");
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fragment_car_wash_fleet_select_service, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onViewCreated...");

        // Every JSON lookup shares this try. A missing "styles" or "carwashfleet" object makes
        // getJSONObject throw, and everything after it is skipped, including the service request
        // and the animations.
        try {

            //******************************************************************************
            // Load styles from app content
            //******************************************************************************

            JSONObject jsonStyles = AppManager.getInstance().appContent.getJSONObject("styles");

            // Get values
            final String backgroundImageUrl = jsonStyles.optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to a layout. It only serves as the Picasso target, and
            // its drawable is then copied onto frameLayout as a background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            //******************************************************************************
            // Load images from URLs with Picasso
            //******************************************************************************

            // Background Image
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_fleet_select_service_container);

            // Picasso loads asynchronously, and the container background changes only inside
            // onSuccess. On failure the layout keeps its own background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Check to see whether or not user interface blur is enabled
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The condition reduces to "not empty and not Y". For example, "N" skips the
                    // blur, while "Y" or an empty or missing setting takes the blur branch.
                    if ((!viewBackgroundImageBlur.isEmpty()) && (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.equals("Y"))) {
                        // Blur is disabled... don't blur view
                        // Set background on parent layout
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        try {
                            // Pulls the decoded bitmap out of the drawable Picasso placed on the
                            // target so it can be resized and blurred.
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) (backgroundImage.getDrawable());
                            Bitmap bitmap = bitmapDrawable.getBitmap();
                            // Blurring a quarter-size copy keeps the blur cheap. For example, a
                            // 1000x800 image becomes 250x200, and the int cast truncates, so a
                            // width of 1001 becomes 250.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth()*0.25), (int) (bitmap.getHeight()*0.25), false);

                            // The blur runs on the small bitmap. Scaling it back up with filtering
                            // off adds further softness to the blurred result.
                            bitmap = AppManager.getInstance().blurImage(bitmap);

                            // Restores roughly the original size. For example, 250x200 becomes
                            // 1000x800, but a 1001-wide source ends at 1000 because of the earlier
                            // truncation.
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth()*4.0), (int) (bitmap.getHeight()*4.0), false);
                            // Replacing the target's bitmap means the following getDrawable call
                            // returns the blurred image rather than the original.
                            backgroundImage.setImageBitmap(bitmap);

                            // Set background on parent layout
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError e) {
                            // If memory runs out while scaling or blurring, the target still holds
                            // Picasso's unblurred drawable, so the background falls back to the
                            // plain image.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }

                @Override
                public void onError() {
                    // A failed load is only logged. Nothing retries, and the container keeps its
                    // layout background.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            //************************************************************************************
            // Load Car Wash App Logo
            //************************************************************************************

            // Load fleet settings from app content
            JSONObject jsonCarWashFleet = AppManager.getInstance().appContent.getJSONObject("carwashfleet");

            // Get values
            String carWashLogoImageUrl = jsonCarWashFleet.optString("carWashLogoImageUrl");

            ImageView carWashAppImage = (ImageView) view.findViewById(R.id.img_car_wash_fleet_app_logo);

            // A blank or whitespace-only URL skips the load and leaves whatever image the layout
            // defines. This load uses the attached context rather than the view's context.
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(carWashAppImage);
            }

            // Retrieve bundle data
            HashMap<String, String> bundleMap = (HashMap<String,String>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            // The arguments must carry a HashMap under "BUNDLE_PARAMETERS_MAP".
            // processWashServiceSelection later writes the selection into that same map and passes
            // it on.
            final String locationName = bundleMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");



            // Do Location Name

            TextView textLocationName = (TextView) view.findViewById(R.id.text_car_wash_fleet_location_name);
            textLocationName.setText(locationName);

            // Do listview, display customized message, and refresh services

            infoMessage = (TextView) view.findViewById(R.id.text_car_wash_fleet_select_service_info_message);
            listView = (ListView) view.findViewById(R.id.listview_car_wash_fleet_services);

            // Volley delivers responses on the main thread, so the callbacks run only after this
            // method returns. They therefore find the views and animations below already set up.
            getCarWashServicesFleet();

            TextView tvQuestion = (TextView) view.findViewById(R.id.text_car_wash_fleet_service_question);

            // Load text styles from app content
            JSONObject jsonCarWashMembershipStyles = AppManager.getInstance().appContent.optJSONObject("styles");

            // styles was already fetched with getJSONObject above, so optJSONObject returns a
            // non-null object here.
            String carWashMembershipTextColor = jsonCarWashMembershipStyles.optString("carWashMembershipTextColor");

            // The colour applies only when the setting contains "rgb". Anything else, including a
            // missing key that optString turns into "", keeps the layout's text colours.
            if ((!carWashMembershipTextColor.isEmpty()) && (carWashMembershipTextColor.indexOf("rgb") >= 0)) {
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);

                tvQuestion.setTextColor(textColor);
                textLocationName.setTextColor(textColor);
            }

            //********************************************************************************************************
            // Animations
            //********************************************************************************************************

            Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Looks up the same view already held in listView, and is used only to start its
            // animation.
            ListView listViewCarWashServices = (ListView) view.findViewById(R.id.listview_car_wash_fleet_services);

            carWashAppImage.startAnimation(slideInTop);
            textLocationName.startAnimation(slideInLeft);
            tvQuestion.startAnimation(slideInLeft);
            // The list is still GONE from the loading state at this point, so the slide-in is seen
            // only if the response arrives while it is still running.
            listViewCarWashServices.startAnimation(slideInBottom);
        } catch (JSONException ex) {
            // Only logs the error. Any views configured before the failing lookup keep their
            // settings, and the ones after it keep their layout defaults.
            Log.e("ERROR", "Exception [" + ex.getClass().getSimpleName() + "] Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onStart...");
        super.onStart();
    }


    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetSelectServiceFragment onDetach...");
        super.onDetach();
        // Clearing the context after super lets a late web service response see null and return
        // without touching the views.
        this.context = null;
    }


    //******************************************************************************
    // Refresh Services
    //******************************************************************************

    private void refreshCarWashServices() {
        // Populate ListView Settings

        Log.i("INFO", "Refresh Car Wash Services...");

        // getJSONObject(i) is the only call here that throws. A non-object element jumps to the
        // catch, and any services added before it stay in the list.
        try {

            // Clear previous services
            services.clear();

            // Add all services from WebService call
            for (int i = 0; i < jsonCarWashServices.length(); i++) {
                // Every field is read with optString, which gives "" for a missing key and the
                // text "null" for a JSON null. That is why the adapter rejects both "" and "null"
                // as colours.
                JSONObject jsonCarWashService    = jsonCarWashServices.getJSONObject(i);
                String serviceId                 = jsonCarWashService.optString("serviceId");
                String serviceName               = jsonCarWashService.optString("serviceName");
                String checkRestrictions         = jsonCarWashService.optString("checkRestrictions");
                String comingSoon                = jsonCarWashService.optString("comingSoon");
                String programId                 = jsonCarWashService.optString("programId");
                String programName               = jsonCarWashService.optString("programName");
                String programCount              = jsonCarWashService.optString("programCount");
                String price                     = jsonCarWashService.optString("price");
                String perMinute                 = jsonCarWashService.optString("perMinute");
                String preAuthorizationAmount    = jsonCarWashService.optString("preAuthorizationAmount");
                String activationMethod          = jsonCarWashService.optString("activationMethod");
                String nayaxMachineId            = jsonCarWashService.optString("nayaxMachineId");
                String timeCharge                = jsonCarWashService.optString("timeCharge");
                String posType                   = jsonCarWashService.optString("posType");
                String barcodeType               = jsonCarWashService.optString("barcodeType");
                String barcodePercentWidth       = jsonCarWashService.optString("barcodePercentWidth");

                String textColorService          = jsonCarWashService.optString("textColorService");
                String gradientTopColorService   = jsonCarWashService.optString("gradientTopColorService");
                String gradientBottomColorService = jsonCarWashService.optString("gradientBottomColorService");

                // The argument order must match the constructor's nineteen parameters exactly,
                // because every value is a String and a swap would not fail to compile.
                services.add(new CarWashFleetServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount,
                    price, perMinute, preAuthorizationAmount, activationMethod, nayaxMachineId, timeCharge, posType, barcodeType, barcodePercentWidth,
                    textColorService, gradientTopColorService, gradientBottomColorService));
            }

            // Auto-populate the service, if the location only has one
            if (services.size() == 1) {
                // Process wash service selection here
                processWashServiceSelection(services.get(0));
            }

            // The adapter receives the fragment's context and the shared services list. A new
            // adapter is created on every refresh rather than reusing an earlier one.
            CarWashFleetServiceItemArrayAdapter carWashFleetServiceItemArrayAdapter = new CarWashFleetServiceItemArrayAdapter(context, R.layout.list_row_car_wash_service_item, services);

            // Set array adapter
            listView.setAdapter(carWashFleetServiceItemArrayAdapter);

            // Notify adapter that data has changed. Mark for re-layout
            carWashFleetServiceItemArrayAdapter.notifyDataSetChanged();

            // Only the empty case changes visibility here. In the non-empty case the success
            // listener has already shown the list before calling this method.
            if (services.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        } catch (JSONException ex) {
            // A malformed element replaces the list with an error message, even if some rows were
            // already parsed.
            Log.e("ERROR", "Exception Occurred... Message [" + ex.getMessage() + "]");
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }


    //******************************************************************************
    // Service Item
    //******************************************************************************

    public class CarWashFleetServiceItem {
        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String price;
        private String perMinute;
        private String preAuthorizationAmount;
        private String activationMethod;
        private String nayaxMachineId;
        private String timeCharge;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;

        private String textColorService;
        private String gradientTopColorService;
        private String gradientBottomColorService;

        /**
         * Stores each argument unchanged. Callers pass optString results, so fields are never null
         * when built in refreshCarWashServices.
         */
        public CarWashFleetServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName,
                                       String programCount, String price, String perMinute, String preAuthorizationAmount, String activationMethod,
                                       String nayaxMachineId, String timeCharge, String posType, String barcodeType, String barcodePercentWidth,
                                       String textColorService, String gradientTopColorService, String gradientBottomColorService) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.price = price;
            this.perMinute = perMinute;
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.timeCharge = timeCharge;
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
            this.textColorService = textColorService;
            this.gradientTopColorService = gradientTopColorService;
            this.gradientBottomColorService = gradientBottomColorService;
        }

        public String getServiceId() {
            return this.serviceId;
        }

        public String getServiceName() {
            return this.serviceName;
        }

        public String getCheckRestrictions() {
            return this.checkRestrictions;
        }

        public String getComingSoon() {
            return this.comingSoon;
        }

        public String getProgramId() {
            return this.programId;
        }

        public String getProgramName() {
            return this.programName;
        }

        public String getProgramCount() {
            return this.programCount;
        }

        public String getPrice() {
            return this.price;
        }

        public String getPerMinute() {
            return this.perMinute;
        }

        public String getPreAuthorizationAmount() {
            return this.preAuthorizationAmount;
        }

        public String getActivationMethod() {
            return this.activationMethod;
        }

        public String getNayaxMachineId() {
            return this.nayaxMachineId;
        }

        public String getTimeCharge() {
            return this.timeCharge;
        }

        public String getPosType() {
            return this.posType;
        }

        public String getBarcodeType() {
            return this.barcodeType;
        }

        public String getBarcodePercentWidth() {
            return this.barcodePercentWidth;
        }

        public String getTextColorService() {
            return this.textColorService;
        }

        public String getGradientTopColorService() {
            return this.gradientTopColorService;
        }

        public String getGradientBottomColorService() {
            return this.gradientBottomColorService;
        }
    }


    //******************************************************************************
    // Customized Adapter for ListView
    //******************************************************************************

    public class CarWashFleetServiceItemArrayAdapter extends ArrayAdapter<CarWashFleetServiceItem> {
        /**
         * Shadows the fragment's context field. Inside this class, getDrawable calls use this
         * copy.
         */
        private final Context context;
        private final int resourceId;
        private final List<CarWashFleetServiceItem> values;

        public CarWashFleetServiceItemArrayAdapter(Context context, int resource, List<CarWashFleetServiceItem> values) {
            super(context, resource, values);
            this.context = context;
            this.resourceId = resource;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // If the adapter's context is null, the inflater falls back to the activity, then to
            // the AppManager instance used as a Context. Only the inflater uses this fallback.
            Context currentContext = context;

            if (currentContext == null) {
                if (getActivity() == null) {
                    currentContext = AppManager.getInstance();
                } else {
                    currentContext = getActivity();
                }
            }

            LayoutInflater inflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated for every call, and convertView is not reused.
            View rowView = inflater.inflate(resourceId, parent, false);
            final CarWashFleetServiceItem item = values.get(position);

            final String sServiceId                 = item.getServiceId();
            final String sServiceName               = item.getServiceName();
            final String sCheckRestrictions         = item.getCheckRestrictions();
            final String sComingSoon                = item.getComingSoon();
            final String sProgramId                 = item.getProgramId();
            final String sProgramCount              = item.getProgramCount();
            final String sActivationMethod          = item.getActivationMethod();
            final String sNayaxMachineId            = item.getNayaxMachineId();

            final String sTextColorService          = item.getTextColorService();
            final String sGradientTopColorService   = item.getGradientTopColorService();
            final String sGradientBottomColorService = item.getGradientBottomColorService();

            // White is used unless the service supplies a colour containing "rgb".
            int textColorService = Color.WHITE;

            // "null" is the text optString returns for a JSON null, so it is excluded alongside
            // null and "".
            if ( (sTextColorService != null) && (!"null".equals(sTextColorService)) &&
                 (!sTextColorService.isEmpty()) && (sTextColorService.indexOf("rgb") >= 0) ) {
                textColorService = AppManager.getInstance().getColorWithRGB(sTextColorService);
            }

            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId + "], Program Count [" + sProgramCount + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");


            TextView serviceNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_item_name);
            serviceNameTextView.setText(sServiceName);
            serviceNameTextView.setTextColor(textColorService);

            TextView priceTextView = (TextView) rowView.findViewById(R.id.text_car_wash_item_price);
            // The price view is always hidden in this list. Prices are carried forward through the
            // bundle instead.
            priceTextView.setVisibility(View.GONE);

            //************************************************************************************
            // Set custom color settings
            //************************************************************************************

            // Button Color
            JSONObject jsonStyles = AppManager.getInstance().appContent.optJSONObject("styles");

            // A missing key yields "", which makes the button-colour branch below fail its test
            // and fall through to the default drawable.
            final String carWashMembershipButtonColor = jsonStyles.optString("carWashMembershipButtonColor");

            Drawable newDrawable;

            // The gradient is used only when both the top and bottom colours pass the same null,
            // "null", empty and "rgb" tests.
            boolean gradientTopColorServiceEnabled    = false;
            boolean gradientBottomColorServiceEnabled = false;

            if ( (sGradientTopColorService    != null) && (!"null".equals(sGradientTopColorService))    &&
                 (!sGradientTopColorService.isEmpty())  && (sGradientTopColorService.indexOf("rgb") >= 0) ) {
                gradientTopColorServiceEnabled = true;
            }

            if ( (sGradientBottomColorService != null) && (!"null".equals(sGradientBottomColorService)) &&
                 (!sGradientBottomColorService.isEmpty())  && (sGradientBottomColorService.indexOf("rgb") >= 0) ) {
                gradientBottomColorServiceEnabled = true;
            }

            // Backgrounds are chosen in this order: coming soon, gradient, custom button colour,
            // default drawable. For example, comingSoon "N" with only a top colour set skips the
            // gradient and uses the button colour if that contains "rgb".
            if (sComingSoon.equals("Y")) {
                // Service is not yet available... background is "coming soon" drawable
                newDrawable= ContextCompat.getDrawable(this.context, R.drawable.background_car_wash_membership_list_item_disabled);

            } else if ( gradientTopColorServiceEnabled && gradientBottomColorServiceEnabled) {
                // Gradient Background
                int[] gradientColorsArray = {
                        AppManager.getInstance().getColorWithRGB(sGradientTopColorService),
                        AppManager.getInstance().getColorWithRGB(sGradientBottomColorService)
                };

                // TOP_BOTTOM places the first array entry, the top colour, at the top edge.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColorsArray);
                // Corner Radius
                gradientDrawable.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue(8) );
                // Shape Rectangle
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                newDrawable = gradientDrawable;

            } else if ( (!carWashMembershipButtonColor.isEmpty()) && (carWashMembershipButtonColor.indexOf("rgb") >= 0) ) {
                // 8 dp rounded corner background drawable with custom button color
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                // Gives a solid rounded rectangle with the same 8 dp corners as the gradient case,
                // filled with the styles button colour.
                GradientDrawable generalDrawable = new GradientDrawable();

                // Set Radius
                generalDrawable.setCornerRadius( AppManager.getInstance().getPixelValueFromDpValue(8) );
                // Set Shape
                generalDrawable.setShape(GradientDrawable.RECTANGLE);
                // Set Color
                generalDrawable.setColor(buttonColor);

                newDrawable = generalDrawable;
            } else {
                // Rounded corner background drawable with default colors
                newDrawable= ContextCompat.getDrawable(this.context, R.drawable.background_car_wash_membership_list_item);
            }

            // Set drawable
            rowView.setBackground(newDrawable);

            //**********************************************************************************************
            // Click Listeners for ListView
            //**********************************************************************************************

            rowView.setOnClickListener(new View.OnClickListener() {
                // The listener captures this row's item, so a tap always selects the service shown
                // on the row that was tapped.
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");

                    // Play Click Sound
                    v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                    processWashServiceSelection(item);
                }
            });

            return rowView;
        }
    }


    //******************************************************************************
    // Process Wash Service Selection
    //******************************************************************************

    private void processWashServiceSelection(CarWashFleetServiceItem item) {
        Log.i("INFO", "Process Wash Service Selection... Service ID [" + item.getServiceId() + "]");

        final String serviceId = item.getServiceId();
        final String serviceName = item.getServiceName();
        final String checkRestrictions = item.getCheckRestrictions();
        final String programId = item.getProgramId();
        final String programName = item.getProgramName();
        final String programCount = item.getProgramCount();
        final String price = item.getPrice();
        final String perMinute = item.getPerMinute();
        final String preAuthorizationAmount = item.getPreAuthorizationAmount();
        final String activationMethod = item.getActivationMethod();
        final String nayaxMachineId = item.getNayaxMachineId();
        final String timeCharge = item.getTimeCharge();
        final String comingSoon = item.getComingSoon();
        final String posType = item.getPosType();
        final String barcodeType = item.getBarcodeType();
        final String barcodePercentWidth = item.getBarcodePercentWidth();

        // Retrieve the bundle data
        HashMap<String, String> bundleMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Set the selected service ID in the bundle
        bundleMap.put("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID", serviceId);

        // A coming-soon service only shows a dialog, even when its restrictions or program values
        // are set.
        if (comingSoon.equals("Y")) {
            // Display a "coming soon" alert message
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + serviceName + "\" service is not yet available at this location, but it's coming soon. " +
                    "Please stay tuned to take advantage of this service in the near future!");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();

        } else if (checkRestrictions.equals("Y")) {
            // Go directly to the "restrictions" page
            ((TabsActivity) getActivity()).displayFragment("CarWashFleetRestrictions", "", false, bundleMap);

        } else if (!programCount.isEmpty() && Integer.valueOf(programCount) > 1) {
            // Go to the "select program" page
            ((TabsActivity) getActivity()).displayFragment("CarWashFleetSelectProgram", "", false, bundleMap);

        } else {
            // Only one program for the selected service
            // Put program related values in the bundle
            bundleMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", programId);
            // In the single-program case the item's own program fields are used as the selected
            // program.
            bundleMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", programName);
            bundleMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE", price);
            bundleMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PER_MINUTE", perMinute);
            bundleMap.put("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
            bundleMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", activationMethod);
            bundleMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", nayaxMachineId);
            bundleMap.put("com.jalvator.Washlink.KEY_TIME_CHARGE", timeCharge);
            bundleMap.put("com.jalvator.Washlink.KEY_POS_TYPE", posType);
            bundleMap.put("com.jalvator.Washlink.KEY_BARCODE_TYPE", barcodeType);
            bundleMap.put("com.jalvator.Washlink.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);

            // Comparisons are exact and case-sensitive. Any other value, including "", opens the
            // wash code page.
            if (activationMethod.equals("attendant")) {
                // Go to the "Attendant Scan Barcode" page
                ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, bundleMap);

            } else if (activationMethod.equals("nayax")) {
                // Go to the "Nayax" page
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetNayax", "", false, bundleMap);

            } else if (activationMethod.equals("qrcodeautomatic")) {
                // Go to the "QR Code Automatic" page
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "", false, bundleMap);

            } else {
                // Go to the "Wash Code" page
                ((TabsActivity) getActivity()).displayFragment("CarWashFleetWashCode", "", false, bundleMap);
            }
        }
    }


    //******************************************************************************
    // Web Service to get Car Wash Services for selected location
    //******************************************************************************

    private void getCarWashServicesFleet() {
        Log.i("INFO", "Get Car Wash Services...");

        // Clear ListView and show "Loading..." message
        listView.setVisibility(View.GONE);
        // Loading text replaces the list until the response or error listener changes it.
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        // Set Volley retry policy...
        //     Default timeout is: DefaultRetryPolicy.DEFAULT_TIMEOUT_MS
        //     Default number of retries is: DefaultRetryPolicy.DEFAULT_MAX_RETRIES
        //     Default back off multiplier is: DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        int socketTimeoutInMilliseconds = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // Volley sends at most maxNumberOfRetries + 1 attempts, so -1 means it never retries; a
        // failure, or a request that stalls past the timeout, goes straight to errorListener.
        int maxNumberOfRetries = -1;
        // With retries disabled, the multiplier never scales the timeout. Each request gets a
        // single attempt at the default timeout.
        float backoffMultiplier = 1.0f;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeoutInMilliseconds, maxNumberOfRetries, backoffMultiplier);

        // Missing preferences become "", and those empty values are still sent as query
        // parameters.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String emailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String fleetAccountId = AppManager.getInstance().appContent.optJSONObject("carwashfleet").optString("fleetAccountId");

        String url = "https://api.carservice.example/ws/mobile/getcarwashservicesfleet.php?appid="+AppManager.getInstance().getAppId()+"&locationid="+Uri.encode(locationId)+"&email="+Uri.encode(emailAddress)+"&fleetaccountid="+Uri.encode(fleetAccountId);

        Response.Listener<JSONArray> successListener = new  Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Services Fleet) = [" + response.toString() + "]");

                // The response is stored before the detach check, so it is kept even when no
                // refresh follows.
                jsonCarWashServices = response;
                // After detach the views may be gone, so the listener returns without refreshing.
                if (context == null || getActivity() == null) {
                    return;
                }
                // The list is shown before refreshing. refreshCarWashServices hides it again if
                // the result is empty or malformed.
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                // Refresh services in list
                refreshCarWashServices();
            }
        };

        Response.ErrorListener errorListener = new  Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services Fleet)... Error Message [" + error.getMessage() + "]");
                // Unlike the success path, no detach check runs here. Only the message text
                // changes, and the list stays hidden from the loading step.
                infoMessage.setText("Error Retrieving\nCar Wash Services");

                // *********** Volley Errors ************
                // TimeoutError
                // NoConnectionError
                // AuthFailureError
                // ServerError
                // NetworkError
                // ParseError
                // ***************************************

            }
        };

        // Request a JSON array response and add the X-Beacon-Mobile-Access-Token header value
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, url, null, successListener, errorListener) {

            // Provide Custom HTTP Headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built on each call, so the current access token from AppManager is
                // sent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Prevent Volley from caching the response
        jsObjRequest.setShouldCache(false);

        // Set Volley retry policy with values set above
        jsObjRequest.setRetryPolicy(retryPolicy);

        // Add request to the queue
        AppManager.getInstance().httpRequestQueue.add(jsObjRequest);

        // The log is written right after queuing, before any response is received.
        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

}
