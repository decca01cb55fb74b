/*
 * Shows the car wash services for the current location and sends the user on to the next screen
 * once one is picked. onViewCreated styles the screen from AppManager's app content, then
 * getCarWashServices fetches a JSON array with Volley. The response is kept in
 * jsonCarWashServices, and refreshCarWashServices turns each entry into a CarWashServiceItem and
 * binds the list through CarWashServiceItemArrayAdapter. A row tap, or a lone service, goes to
 * processWashServiceSelection, which copies the item's settings into the "BUNDLE_PARAMETERS_MAP"
 * argument map and asks TabsActivity to show the matching fragment. The context field is set on
 * attach and cleared on detach, so later code falls back to the activity or the AppManager
 * instance when it is null.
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
import android.view.SoundEffectConstants;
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashServicesSelectServiceFragment extends Fragment {

    /**
     * Host context stored by onAttachToContext and set to null in onDetach; code that runs after
     * an asynchronous callback checks it for null before use.
     */
    Context context;

    /**
     * Container whose background becomes the loaded, and possibly blurred, background image.
     */
    FrameLayout frameLayout;

    /**
     * Last array returned by the services web call; refreshCarWashServices rebuilds the list from
     * it, so it must be set before that method runs.
     */
    JSONArray jsonCarWashServices;

    /**
     * Parsed rows shown by the list; the same list object is handed to the adapter, so clearing
     * and refilling it changes what the adapter holds.
     */
    ArrayList<CarWashServiceItem> services = new ArrayList<>();

    ListView listView;

    /**
     * Status line that takes the list's place while loading, on a request error and when no
     * services come back.
     */
    TextView infoMessage;


    /**
     * Both onAttach overloads end in onAttachToContext, so the context field is set whichever one
     * the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesSelectServiceFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashServicesSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashServicesSelectServiceFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesSelectServiceFragment onCreateView...");
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_car_wash_services_select_service, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesSelectServiceFragment onViewCreated...");
        // A JSONException from either getJSONObject call ("styles" or "carwashservices") skips
        // everything after it in this block, including the service fetch.
        try {

            JSONObject jsonAppContentStyles = AppManager.getInstance().appContent.getJSONObject("styles");
            String backgroundImageUrl = jsonAppContentStyles.optString("viewBackgroundImageUrl", null);

            // This ImageView is never added to the layout; it only serves as Picasso's target, so
            // the loaded drawable can then be set as the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = view.findViewById(R.id.fragment_car_wash_services_select_service_container);

            // Loading is asynchronous; the background is applied only in onSuccess, and on failure
            // the container keeps its layout background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // If blur image is indicated, then blur the background image...
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // The blur runs when "viewBackgroundImageBlur" is empty or "Y", so blurring is
                    // the default; any other value uses the image unchanged.
                    if (viewBackgroundImageBlur.isEmpty() || !viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y") ){
                        try{
                            // The cast relies on the drawable left in the ImageView after loading
                            // being a BitmapDrawable.
                            Bitmap bitmap = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // The bitmap is shrunk to a quarter, blurred, then scaled back up four
                            // times, so the blur works on fewer pixels. For example, 800x600
                            // becomes 200x150 and returns as 800x600, while an 801 pixel width
                            // truncates to 200 and comes back as 800.
                            int width = (int)(bitmap.getWidth() * 0.25);
                            int height = (int)(bitmap.getHeight() * 0.25);
                            Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                            Bitmap outputBitmap = AppManager.getInstance().blurImage(inputBitmap);
                            width = (int)(outputBitmap.getWidth() * 4.0);
                            height = (int)(outputBitmap.getHeight() * 4.0);
                            outputBitmap = Bitmap.createScaledBitmap(outputBitmap, width, height, false);
                            backgroundImage.setImageBitmap(outputBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError oome){
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                    else{
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            JSONObject jsonAppContentCarwashservices = AppManager.getInstance().appContent.getJSONObject("carwashservices");
            String logoImageUrl = jsonAppContentCarwashservices.optString("carWashLogoImageUrl");
            final ImageView logoImage = view.findViewById(R.id.img_car_wash_services_app_logo);
            // The logo is loaded only for a non-blank URL; otherwise the ImageView keeps whatever
            // the layout gives it.
            if (!logoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(logoImageUrl).into(logoImage);
            }

            TextView carWashServiceQuestion = view.findViewById(R.id.text_car_wash_services_service_question);
            String singleWashServicesQuestion = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashServicesQuestion");
            // The question text is replaced only when the style is set; an empty value keeps the
            // layout's own text.
            if (!singleWashServicesQuestion.isEmpty()){
                carWashServiceQuestion.setText(singleWashServicesQuestion);
            }

            // Precondition: the arguments must carry a HashMap under "BUNDLE_PARAMETERS_MAP"; this
            // screen reads the location name from it, and selections write into it.
            HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

            String locationName = parametersMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");
            TextView locationNameTextView = view.findViewById(R.id.text_car_wash_services_location_name);
            locationNameTextView.setText(locationName);

            // Show location name if multiple locations...
            int locationCount = AppManager.getInstance().appContent.optJSONArray("locations").length();
            // The location name appears only when the app has more than one location; with exactly
            // one it is hidden.
            int visibility = locationCount > 1 ? View.VISIBLE : View.GONE;
            locationNameTextView.setVisibility(visibility);

            infoMessage = view.findViewById(R.id.text_car_wash_services_select_service_info_message);
            listView = view.findViewById(R.id.listview_car_wash_services);

            // Starts the asynchronous fetch; the list is filled later, when the Volley response
            // reaches refreshCarWashServices.
            getCarWashServices();

            // Update membership text color...
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // The colour is applied only when the value contains "rgb"; AppManager.getColorWithRGB
            // parses it into a colour int.
            if (!carWashMembershipTextColor.isEmpty() && (carWashMembershipTextColor.indexOf("rgb") >= 0)){
                int solidColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                carWashServiceQuestion.setTextColor(solidColor);
                locationNameTextView.setTextColor(solidColor);
            }

            // The animations are loaded from the stored context, which is still set at this point
            // because the fragment is attached.
            final Animation slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            final Animation slideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            final Animation slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            logoImage.startAnimation(slideInTop);
            locationNameTextView.startAnimation(slideInLeft);
            carWashServiceQuestion.startAnimation(slideInLeft);
            listView.startAnimation(slideInBottom);
        }
        catch(JSONException jsonException){
            Log.e("ERROR", "Exception [" + jsonException.getClass().getSimpleName() + "] Occurred... Message [" + jsonException.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashServicesSelectServiceFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashServicesSelectServiceFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashServicesSelectServiceFragment onDetach...");
        super.onDetach();
        // Cleared so the fragment holds no detached context; refreshCarWashServices and the
        // adapter fall back to getActivity() or the AppManager instance.
        context = null;
    }

    /**
     * Rebuilds services from jsonCarWashServices, binds a new adapter and shows the empty message
     * when nothing came back. getCarWashServices calls it from the Volley response.
     */
    private void refreshCarWashServices(){

        Log.i("INFO", "Refresh Car Wash Services...");

        // Cleared first so a second refresh does not append duplicates of every service.
        services.clear();

        for(int i = 0; i < jsonCarWashServices.length(); ++i){

            JSONObject service = jsonCarWashServices.optJSONObject(i);

            // optString returns "" for a missing key and "null" for a JSON null, so every field
            // stays a non-null String and the later equals("Y") checks do not hit a null.
            String serviceId = service.optString("serviceId");
            String serviceName = service.optString("serviceName");
            String checkRestrictions = service.optString("checkRestrictions");
            String comingSoon = service.optString("comingSoon");
            String programId = service.optString("programId");
            String programName = service.optString("programName");
            String programCount = service.optString("programCount");
            String programPrice = service.optString("price");
            String discountPrice = service.optString("discountPrice");
            String programPerMinute = service.optString("perMinute");
            String preAuthorizationAmount = service.optString("preAuthorizationAmount");
            String hidePrice = service.optString("hidePrice");
            String timeCharge = service.optString("timeCharge");
            String activationMethod = service.optString("activationMethod");
            String nayaxMachineId = service.optString("nayaxMachineId");
            String applyDiscount = service.optString("applyDiscount");
            String variablePricing = service.optString("variablePricing");
            String hasExtras = service.optString("hasExtras");
            String vehicleRequired = service.optString("vehicleRequired");
            String textColorService = service.optString("textColorService");
            String gradientTopColorService = service.optString("gradientTopColorService");
            String gradientBottomColorService = service.optString("gradientBottomColorService");
            String posType = service.optString("posType");
            String barcodeType = service.optString("barcodeType");
            String barcodePercentWidth= service.optString("barcodePercentWidth");
            String checkOutOfService = service.optString("checkOutOfService");
            String applySalesTax = service.optString("applySalesTax");
            String salesTaxAmount = service.optString("salesTaxAmount");
            String rainCheckEnabled = service.optString("rainCheckEnabled");
            String lightShowControl = service.optString("lightShowControl");

            // The arguments are positional Strings in the constructor's order; swapping two of
            // them still compiles and silently mixes the fields up.
            services.add(new CarWashServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, programPrice, discountPrice, programPerMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, applyDiscount, variablePricing, hasExtras, vehicleRequired, textColorService, gradientTopColorService, gradientBottomColorService, posType, barcodeType, barcodePercentWidth, checkOutOfService, applySalesTax, salesTaxAmount, rainCheckEnabled, lightShowControl));

        }

        // With exactly one service, selection happens right away and navigation starts before the
        // adapter is even set; with zero or several, the user picks a row.
        if (services.size() == 1){

            // Only one Car Wash Service, auto select service item...
            CarWashServiceItem serviceItem = services.get(0);
            processWashServiceSelection(serviceItem);
        }

        // The context field may already be null if the response arrives after onDetach, so the
        // activity is tried next and the AppManager instance last.
        Context currentContext = context;
        if (currentContext == null){
            if (getActivity() == null) { currentContext = AppManager.getInstance(); }
            else { currentContext = getActivity(); }
        }

        CarWashServiceItemArrayAdapter arrayAdapter = new CarWashServiceItemArrayAdapter(currentContext, R.layout.list_row_car_wash_service_item, services);
        listView.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();

        // An empty array hides the list again after the response handler showed it, and the status
        // line reads "No Services Available".
        if (services.isEmpty()){
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Services Available");
        }
    }

    /**
     * Routes a chosen service to its next screen and fills the argument map that screen reads.
     * Called from a row tap and from the single-service case in refreshCarWashServices.
     */
    private void processWashServiceSelection(CarWashServiceItem serviceItem){

        Log.i("INFO", "Process Wash Service Selection... Service ID [" + serviceItem.getServiceId() + "]");

        String sSelectedServiceId = serviceItem.getServiceId();
        String sSelectedServiceName = serviceItem.getServiceName();
        String sCheckRestrictions = serviceItem.getCheckRestrictions();
        String sComingSoon = serviceItem.getComingSoon();
        String sSelectedProgramId = serviceItem.getProgramId();
        String sSelectedProgramName = serviceItem.getProgramName();
        String sSelectedProgramPrice = serviceItem.getPrice();
        String sSelectedDiscountPrice = serviceItem.getDiscountPrice();
        String sSelectedProgramPerMinute = serviceItem.getPerMinute();
        String sPreAuthorizationAmount = serviceItem.getPreAuthorizationAmount();
        String sHidePrice = serviceItem.getHidePrice();
        String sTimeCharge = serviceItem.getTimeCharge();
        String sProgramCount = serviceItem.getProgramCount();
        String sActivationMethod = serviceItem.getActivationMethod();
        String sNayaxMachineId = serviceItem.getNayaxMachineId();
        String sApplyDiscount = serviceItem.getApplyDiscount();
        String sVariablePricing = serviceItem.getVariablePricing();
        String sHasExtras = serviceItem.getHasExtras();
        String sVehicleRequired = serviceItem.getVehicleRequired();
        String sPosType = serviceItem.getPosType();
        String sBarcodeType = serviceItem.getBarcodeType();
        String sBarcodePercentWidth = serviceItem.getBarcodePercentWidth();
        String sCheckOutOfService = serviceItem.getCheckOutOfService();
        String sApplySalesTax = serviceItem.getApplySalesTax();
        String sSalesTaxAmount = serviceItem.getSalesTaxAmount();
        String sRainCheckEnabled = serviceItem.getRainCheckEnabled();
        String sLightShowControl = serviceItem.getLightShowControl();

        // The map comes from the arguments and is passed to whichever fragment is shown next; the
        // selected service id goes in on every path, even the coming-soon one.
        HashMap<String,String> parametersMap = (HashMap<String,String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID", sSelectedServiceId);

        // Checks run in a fixed order: coming soon, then restrictions, then multiple programs,
        // then the single-program path. The first match wins, so a coming-soon service never
        // reaches its restrictions screen.
        if (sComingSoon.equals("Y")) {

            // A coming-soon service only gets an informational dialog; dismissing it leaves the
            // user on this list.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + sSelectedServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        else if (sCheckRestrictions.equals("Y")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesRestrictions", "", false, parametersMap);
        }
        else if (!sProgramCount.isEmpty() && Integer.valueOf(sProgramCount) > 1) {
            ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectProgram", "", false, parametersMap);
        }
        else {
            // Only the single-program path copies the program and pricing fields, so the screens
            // after it read them from the map.
            parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", sSelectedProgramId);
            parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", sSelectedProgramName);
            parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE", sSelectedProgramPrice);
            parametersMap.put("com.jalvator.Washlink.KEY_DISCOUNT_PRICE", sSelectedDiscountPrice);
            parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PER_MINUTE", sSelectedProgramPerMinute);
            parametersMap.put("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount);
            parametersMap.put("com.jalvator.Washlink.KEY_HIDE_PRICE", sHidePrice);
            parametersMap.put("com.jalvator.Washlink.KEY_TIME_CHARGE", sTimeCharge);
            parametersMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", sActivationMethod);
            parametersMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
            parametersMap.put("com.jalvator.Washlink.KEY_APPLY_DISCOUNT", sApplyDiscount);
            parametersMap.put("com.jalvator.Washlink.KEY_VARIABLE_PRICING", sVariablePricing);
            parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_REQUIRED", sVehicleRequired);
            parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", sPosType);
            parametersMap.put("com.jalvator.Washlink.KEY_BARCODE_TYPE", sBarcodeType);
            parametersMap.put("com.jalvator.Washlink.KEY_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
            parametersMap.put("com.jalvator.Washlink.KEY_CHECK_OUT_OF_SERVICE", sCheckOutOfService);
            parametersMap.put("com.jalvator.Washlink.KEY_APPLY_SALES_TAX", sApplySalesTax);
            parametersMap.put("com.jalvator.Washlink.KEY_SALES_TAX_AMOUNT", sSalesTaxAmount);
            parametersMap.put("com.jalvator.Washlink.KEY_RAIN_CHECK_ENABLED", sRainCheckEnabled);

            // After the map is filled, extras come first, then the light-show screen, then
            // check-in, and payment last.
            if (sHasExtras.equals("Y")) {
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectExtras", "", false, parametersMap);
            }
            else{
                if (sLightShowControl.equals("Y")) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashServicesLightShows", "", false, parametersMap);
                }
                else{

                    // If checking in right after menu, show Check In fragment...
                    String singleWashCheckInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                    // Requiring a non-empty value before equals("Y") makes only an exact "Y"
                    // choose check-in.
                    if (!singleWashCheckInAfterMenu.isEmpty() && singleWashCheckInAfterMenu.equals("Y")){
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, parametersMap);
                    }
                    else{

                        // The payment screen defaults to the Stripe fragment and is replaced when
                        // Constants.PAYMENT_PROCESSOR is REALEX or MONERIS.
                        String payment = "CarWashServicesPaymentStripe";

                        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX){
                            payment = "CarWashServicesPaymentRealex";
                        }

                        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS){
                            payment = "CarWashServicesPaymentMoneris";
                        }

                        ((TabsActivity) getActivity()).displayFragment(payment, "", false, parametersMap);
                    }
                }
            }
        }
    }

    /**
     * Requests the services for the stored location and user. The list stays hidden while loading,
     * and the status line reports progress or failure.
     */
    private void getCarWashServices() {

        Log.i("INFO","Get Car Wash Services...");

        // The list stays hidden until a response arrives; the response handler turns it back on.
        listView.setVisibility(View.GONE);
        infoMessage.setVisibility(View.VISIBLE);
        infoMessage.setText("Loading...");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Location id and user email come from shared preferences and default to "" when they were
        // never saved.
        final String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        final String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // The query carries the app id, the location id and the email; only the email is passed
        // through Uri.encode.
        final String url = "https://www.mobile-services.example/ws/mobile/getcarwashservicespurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(sUserEmailAddress);

        Response.Listener responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + response.toString() + "]");

                // The array is kept in the field so refreshCarWashServices can rebuild rows from
                // it.
                jsonCarWashServices = response;
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);

                refreshCarWashServices();
            }
        };

        // On failure the list stays hidden and the status line shows the error text; no retry is
        // made.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");
                infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headerMap = new HashMap<String,String>();
                headerMap.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerMap;
            }
        };

        // With caching off, every call to this method goes to the network instead of reusing an
        // earlier response.
        jsonArrayRequest.setShouldCache(false);

        // The request is queued on the shared AppManager queue, and Volley delivers the listeners'
        // results on the main thread.
        AppManager.getInstance().httpRequestQueue.add(jsonArrayRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
    }

    /**
     * Builds one row per CarWashServiceItem: name, price text, colours and background. Each row's
     * click handler sends its item to processWashServiceSelection, the same path as the
     * single-service auto-select.
     */
    public class CarWashServiceItemArrayAdapter extends ArrayAdapter<CarWashServiceItem> {

        private final Context context;
        private final int resourceId;
        /**
         * The same list object the fragment passes in, so its contents follow the fragment's
         * services list.
         */
        private final List<CarWashServiceItem> values;

        public CarWashServiceItemArrayAdapter(Context context, int resourceId, List<CarWashServiceItem> values){
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            Context currentContext = context;

            // The same fallback as in refreshCarWashServices: the activity, then the AppManager
            // instance, when no context was passed.
            if (currentContext == null){
                if (getActivity() == null) { currentContext = AppManager.getInstance(); } else { currentContext = getActivity(); }
            }

            LayoutInflater inflater = (LayoutInflater) currentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(resourceId, parent, false);

            final CarWashServiceItem carWashServiceItem = values.get(position);
            String  sServiceId  = carWashServiceItem.getServiceId();
            String  sServiceName = carWashServiceItem.getServiceName();
            String  sCheckRestrictions = carWashServiceItem.getCheckRestrictions();
            String  sComingSoon = carWashServiceItem.getComingSoon();
            final String sProgramId  = carWashServiceItem.getProgramId();
            String  sProgramName = carWashServiceItem.getProgramName();
            String  sProgramCount = carWashServiceItem.getProgramCount();
            String  sPrice = carWashServiceItem.getPrice();
            String  sDiscountPrice = carWashServiceItem.getDiscountPrice();
            String  sPerMinute = carWashServiceItem.getPerMinute();
            String  sPreAuthorizationAmount = carWashServiceItem.getPreAuthorizationAmount();
            String  sHidePrice = carWashServiceItem.getHidePrice();
            String  sActivationMethod = carWashServiceItem.getActivationMethod();
            String  sNayaxMachineId  = carWashServiceItem.getNayaxMachineId();
            String  sApplyDiscount  = carWashServiceItem.getApplyDiscount();
            String  sVariablePricing = carWashServiceItem.getVariablePricing();
            String  sTextColorService = carWashServiceItem.getTextColorService();
            String  sGradientTopColorService = carWashServiceItem.getGradientTopColorService();
            String  sGradientBottomColorService = carWashServiceItem.getGradientBottomColorService();

            Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions +
                    "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Program Count [" + sProgramCount + "], Price [" + sPrice + "], " +
                    "Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "], Pre Authorization Amount [" + sPreAuthorizationAmount + "]");

            // Rows default to white text; a service colour replaces it only when it is non-null,
            // not the literal "null", non-empty and contains "rgb".
            int textColor = Color.rgb(0xFF, 0xFF, 0xFF);
            if (sTextColorService != null && !"null".equals(sTextColorService) && !sTextColorService.isEmpty() && (sTextColorService.indexOf("rgb") >= 0)) {
                textColor = AppManager.getInstance().getColorWithRGB(sTextColorService);
            }
            final TextView textViewItemName = (TextView) rowView.findViewById(R.id.text_car_wash_item_name);
            textViewItemName.setText(sServiceName);
            textViewItemName.setTextColor(textColor);

            TextView textViewItemPrice = (TextView) rowView.findViewById(R.id.text_car_wash_item_price);
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            boolean hideRowPricesSetting = false;
            // A global "Y" hides the price on every row, on top of each service's own hidePrice
            // flag.
            String singleWashServicesHideRowPrices = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashServicesHideRowPrices");
            if (!singleWashServicesHideRowPrices.isEmpty()){
                hideRowPricesSetting = singleWashServicesHideRowPrices.equals("Y") ? true : false;
            }
            String itemPrice = "";
            // An empty programCount counts as one program, as on the selection path. A non-numeric
            // programCount still breaks drawing of the row.
            if (!sProgramCount.isEmpty() && Integer.valueOf(sProgramCount) > 1){
                itemPrice =  "Multiple options";
            }
            else if (sApplyDiscount.equals("Y") && !sPrice.equals(sDiscountPrice)){
                itemPrice = currencySymbol + sDiscountPrice.replace(".00", "") + " (Regular Price " + currencySymbol + sPrice.replace(".00", "") + ")";
            }
            else if (sPerMinute.equals("Y")){
                itemPrice = currencySymbol + sPrice.replace(".00", "") + " per minute";
            }
            else{
                itemPrice = currencySymbol + sPrice.replace(".00", "");
            }
            textViewItemPrice.setText(itemPrice);
            // The price is hidden when the service hides it, when the global setting is "Y", or
            // when variable pricing is "Y"; the text is still set either way.
            textViewItemPrice.setVisibility((sHidePrice.equals("Y") || hideRowPricesSetting || sVariablePricing.equals("Y")) ? View.GONE : View.VISIBLE);
            textViewItemPrice.setTextColor(textColor);

            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // A gradient colour counts only when it passes the same null, "null", empty and "rgb"
            // checks as the text colour; both ends must pass for the gradient to be used.
            boolean gradientTopColorServiceValid = ((sGradientTopColorService != null) && !"null".equals(sGradientTopColorService) && !sGradientTopColorService.isEmpty() && (sGradientTopColorService.indexOf("rgb") >= 0));
            boolean gradientBottomColorServiceValid = ((sGradientBottomColorService != null) && !"null".equals(sGradientBottomColorService) && !sGradientBottomColorService.isEmpty() && (sGradientBottomColorService.indexOf("rgb") >= 0));

            Drawable backgroundDrawable = null;

            // Background precedence: a disabled drawable for coming soon, then the service's
            // top-to-bottom gradient, then the default drawable when the global button colour is
            // missing or not "rgb", and otherwise a solid fill of that colour.
            if (sComingSoon.equals("Y")){
                backgroundDrawable = ContextCompat.getDrawable(this.context, R.drawable.background_car_wash_membership_list_item_disabled);
            }
            else if (gradientTopColorServiceValid && gradientBottomColorServiceValid){
                int colors[] = {AppManager.getInstance().getColorWithRGB(sGradientTopColorService),AppManager.getInstance().getColorWithRGB(sGradientBottomColorService)};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                // The 8 dp corner radius is converted to pixels by AppManager so corners look the
                // same across screen densities.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                backgroundDrawable = gradientDrawable;
            }
            else if (carWashMembershipButtonColor.isEmpty() || (carWashMembershipButtonColor.indexOf("rgb")<0)){
                backgroundDrawable = ContextCompat.getDrawable(this.context, R.drawable.background_car_wash_membership_list_item);
            }
            else{
                int solidColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                GradientDrawable gradientDrawable =  new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(solidColor);
                backgroundDrawable = gradientDrawable;
            }

            rowView.setBackground(backgroundDrawable);

            // The listener keeps this row's item, so a tap routes exactly that service through
            // processWashServiceSelection.
            rowView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    processWashServiceSelection(carWashServiceItem);
                }
            });

            return rowView;
        }
    }

    /**
     * Holds one service entry as the strings read from the JSON, with no parsing; callers compare
     * flags such as comingSoon with "Y" and parse programCount themselves.
     */
    public class CarWashServiceItem {

        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String price;
        private String discountPrice;
        private String perMinute;
        private String preAuthorizationAmount;
        private String hidePrice;
        private String timeCharge;
        private String activationMethod;
        private String nayaxMachineId;
        private String applyDiscount;
        private String variablePricing;
        private String hasExtras;
        private String vehicleRequired;
        private String textColorService;
        private String gradientTopColorService;
        private String gradientBottomColorService;
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        private String checkOutOfService;
        private String applySalesTax;
        private String salesTaxAmount;
        private String rainCheckEnabled;
        private String lightShowControl;

        /**
         * The parameter order must match the call in refreshCarWashServices; every field is stored
         * as given.
         */
        public CarWashServiceItem(String sServiceId, String sServiceName, String sCheckRestrictions, String sComingSoon, String sProgramId, String sProgramName, String sProgramCount,
                                  String sProgramPrice, String sDiscountPrice, String sProgramPerMinute, String sPreAuthorizationAmount, String sHidePrice, String sTimeCharge,
                                  String sActivationMethod, String sNayaxMachineId, String sApplyDiscount, String sVariablePricing, String sHasExtras, String sVehicleRequired,
                                  String sTextColorService, String sGradientTopColorService, String sGradientBottomColorService, String sPosType, String sBarcodeType,
                                  String sBarcodePercentWidth, String sCheckOutOfService, String sApplySalesTax, String sSalesTaxAmount, String sRainCheckEnabled, String sLightShowControl) {
            this.serviceId = sServiceId;
            this.serviceName = sServiceName;
            this.checkRestrictions = sCheckRestrictions;
            this.comingSoon = sComingSoon;
            this.programId = sProgramId;
            this.programName = sProgramName;
            this.programCount = sProgramCount;
            this.price = sProgramPrice;
            this.discountPrice = sDiscountPrice;
            this.perMinute = sProgramPerMinute;
            this.preAuthorizationAmount = sPreAuthorizationAmount;
            this.hidePrice = sHidePrice;
            this.timeCharge = sTimeCharge;
            this.activationMethod = sActivationMethod;
            this.nayaxMachineId = sNayaxMachineId;
            this.applyDiscount = sApplyDiscount;
            this.variablePricing = sVariablePricing;
            this.hasExtras = sHasExtras;
            this.vehicleRequired = sVehicleRequired;
            this.textColorService = sTextColorService;
            this.gradientTopColorService = sGradientTopColorService;
            this.gradientBottomColorService = sGradientBottomColorService;
            this.posType = sPosType;
            this.barcodeType = sBarcodeType;
            this.barcodePercentWidth = sBarcodePercentWidth;
            this.checkOutOfService = sCheckOutOfService;
            this.applySalesTax = sApplySalesTax;
            this.salesTaxAmount = sSalesTaxAmount;
            this.rainCheckEnabled = sRainCheckEnabled;
            this.lightShowControl = sLightShowControl;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getCheckRestrictions(){
            return checkRestrictions;
        }

        public String getComingSoon(){
            return comingSoon;
        }

        public String getProgramId(){
            return programId;
        }

        public String getProgramName(){
            return programName;
        }

        public String getProgramCount(){
            return programCount;
        }

        /**
         * Holds the JSON "price" value, which the constructor receives as sProgramPrice and
         * processWashServiceSelection puts in the map as the selected program price.
         */
        public String getPrice(){
            return price;
        }

        public String getDiscountPrice(){
            return discountPrice;
        }

        /**
         * Holds the JSON "perMinute" value; "Y" adds "per minute" to the row's price text.
         */
        public String getPerMinute(){
            return perMinute;
        }

        public String getPreAuthorizationAmount(){
            return preAuthorizationAmount;
        }

        public String getHidePrice(){
            return hidePrice;
        }

        public String getTimeCharge(){
            return timeCharge;
        }

        public String getActivationMethod(){
            return activationMethod;
        }

        public String getNayaxMachineId(){
            return nayaxMachineId;
        }

        public String getApplyDiscount(){
            return applyDiscount;
        }

        public String getVariablePricing(){
            return variablePricing;
        }

        /**
         * Read only by processWashServiceSelection, where "Y" sends the user to the extras screen.
         */
        public String getHasExtras(){
            return hasExtras;
        }

        public String getVehicleRequired(){
            return vehicleRequired;
        }

        public String getTextColorService(){
            return textColorService;
        }

        public String getGradientTopColorService() { return gradientTopColorService; }

        public String getGradientBottomColorService() { return gradientBottomColorService; }

        public String getPosType(){
            return posType;
        }

        public String getBarcodeType(){
            return barcodeType;
        }

        public String getBarcodePercentWidth(){
            return barcodePercentWidth;
        }

        public String getCheckOutOfService(){
            return checkOutOfService;
        }

        public String getApplySalesTax(){
            return applySalesTax;
        }

        public String getSalesTaxAmount(){
            return salesTaxAmount;
        }

        public String getRainCheckEnabled(){ return rainCheckEnabled; }

        /**
         * Read only by processWashServiceSelection, where "Y" sends the user to the light-show
         * screen when the service has no extras.
         */
        public String getLightShowControl(){ return lightShowControl; }

    }
}
