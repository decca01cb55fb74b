/*
 * Shows the programs offered for one chosen car wash service and routes the user onward once a
 * program is tapped. onViewCreated styles the screen from the app config and the arguments'
 * parameters map, then starts an asynchronous Volley request. When the response arrives, it is
 * stored in jsonCarWashPrograms, and refreshCarWashPrograms filters it into the programs list
 * behind the list adapter. Each row's click handler copies that program's values into the same
 * parameters map and hands the map to TabsActivity.displayFragment, which opens the next screen.
 * The controls must be looked up before the request is sent, because the request code changes
 * their visibility straight away.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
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

public class CarWashServicesSelectProgramFragment extends Fragment
{
    /**
     * context is set on attach and cleared on detach, so code that may run after detach (refresh,
     * row building) checks it for null and falls back to another context. frameLayout receives the
     * background image once Picasso finishes loading it.
     */
    Context context; FrameLayout frameLayout; TextView infoMessage, restrictionsMessage;
    /**
     * jsonCarWashPrograms stays null until the first successful response. programs is the one list
     * that every adapter is built over, and each refresh empties and refills it.
     */
    ListView listView; JSONArray jsonCarWashPrograms; ArrayList<CarWashProgramItem> programs = new ArrayList<CarWashProgramItem>();

    /**
     * On an activity host, the platform's onAttach(Context) also calls the Activity overload, so
     * the context field may be assigned twice with the same host.
     */
    @Override public void onAttach(Context context) { super.onAttach(context); Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Context)...");
        onAttachToContext(context); }
    @Override public void onAttach(Activity activity) { super.onAttach(activity); Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onAttach(Activity)...");
        onAttachToContext(activity); }
    /**
     * This is the only place the context field is set; refresh and row building read it and fall
     * back when it is null.
     */
    private void onAttachToContext(Context context) { this.context = context; }

    @Override @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreate..."); }

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_select_program, container, false); }

    /**
     * All setup runs in one try block that catches only JSONException. A missing "carwashservices"
     * object also throws and ends the setup before the programs are fetched. Other exceptions,
     * such as a missing arguments map, are not caught here.
     */
    @Override public void onViewCreated(final View v, Bundle savedInstanceState) { Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onViewCreated...");

        String backgroundImageUrl; TextView locationNameView, programQuestionView;

        try
        { /* Load the background image with URL specified in the app config JSON structure */
            // A missing background URL gives null, which Picasso treats as no image. A missing
            // "styles" object throws and skips the rest of the setup, including the program fetch.
            backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout. It only serves as Picasso's target, so
            // its drawable can be read in the callback and used as the container's background.
            final ImageView backgroundImage = new ImageView(v.getContext());
            frameLayout = (FrameLayout) v.findViewById(R.id.fragment_car_wash_services_select_program_container);

            // Picasso loads the image asynchronously and runs the callback afterwards, so the
            // background is only set in onSuccess.
            Picasso.with(v.getContext()).load(backgroundImageUrl).into(backgroundImage, new com.squareup.picasso.Callback()
            {
                @Override public void onSuccess() { /* Loaded Picasso successfully... */ Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // optString without a default gives "" for a missing key. The blur therefore
                    // runs when the flag is absent or "Y", and any other value, such as "N", uses
                    // the image as it is.
                    String blurBackgroundImage = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if(blurBackgroundImage.isEmpty() || (!(blurBackgroundImage.isEmpty()) && blurBackgroundImage.equals("Y"))) /* Apply blur filter to background image */
                    {
                        try
                        {
                            // Gets the bitmap behind the drawable Picasso placed in the target
                            // view, so it can be scaled and blurred.
                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            int originalWidth = bitmap.getWidth(); int originalHeight = bitmap.getHeight();
                            /* Scale down to a quarter before blurring */
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (originalWidth * 0.25), (int) (originalHeight * 0.25), false);
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            // The size is read again from the blurred result. Example: a 1001x1999
                            // image shrinks to 250x499 (the int cast truncates) and grows back to
                            // 1000x1996, so a few pixels are lost; the container's background
                            // fills the view anyway.
                            int newWidth = bitmap.getWidth(); int newHeight = bitmap.getHeight();
                            /* Scale the blurred image back up */
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (newWidth * 4.0), (int) (newHeight * 4.0), false);
                            // Puts the blurred bitmap into the target view, so the getDrawable
                            // call on the next line returns the blurred version.
                            backgroundImage.setImageBitmap(bitmap);

                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        catch(java.lang.OutOfMemoryError e)
                        {
                            // If scaling or blurring runs out of memory, the catch falls back to
                            // whatever drawable the target view holds at that moment.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable()); /* Without blur applied */
                        }
                    }
                    else { frameLayout.setBackground(backgroundImage.getDrawable()); } /* Without blur applied */
                }
                // On failure the container keeps the background its layout defines.
                @Override public void onError() { Log.i("INFO", "Failed to Load Background Image with Picasso..."); }
            });

            /* Load the car wash logo image with the car wash URL specified in the app config JSON structure. */
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashservices").optString("carWashLogoImageUrl");
            // optString gives "" when the logo key is missing; the trim check then skips loading,
            // and the layout's own image stays.
            ImageView carWashLogoImageView = (ImageView) v.findViewById(R.id.img_car_wash_services_app_logo);
            if (!carWashLogoImageUrl.trim().isEmpty())
            {
                // This load uses the fragment's attached context field rather than the view's
                // context.
                Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);
            }
            // Requires arguments holding a HashMap under this key. The same map is read again on
            // refresh and filled in further when a row is tapped.
            HashMap<String, Object> parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String locationName = (String) parametersMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");
            locationNameView = (TextView) v.findViewById(R.id.text_car_wash_services_location_name);
            locationNameView.setText(locationName);
            // The location name is shown only when the config lists more than one location. A
            // missing "locations" array makes optJSONArray return null, which fails on length().
            locationNameView.setVisibility(AppManager.getInstance().appContent.optJSONArray("locations").length() > 1 ? View.VISIBLE : View.GONE);

            /* Initialize controls */
            infoMessage = (TextView) v.findViewById(R.id.text_car_wash_services_select_program_info_message);
            restrictionsMessage = (TextView) v.findViewById(R.id.text_car_wash_services_select_program_restrictions_message);
            listView = (ListView) v.findViewById(R.id.listview_car_wash_services_programs);

            String selectedServiceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID");
            /* Load the list of car wash programs from the web service feature. */
            getCarWashPrograms(selectedServiceId);

            programQuestionView = (TextView) v.findViewById(R.id.text_car_wash_services_program_question);
            // The colour is applied only if the string contains "rgb". Parsing is left to
            // AppManager.getColorWithRGB, and the three text views share the result.
            String membershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");

            if(!membershipTextColor.isEmpty() && membershipTextColor.indexOf("rgb") >= 0)
            {
                int textColor = AppManager.getInstance().getColorWithRGB(membershipTextColor);
                programQuestionView.setTextColor(textColor); locationNameView.setTextColor(textColor);
                restrictionsMessage.setTextColor(textColor);
            }

            // All three animations are loaded from the attached context. The left-in animation
            // object is shared by the location name and the question text.
            Animation animTopIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation animLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation animBottomIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            carWashLogoImageView.startAnimation(animTopIn); locationNameView.startAnimation(animLeftIn);
            programQuestionView.startAnimation(animLeftIn); listView.startAnimation(animBottomIn);

            programQuestionView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION"));
        }
        catch(JSONException e) { Log.e("ERROR", "Exception [" + e.getClass().getSimpleName()+ "] Occurred... Message [" + e.getMessage() + "]"); }
    }

    /**
     * After the context is cleared, refresh and row building use getActivity() or, failing that,
     * the AppManager instance as their Context.
     */
    @Override @SuppressWarnings("deprecation")
    public void onDetach() { Log.i("INFO", "Inside CarWashServicesSelectProgramFragment onDetach..."); super.onDetach(); context = null; }

    /**
     * Rebuilds the program rows from the last response. If the restrictions flag in the parameters
     * map is anything but "Y" (null included), every row is kept. If it is "Y", only rows whose
     * allowRestrictions is "Y" are kept. Example: 5 rows with 2 allowed gives a list of 2 and
     * shows the restrictions message.
     */
    private void refreshCarWashPrograms()
    {
        Log.i("INFO", "Refresh Car Wash Programs...");
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The restrictions flag is read from the map on each refresh rather than cached.
        String hasRestrictions = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_SERVICES_HAS_RESTRICTIONS");

        // Emptying the list first keeps a repeated refresh from duplicating rows.
        programs.clear();

        for(int i = 0; i < jsonCarWashPrograms.length(); i++)
        {
            // Expects each element to be a JSON object. optJSONObject returns null otherwise, and
            // the next line would fail. optString gives "" for a missing key and the text "null"
            // for a JSON null, which is why row building checks for the literal "null".
            JSONObject row = jsonCarWashPrograms.optJSONObject(i);
            String id = row.optString("programId");
            String name = row.optString("programName");
            String description = row.optString("programDescription");
            String checkRestrictions = row.optString("checkRestrictions");
            String allowRestrictions = row.optString("allowRestrictions");
            String price = row.optString("price");
            String discountPrice = row.optString("discountPrice");
            String perMinute = row.optString("perMinute");
            String preAuthorizationAmount = row.optString("preAuthorizationAmount");
            String hidePrice = row.optString("hidePrice");
            String timeCharge = row.optString("timeCharge");
            String activationMethod = row.optString("activationMethod");
            String nayaxMachineId = row.optString("nayaxMachineId");

            String backgroundColor = row.optString("backgroundColor");
            String textColor = row.optString("textColor");
            String gradientTopColor = row.optString("gradientTopColor");
            String gradientBottomColor = row.optString("gradientBottomColor");
            String applyDiscount = row.optString("applyDiscount");
            String variablePricing = row.optString("variablePricing");
            String hasExtras = row.optString("hasExtras");

            String vehicleRequired = row.optString("vehicleRequired");
            String posType = row.optString("posType");
            String barcodeType = row.optString("barcodeType");
            String barcodePercentWidth = row.optString("barcodePercentWidth");
            String checkOutOfService = row.optString("checkOutOfService");
            String applySalesTax = row.optString("applySalesTax");
            String salesTaxAmount = row.optString("salesTaxAmount");
            String rainCheckEnabled = row.optString("rainCheckEnabled");
            String lightShowControl = row.optString("lightShowControl");

            // The constructor call is repeated in both branches; only the condition for adding
            // differs.
            if(hasRestrictions == null || (!hasRestrictions.equals("Y"))) {
                programs.add(new CarWashProgramItem(id, name, description, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount, variablePricing, hasExtras, vehicleRequired, posType, barcodeType, barcodePercentWidth, checkOutOfService, applySalesTax, salesTaxAmount, rainCheckEnabled, lightShowControl)); }
            else { if(allowRestrictions.equals("Y")) {
                programs.add(new CarWashProgramItem(id, name, description, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount, variablePricing, hasExtras, vehicleRequired, posType, barcodeType, barcodePercentWidth, checkOutOfService, applySalesTax, salesTaxAmount, rainCheckEnabled, lightShowControl)); } }
        }

        // Falls back from the attached context to the activity and then to the AppManager
        // instance, so an adapter can still be built if the response arrives after detach.
        Context context = (this.context != null) ? this.context : ((getActivity() == null) ? AppManager.getInstance() : getActivity());
        // A new adapter is created on every refresh, but it is always backed by the same programs
        // list.
        CarWashProgramItemArrayAdapter adapter = new CarWashProgramItemArrayAdapter(context, R.layout.list_row_car_wash_program_item_gradient, programs);
        listView.setAdapter(adapter); adapter.notifyDataSetChanged();

        // The response handler has already made the list visible. So an empty result hides it
        // again and shows the message in its place. A non-empty result needs no visibility change
        // here.
        if(programs.isEmpty()) { listView.setVisibility(View.GONE); infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("No Programs Available"); }

        // The message shows only when restrictions apply and at least one row was filtered out,
        // that is, when the response length differs from the kept count.
        restrictionsMessage.setVisibility(((hasRestrictions != null && (hasRestrictions.equals("Y"))) && (jsonCarWashPrograms.length() != programs.size())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the screen into a loading state and sends the GET request for the service's programs.
     * The location ID and email come from shared preferences and default to "" when they are not
     * stored.
     */
    private void getCarWashPrograms(final String selectedServiceId)
    {
        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + selectedServiceId + "]");
        listView.setVisibility(View.GONE); restrictionsMessage.setVisibility(View.GONE); infoMessage.setVisibility(View.VISIBLE); infoMessage.setText("Loading...");

        // Preferences are read through the AppManager instance, not the fragment's context.
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = prefs.getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""); /* Get from shared preferences */
        String emailAddress = prefs.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS",  "");

        String URL = "https://api.carwash-app.example/ws/mobile/getcarwashprogramspurchase.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&serviceid=" + Uri.encode(selectedServiceId) + "&email=" + Uri.encode(emailAddress);

        JsonArrayRequest programsRequest = new JsonArrayRequest(Request.Method.GET, URL, null,
                                                            new Response.Listener<JSONArray>()
                                                            {
                                                                // Volley delivers this callback on the main thread.
                                                                // The response is stored before
                                                                // refreshCarWashPrograms runs, because that method
                                                                // reads the field.
                                                                @Override public void onResponse(JSONArray response)
                                                                { /* This code is executed if the server responds */
                                                                    Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + response.toString() + "]");
                                                                    jsonCarWashPrograms = response;
                                                                    listView.setVisibility(View.VISIBLE); infoMessage.setVisibility(View.GONE);

                                                                    refreshCarWashPrograms();
                                                                }
                                                            },
                                                            new Response.ErrorListener()
                                                            {
                                                                // On error the list stays hidden, as the loading
                                                                // state left it, and the loading text is replaced by
                                                                // an error message. No retry is made.
                                                                @Override public void onErrorResponse(VolleyError error)
                                                                { /* This code is executed if there is an error */
                                                                    Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + error.getMessage() + "]");
                                                                    infoMessage.setText("Error Retrieving\nCar Wash Programs");
                                                                }
                                                            }
                                                           )
        { @Override public Map<String, String>getHeaders() throws AuthFailureError { HashMap<String, String> headers = new HashMap<>();
                                                                                     headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                                                                                     return headers; } };
        // With caching off, every visit to this screen asks the server for a fresh list.
        programsRequest.setShouldCache(false); /* Disable response caching */
        // Adding the request to the queue starts it; Volley does the network work off the main
        // thread.
        AppManager.getInstance().httpRequestQueue.add(programsRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + URL + "]");
    }

    /* PROGRAM ITEM CLASS */
    public class CarWashProgramItem
    {
        /**
         * Holds one program's values exactly as optString returned them. That means "" for a
         * missing key, "null" for a JSON null, and "Y" for set flags.
         */
        private String programId, programName, programDescription, checkRestrictions, allowRestrictions, price, discountPrice, perMinute, preAuthorizationAmount, hidePrice, timeCharge, activationMethod, nayaxMachineId, backgroundColor, textColor, gradientTopColor, gradientBottomColor, applyDiscount, variablePricing, hasExtras, vehicleRequired, posType, barcodeType, barcodePercentWidth, checkOutOfService, applySalesTax, salesTaxAmount, rainCheckEnabled, lightShowControl;

        /**
         * Every parameter is a String, so a swapped argument at either call site in
         * refreshCarWashPrograms would still compile. The order must match field by field.
         */
        public CarWashProgramItem(String id, String name, String description, String checkRestrictions, String allowRestrictions, String price, String discountPrice, String perMinute, String preAuthorizationAmount, String hidePrice, String timeCharge, String activationMethod, String nayaxMachineId, String backgroundColor, String textColor, String gradientTopColor, String gradientBottomColor, String applyDiscount, String variablePricing, String hasExtras, String vehicleRequired, String posType, String barcodeType, String barcodePercentWidth, String checkOutOfService, String applySalesTax, String salesTaxAmount, String rainCheckEnabled, String lightShowControl) {
            this.programId = id; this.programName = name; this.programDescription = description; this.checkRestrictions = checkRestrictions; this.allowRestrictions = allowRestrictions; this.price = price; this.discountPrice = discountPrice; this.perMinute = perMinute; this.preAuthorizationAmount = preAuthorizationAmount; this.hidePrice = hidePrice; this.timeCharge = timeCharge; this.activationMethod = activationMethod; this.nayaxMachineId = nayaxMachineId; this.backgroundColor = backgroundColor; this.textColor = textColor; this.gradientTopColor = gradientTopColor; this.gradientBottomColor = gradientBottomColor; this.applyDiscount = applyDiscount; this.variablePricing = variablePricing; this.hasExtras = hasExtras; this.vehicleRequired = vehicleRequired; this.posType = posType; this.barcodeType = barcodeType; this.barcodePercentWidth = barcodePercentWidth; this.checkOutOfService = checkOutOfService; this.applySalesTax = applySalesTax; this.salesTaxAmount = salesTaxAmount; this.rainCheckEnabled = rainCheckEnabled; this.lightShowControl = lightShowControl; }

        public String getProgramId() { return programId; }
        public String getProgramName() { return programName; }
        public String getProgramDescription() { return programDescription; }
        public String getCheckRestrictions() { return checkRestrictions; }
        public String getAllowRestrictions() { return allowRestrictions; }
        public String getPrice() { return price; }
        public String getDiscountPrice() { return discountPrice; }
        public String getPerMinute() { return perMinute; }
        public String getPreAuthorizationAmount() { return preAuthorizationAmount; }
        public String getHidePrice() { return hidePrice; }
        public String getTimeCharge() { return timeCharge; }
        public String getActivationMethod() { return activationMethod; }
        public String getNayaxMachineId() { return nayaxMachineId; }
        public String getBackgroundColor() { return backgroundColor; }
        public String getTextColor() { return textColor; }
        public String getGradientTopColor() { return gradientTopColor; }
        public String getGradientBottomColor() { return gradientBottomColor; }
        public String getApplyDiscount() { return applyDiscount; }
        public String getVariablePricing() { return variablePricing; }
        public String getHasExtras() { return hasExtras; }
        public String getVehicleRequired() { return vehicleRequired; }
        public String getPosType() { return posType; }
        public String getBarcodeType() { return barcodeType; }
        public String getBarcodePercentWidth() { return barcodePercentWidth; }
        public String getCheckOutOfService() { return checkOutOfService; }
        public String getApplySalesTax() { return applySalesTax; }
        public String getSalesTaxAmount() { return salesTaxAmount; }
        public String getRainCheckEnabled() { return rainCheckEnabled; }
        public String getLightShowControl() { return lightShowControl; }
    }

    /* Car Wash Program Array Adapter */
    public class CarWashProgramItemArrayAdapter extends ArrayAdapter<CarWashProgramItem>
    {
        /**
         * values is the fragment's programs list, so later refreshes change what this adapter
         * sees.
         */
        private final Context context; private final int resourceId; private final List<CarWashProgramItem> values;

        public CarWashProgramItemArrayAdapter(Context context, int resourceId, List<CarWashProgramItem> values) {
            super(context, resourceId, values); this.context = context; this.resourceId = resourceId; this.values = values; }

        /**
         * Inflates a new row for every position without reusing convertView. Each row gets its own
         * click listener, which captures that program's values in final locals.
         */
        @Override @SuppressWarnings("deprecation") public View getView(int position, View convertView, ViewGroup parent)
        {
            // Uses the same fallback chain as refresh, in case the adapter's context is null.
            Context context = (this.context != null) ? this.context : ((getActivity() == null) ? AppManager.getInstance() : getActivity());
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false); CarWashProgramItem item = values.get(position);

            final String sProgramId = item.getProgramId(); final String sProgramName = item.getProgramName(); final String sProgramDescription = item.getProgramDescription();
            final String checkRestrictions = item.getCheckRestrictions(); final String allowRestrictions = item.getAllowRestrictions();
            final String sPrice = item.getPrice(); final String sDiscountPrice = item.getDiscountPrice();
            final String sPerMinute = item.getPerMinute(); final String sPreAuthorizationAmount = item.getPreAuthorizationAmount();
            final String sHidePrice = item.getHidePrice(); // Y = Hide Price, N = Show Price
            final String sTimeCharge = item.getTimeCharge();
            final String sActivationMethod = item.getActivationMethod();
            final String sNayaxMachineId = item.getNayaxMachineId();
            String backgroundColor = item.getBackgroundColor();
            String textColor = item.getTextColor(); String gradientTopColor = item.getGradientTopColor();
            String gradientBottomColor = item.getGradientBottomColor();
            final String sApplyDiscount = item.getApplyDiscount();
            final String sVariablePricing = item.getVariablePricing();
            final String sHasExtras = item.getHasExtras(); // Y = Has Extras, N = No Extras
            final String sVehicleRequired = item.getVehicleRequired();

            final String sPosType = item.getPosType();
            final String sBarcodeType = item.getBarcodeType();
            final String sBarcodePercentWidth = item.getBarcodePercentWidth();
            final String sCheckOutOfService = item.getCheckOutOfService();
            final String sApplySalesTax = item.getApplySalesTax();
            final String sSalesTaxAmount = item.getSalesTaxAmount();
            final String sRainCheckEnabled = item.getRainCheckEnabled();
            final String sLightShowControl = item.getLightShowControl();

            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], Check Restrictions [" + checkRestrictions + "], Allow Restrictions [" + allowRestrictions + "], Price [" + sPrice + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "], Has Extras [" + sHasExtras + "]");

            // The colour is used only when it is non-empty, not the literal "null", and contains
            // "rgb"; otherwise the text is white.
            int textColorValue = ((!(textColor == null || "null".equals(textColor) || textColor.isEmpty())) && textColor.indexOf("rgb") >= 0)
                ? AppManager.getInstance().getColorWithRGB(textColor) : Color.WHITE;

            TextView programNameView = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            programNameView.setText(sProgramName); programNameView.setTextColor(textColorValue);
            /* Retrieve and display the currency symbol */
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            // The discount price is used when applyDiscount is "Y" and the two strings differ as
            // text. Example: symbol "$", price "10.00", discount "8.00" gives "$8.00", which
            // becomes "$8" on the next line. "8.0" and "8.00" count as different.
            String price = (sApplyDiscount.equals("Y") && !sPrice.equals(sDiscountPrice)) ? currencySymbol + sDiscountPrice : currencySymbol + sPrice;
            price = price.replace(".00", ""); /* Strip ".00" from whole amounts */
            // Per-minute programs get the suffix after the ".00" stripping, for example "$2 /
            // min".
            price += (sPerMinute.equals("Y")) ? " / min" : "";
            TextView programPriceView = (TextView) rowView.findViewById(R.id.text_car_wash_program_price);
            /* Hide car wash program price, if hide price attribute is set to Y (Yes) OR variable pricing is enabled */
            price = (sHidePrice.equals("Y") || sVariablePricing.equals("Y")) ? "" : price;
            programPriceView.setText(price); programPriceView.setTextColor(textColorValue);
            // Both prices are written out. Example with per-minute, price "2.00", discount "1.50":
            // "Discount Price $1.50 / min (Regular Price $2 / min)" after the stripping below.
            String discountDescription = (sPerMinute.equals("Y")) ? ("Discount Price " + currencySymbol + sDiscountPrice + " / min" + " (Regular Price " + currencySymbol + sPrice + " / min" + ")") : ("Discount Price " + currencySymbol + sDiscountPrice + " (Regular Price " + currencySymbol + sPrice + ")");
            discountDescription = discountDescription.replace(".00", ""); /* Strip ".00" from whole amounts */
            /* Show discount description if applying discount and the price is not the same as the discount price */
            int visibility = (sApplyDiscount.equals("Y") && !sPrice.equals(sDiscountPrice)) ? View.VISIBLE : View.GONE;
            TextView discountDescriptionView = (TextView) rowView.findViewById(R.id.text_car_wash_discount_description); discountDescriptionView.setVisibility(visibility);
            discountDescriptionView.setText(discountDescription);
            // Sets the row's description in the same text colour as its name and price.
            TextView programDescriptionView = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            programDescriptionView.setText(sProgramDescription); programDescriptionView.setTextColor(textColorValue);

            // The app-wide membership button colour is the last resort when the row supplies no
            // usable colours of its own.
            String membershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            // Each gradient colour passes the same checks as the text colour: not null, not the
            // literal "null", not empty, and containing "rgb".
            boolean validGradientTopColor = !(gradientTopColor == null || "null".equals(gradientTopColor) || gradientTopColor.isEmpty()) && (gradientTopColor.indexOf("rgb") >= 0);
            boolean validGradientBottomColor = !(gradientBottomColor == null || "null".equals(gradientBottomColor) || gradientBottomColor.isEmpty()) && (gradientBottomColor.indexOf("rgb") >= 0);
            Drawable background;
            // The background is chosen in order of priority: a top-to-bottom gradient only if both
            // colours are valid, then the row's solid colour, then the bundled drawable if the
            // membership colour is unusable, and otherwise the membership colour.
            if(validGradientTopColor && validGradientBottomColor)
            {
                GradientDrawable gradientBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {AppManager.getInstance().getColorWithRGB(gradientTopColor), AppManager.getInstance().getColorWithRGB(gradientBottomColor)});
                // The 8dp corner radius is turned into pixels for the device's screen density.
                gradientBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); /* 8dp */
                gradientBackground.setShape(GradientDrawable.RECTANGLE);
                background = gradientBackground;
            }
            else if(backgroundColor != null && !("null".equals(backgroundColor) || backgroundColor.isEmpty()) && (backgroundColor.indexOf("rgb") >= 0))
            {
                GradientDrawable colorBackground = new GradientDrawable();
                colorBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); /* 8dp */
                colorBackground.setShape(GradientDrawable.RECTANGLE);
                colorBackground.setColor(AppManager.getInstance().getColorWithRGB(backgroundColor));
                background = colorBackground;
            }
            else if(membershipButtonColor.isEmpty() || membershipButtonColor.indexOf("rgb") < 0)
            {
                // getContext() here resolves to the ArrayAdapter's own method, so it returns the
                // context the adapter was built with.
                background = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }
            else
            {
                GradientDrawable colorBackground = new GradientDrawable();
                colorBackground.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8)); /* 8dp */
                colorBackground.setShape(GradientDrawable.RECTANGLE);
                colorBackground.setColor(AppManager.getInstance().getColorWithRGB(membershipButtonColor));
                background = colorBackground;
            }
            // The chosen drawable becomes the whole row's background.
            rowView.setBackground(background);

            // Plays the click sound, then writes this program's values into the parameters map
            // before going to the next screen.
            rowView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                Log.i("INFO", "Selected Program... ID [" + sProgramId + "]"); v.playSoundEffect(SoundEffectConstants.CLICK);

                /* Get the bundle parameters map */
                HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", sProgramId); /* Add selected program ID to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", sProgramName); /* Add selected program name to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE", sPrice); /* Add program price to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_DISCOUNT_PRICE", sDiscountPrice); /* Add discount price to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PER_MINUTE", sPerMinute); /* Add per minute flag to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT", sPreAuthorizationAmount); /* Add preauthorization amount to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_HIDE_PRICE", sHidePrice); /* Add whether or not to hide the program price to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_TIME_CHARGE", sTimeCharge); /* Add time charge (if any) to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", sActivationMethod); /* Add program activation method to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", sNayaxMachineId); /* Add Nayax Machine ID, if any, to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_APPLY_DISCOUNT", sApplyDiscount); /* Add whether or not to apply discount price to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_VARIABLE_PRICING", sVariablePricing); /* Add whether or not variable pricing is used to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_REQUIRED", sVehicleRequired); /* Add whether or not a vehicle is required to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", sPosType); /* Add POS type to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_BARCODE_TYPE", sBarcodeType); /* Add barcode type to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth); /* Add barcode percent width to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_CHECK_OUT_OF_SERVICE", sCheckOutOfService); /* Add whether or not to Check Out of Service/Out of Order Car Wash to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_APPLY_SALES_TAX", sApplySalesTax); /* Add whether or not to apply sales tax to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_SALES_TAX_AMOUNT", sSalesTaxAmount); /* Add sales tax amount value to parameters map */
                parametersMap.put("com.jalvator.Washlink.KEY_RAIN_CHECK_ENABLED", sRainCheckEnabled); /* Add whether or not to Rain Check Washes to parameters map */

                // Routing follows a fixed order: extras first, then light shows, then check-in or
                // payment. A program with both flags set goes to extras.
                if(sHasExtras.equals("Y")) { ((TabsActivity) getActivity()).displayFragment("CarWashServicesSelectExtras", "", false, parametersMap); }
                else if(sLightShowControl.equals("Y")) { ((TabsActivity) getActivity()).displayFragment("CarWashServicesLightShows", "", false, parametersMap); }
                else
                { /* Otherwise, check for check in after menu value here */
                    // Check-in comes first only when this styles flag is exactly "Y". Otherwise
                    // the payment screen is picked from Constants.PAYMENT_PROCESSOR: REALEX gives
                    // Realex, MONERIS gives Moneris, and any other value gives Stripe.
                    String checkInAfterMenu = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashCheckInAfterMenu");
                    if(checkInAfterMenu.isEmpty() || (!checkInAfterMenu.equals("Y"))) { String paymentProcessorFragment = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX) ? "CarWashServicesPaymentRealex" : "CarWashServicesPaymentStripe";
                                                                                        paymentProcessorFragment = (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS) ? "CarWashServicesPaymentMoneris" : paymentProcessorFragment;
                                                                                        ((TabsActivity) getActivity()).displayFragment(paymentProcessorFragment, "", false, parametersMap); }
                    else { /* Go to Car Wash Services Check In Fragment */
                        ((TabsActivity) getActivity()).displayFragment("CarWashServicesCheckIn", "", false, parametersMap); }
                }
            } });

            // The returned row is a new view every time; no view is reused across positions.
            return rowView;
        }
    }
}
