package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the membership wash programs for the service chosen earlier and routes the customer to the
 * next screen for the picked program. All input comes from the "BUNDLE_PARAMETERS_MAP" argument
 * set by TabsActivity, and the same map, with the selection added, is handed to the next fragment.
 */
public class CarWashMemberClubSelectProgramFragment extends Fragment
{
    // ===========================================================
    // Fields
    // ===========================================================
    
    Context context;
    
    ListView listView;
    TextView infoMessage;
    TextView restrictionsMessage;
    
    // JSON array used to store the entire set of car wash programs
    JSONArray jsonCarWashPrograms;
    
    FrameLayout frameLayout;

    
    // Car Wash Membership Program List
    ArrayList<CarWashMembershipProgramItem> programs = new ArrayList<CarWashMembershipProgramItem>();
    
    
    // ===========================================================
    // Lifecycle Methods
    // ===========================================================
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    /**
     * This overload is still called on older platform levels that lack onAttach(Context). Both
     * overloads only store the context, so being called twice does no harm.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onCreateView...");
        
        View carWashMemberClubSelectProgramView = inflater.inflate(R.layout.fragment_car_wash_member_club_select_program, container, false);
        
        return carWashMemberClubSelectProgramView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onViewCreated...");
        
        // retrieve car wash logo and load it into the image view control
        JSONObject jsonCarWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String carWashLogoImageUrl = jsonCarWashMembership.optString("carWashLogoImageUrl");

        ImageView imageViewCarWashLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        if (!carWashLogoImageUrl.trim().isEmpty())
        {
            Picasso.with(context).load(carWashLogoImageUrl).into(imageViewCarWashLogo);
        }
        
        // retrieve parameter map from bundle, which was set in the TabsActivity (calling activity)
        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        
        // retrieve location name from bundle parameter map and display it
        String locationName = bundleMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");

        TextView textViewCarWashLocationName = (TextView) view.findViewById(R.id.text_car_wash_member_club_location_name);
        textViewCarWashLocationName.setText(locationName);
        
        // set up info message and list view controls
        infoMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_program_info_message);
        restrictionsMessage = (TextView) view.findViewById(R.id.text_car_wash_member_club_select_program_restrictions_message);
        listView = (ListView) view.findViewById(R.id.listview_car_wash_member_club_programs);
        
        // retrieve selected service id from bundle parameter map
        // and get car wash programs for the selected service
        String selectedServiceId = bundleMap.get("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID");
        // This must run after the views are looked up, because it immediately changes the
        // visibility of listView, restrictionsMessage and infoMessage.
        this.getCarWashPrograms(selectedServiceId);
        
        
        // Customize Text Color for Main App Content Text (program question, location name and restrictions message)
        TextView textViewProgramQuestion = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_question);
        
        String mainTextColorRgbValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
        // A custom colour is applied only when the style value contains "rgb". Otherwise the
        // layout's default colours remain.
        if (mainTextColorRgbValue.isEmpty() == false && mainTextColorRgbValue.indexOf("rgb") >= 0)
        {
            int desiredTextColor = AppManager.getInstance().getColorWithRGB(mainTextColorRgbValue);
            
            // override default text color with custom text color
            textViewProgramQuestion.setTextColor(desiredTextColor);
            textViewCarWashLocationName.setTextColor(desiredTextColor);
            restrictionsMessage.setTextColor(desiredTextColor);
        }
        
        
        // Set up Animations
        
        // Load the animation like this
        final Animation fadeWithSlideInFromTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        final Animation fadeWithSlideInFromLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        final Animation fadeWithSlideInFromBottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        // Start the animation like this
        imageViewCarWashLogo.startAnimation(fadeWithSlideInFromTopAnimation);
        textViewCarWashLocationName.startAnimation(fadeWithSlideInFromLeftAnimation);
        textViewProgramQuestion.startAnimation(fadeWithSlideInFromLeftAnimation);
        // One Animation object is shared by the location name and the question, so both slide in
        // together with the same timing.
        listView.startAnimation(fadeWithSlideInFromBottomAnimation);
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashMemberClubSelectProgramFragment onDetach...");
        
        super.onDetach();
        // The context is dropped on detach, so it is valid only between attach and detach.
        // Callbacks that arrive later see null here.
        context = null;
    }
    
    
    // ===========================================================
    // Methods
    // ===========================================================
    
    /**
     * This method refreshes the car wash program list by populating the array
     * with the car wash programs contained in the JSON array.
     */
    private void refreshCarWashPrograms()
    {
        Log.i("INFO", "Refresh Car Wash Programs...");
        
        // retrieve parameter map from bundle, which was set in the TabsActivity (calling activity)
        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        
        String hasRestrictions = bundleMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBERSHIP_HAS_RESTRICTIONS");
        
        // The list is cleared before refilling because the adapter shares this same ArrayList, and
        // a repeated refresh would otherwise duplicate rows.
        this.programs.clear();
        
        // Add all the elements into the array
        for (int i = 0; i < jsonCarWashPrograms.length(); i++)
        {
            JSONObject jsonCarWashProgramItem = jsonCarWashPrograms.optJSONObject(i);
            
            String programId = jsonCarWashProgramItem.optString("programId");
            String programName = jsonCarWashProgramItem.optString("programName");
            String programDescription = jsonCarWashProgramItem.optString("programDescription");
            String checkRestrictions = jsonCarWashProgramItem.optString("checkRestrictions");
            String allowRestrictions = jsonCarWashProgramItem.optString("allowRestrictions");
            String activationMethod = jsonCarWashProgramItem.optString("activationMethod");
            String nayaxMachineId = jsonCarWashProgramItem.optString("nayaxMachineId");
            String backgroundColor = jsonCarWashProgramItem.optString("backgroundColor");
            
            String preAuthorizationAmount = jsonCarWashProgramItem.optString("preAuthorizationAmount");
            String timeCharge = jsonCarWashProgramItem.optString("timeCharge");
            
            String discountClub = jsonCarWashProgramItem.optString("discountClub");
            String discountClubPrice = jsonCarWashProgramItem.optString("discountClubPrice");
            
            String posType = jsonCarWashProgramItem.optString("posType");
            String barcodeType = jsonCarWashProgramItem.optString("barcodeType");
            String barcodePercentWidth = jsonCarWashProgramItem.optString("barcodePercentWidth");
            
            String textColor = jsonCarWashProgramItem.optString("textColor");
            String gradientTopColor = jsonCarWashProgramItem.optString("gradientTopColor");
            String gradientBottomColor = jsonCarWashProgramItem.optString("gradientBottomColor");
            
            String hasExtras = jsonCarWashProgramItem.optString("hasExtras");
            
            
            
            // NOTE:  When the car wash customer has program restrictions,
            //        only programs that allow restrictions are listed
            if (hasRestrictions != null && hasRestrictions.equals("Y"))
            {
                // check to see if program restrictions are allowed for this program
                if (allowRestrictions.equals("Y"))
                {
                }
                else
                {
                    // if you reach this code, you have a customer who has
                    // program restrictions but the program doesn't allow
                    // program restrictions, so let's skip this program and not add it to the list
                    continue;
                }
            }
            
            this.programs.add(new CarWashMembershipProgramItem(programId, programName, programDescription, checkRestrictions, allowRestrictions, activationMethod, nayaxMachineId, backgroundColor, 
                    preAuthorizationAmount, timeCharge, discountClub, discountClubPrice, posType, barcodeType, barcodePercentWidth, textColor, gradientTopColor, gradientBottomColor, hasExtras));
        }
        
        // Check if there is only one program (then process the selection automatically)
        if (this.programs.size() == 1)
        {
            // With exactly one program left after filtering, the selection is processed straight
            // away without waiting for a tap. The adapter is still built and set below, so the
            // single row also shows behind the next screen's transition.
            processWashProgramSelection(this.programs.get(0));
        }
        
        // create the adapter to convert the array to views
        CarWashMembershipProgramItemArrayAdapter adapter = new CarWashMembershipProgramItemArrayAdapter(context, R.layout.list_row_car_wash_program_item_gradient, this.programs);
        
        // assign the adapter to the list view
        listView.setAdapter(adapter);
        
        // special case:  show a message if there are no car wash programs
        if (this.programs.isEmpty() == true)
        {
            this.listView.setVisibility(View.GONE);
            this.infoMessage.setVisibility(View.VISIBLE);
            this.infoMessage.setText("No Programs Available");
        }
        
        // special case:  show a message that indicates that some car wash programs are unavailable
        //                if the number of programs available is less than the number of programs
        //                actually assigned to the membership plan of the customer
        if (hasRestrictions != null && hasRestrictions.equals("Y"))
        {
            // The server count is compared with the filtered count, so the restrictions notice
            // appears only when the customer's restrictions removed at least one program. For
            // example, 5 returned and 3 kept shows it, while 5 returned and 5 kept hides it.
            if (this.jsonCarWashPrograms.length() != this.programs.size())
            {
                restrictionsMessage.setVisibility(View.VISIBLE);
            }
            else
            {
                restrictionsMessage.setVisibility(View.GONE);
            }
        }
        else
        {
            restrictionsMessage.setVisibility(View.GONE);
        }
    }
    
    /**
     * This method saves the selected wash program and depending on the logic to invoke,
     * displays the appropriate next step for the car wash customer.
     * 
     * @param carWashMembershipProgramItem the CarWashMembershipProgramItem object selected by the car wash customer
     */
    private void processWashProgramSelection(CarWashMembershipProgramItem carWashMembershipProgramItem)
    {
        Log.i("INFO", "Process Wash Program Selection... Program ID [" + carWashMembershipProgramItem.getProgramId() + "]");
        
        String programId = carWashMembershipProgramItem.getProgramId();
        String programName = carWashMembershipProgramItem.getProgramName();
        String activationMethod = carWashMembershipProgramItem.getActivationMethod();
        String nayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();
        String preAuthorizationAmount = carWashMembershipProgramItem.getPreAuthorizationAmount();
        String timeCharge = carWashMembershipProgramItem.getTimeCharge();

        String discountClub = carWashMembershipProgramItem.getDiscountClub();
        String discountClubPrice = carWashMembershipProgramItem.getDiscountClubPrice();
        
        String posType = carWashMembershipProgramItem.getPosType();
        String barcodeType = carWashMembershipProgramItem.getBarcodeType();
        String barcodePercentWidth = carWashMembershipProgramItem.getBarcodePercentWidth();
        
        String hasExtras = carWashMembershipProgramItem.getHasExtras();
        
        // modify bundle parameter map with the selected program data
        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        bundleMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", programId);
        bundleMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", programName);
        bundleMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", activationMethod);
        bundleMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", nayaxMachineId);

        bundleMap.put("com.jalvator.Washlink.KEY_PRE_AUTHORIZATION_AMOUNT", preAuthorizationAmount);
        bundleMap.put("com.jalvator.Washlink.KEY_TIME_CHARGE", timeCharge);
        
        bundleMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB", discountClub);
        bundleMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_PROGRAM_PRICE", discountClubPrice);
        
        bundleMap.put("com.jalvator.Washlink.KEY_POS_TYPE", posType);
        bundleMap.put("com.jalvator.Washlink.KEY_BARCODE_TYPE", barcodeType);
        bundleMap.put("com.jalvator.Washlink.KEY_BARCODE_PERCENT_WIDTH", barcodePercentWidth);
        
        
        // check if "hasExtras" is turned on for this program
        if (hasExtras.equals("Y") == true)
        {
            // display "Car Wash Member Club Select Extras" fragment
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectExtras", "", false, bundleMap);
        }
        else
        {
            // check if "discountClub" is turned on for this program
            if (discountClub.equals("Y") == true)
            {
                // display "Car Wash Member Club Discount Club Stripe" fragment
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDiscountClubStripe", "", false, bundleMap);
            }
            else
            {
                // check activation method to determine the fragment to display

                if (activationMethod.equals("nayax") == true)
                {
                    // display "Car Wash Member Club Nayax" fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubNayax", "", false, bundleMap);
                }
                else if (activationMethod.equals("qrcodeautomatic") == true)
                {
                    // display "Car Wash Member Club QR Code Automatic" fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, bundleMap);
                }
                else if (activationMethod.equals("qrcodetimer") == true)
                {
                    // display "Car Wash Member Club QR Code Timer" fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, bundleMap);
                }
                else if (activationMethod.equals("attendant") == true)
                {
                    // display "Car Wash Scan QR Code" fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashScanQrCode", "", false, bundleMap);
                }
                else
                {
                    // display "Car Wash Member Club Wash Code" fragment
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, bundleMap);
                }
            }
        }
    }
    
    /**
     * This method retrieves the list of car wash programs belonging to the specific car wash service.
     * 
     * @param serviceId the service id associated to the car wash programs
     */
    private void getCarWashPrograms(String serviceId)
    {
        Log.i("INFO", "Get Car Wash Programs... Selected Service ID [" + serviceId + "]");
        
        // disable list view and show info message
        this.listView.setVisibility(View.GONE);
        // While loading, the list and the restrictions notice are hidden and only "Loading..."
        // shows. The response handler reverses this.
        this.restrictionsMessage.setVisibility(View.GONE);
        this.infoMessage.setVisibility(View.VISIBLE);
        this.infoMessage.setText("Loading...");
        
        // retrieve application preferences (location id, user email address)
        SharedPreferences applicationPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", AppManager.MODE_PRIVATE);
        
        // Missing preferences default to "", so the request is still sent with empty location and
        // email values.
        String locationId = applicationPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = applicationPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        
        // retrieve parameter map from bundle, which was set in the TabsActivity (calling activity)
        HashMap<String, String> bundleMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // planId may be null if the key was never set, in which case string concatenation sends
        // the text "null".
        String planId = bundleMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        
        // format the URL to include all the appropriate GET parameters
        String getCarWashProgramsUrl = "https://api.service.example/ws/mobile/getcarwashprogramsmember.php?appid="
                + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(userEmailAddress)
                + "&serviceid=" + serviceId + "&planid=" + planId;
        
        // invoke the web service to retrieve the available car wash programs and return a JSON array
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray jsonArray)
            {
                Log.i("INFO", "Web Service Response (Get Car Wash Programs) = [" + jsonArray.toString() + "]");
                
                // the fragment has been detached, so there is no screen left to update
                if (context == null || getActivity() == null)
                {
                    return;
                }
                
                // save program items to JSON array
                jsonCarWashPrograms = jsonArray;
                
                // enable list view control (and hide info message)
                listView.setVisibility(View.VISIBLE);
                infoMessage.setVisibility(View.GONE);
                
                // perform a refresh of the car wash program list
                refreshCarWashPrograms();
            }
        };

        Response.ErrorListener responseErrorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Programs)... Error Message [" + volleyError.getMessage() +  "]");
                
                // show info message with error
                infoMessage.setText("Error Retrieving\nCar Wash Programs");
            }
        };
        
        // Prepare the request to invoke the web service
        JsonArrayRequest webServiceJsonArrayRequest = new JsonArrayRequest(Request.Method.GET, getCarWashProgramsUrl, null, responseListener, responseErrorListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String,String> headerParams = new HashMap<String, String>();
                // Every call carries the current access token from AppManager in this header. The
                // value is read at send time, not when the request is built.
                headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headerParams;
            }
        };
                
        // turn off caching (to ensure that we get a new web service method call)
        webServiceJsonArrayRequest.setShouldCache(false);
        
        // Add the request to the request queue to invoke the web service
        AppManager.getInstance().httpRequestQueue.add(webServiceJsonArrayRequest);
        
        Log.i("INFO", "Invoked Web Service at URL [" + getCarWashProgramsUrl + "]");
    }
    
    
    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    
    public class CarWashMembershipProgramItem
    {
        private String programId;
        private String programName;
        private String programDescription;
        private String checkRestrictions;
        private String allowRestrictions;
        private String activationMethod;
        private String nayaxMachineId;
        private String backgroundColor;
        
        private String preAuthorizationAmount;
        private String timeCharge;
        
        private String discountClub;
        private String discountClubPrice;
        
        private String posType;
        private String barcodeType;
        private String barcodePercentWidth;
        
        private String textColor;
        private String gradientTopColor;
        private String gradientBottomColor;
        
        private String hasExtras;
        
        public CarWashMembershipProgramItem(String programId, String programName, String programDescription, String checkRestrictions, String allowRestrictions, String activationMethod, String nayaxMachineId, String backgroundColor, 
                String preAuthorizationAmount, String timeCharge, String discountClub, String discountClubPrice, String posType, String barcodeType, String barcodePercentWidth, String textColor, 
                String gradientTopColor, String gradientBottomColor, String hasExtras)
        {
            this.programId = programId;
            this.programName = programName;
            this.programDescription = programDescription;
            this.checkRestrictions = checkRestrictions;
            this.allowRestrictions = allowRestrictions;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
            this.backgroundColor = backgroundColor;
            
            this.preAuthorizationAmount = preAuthorizationAmount;
            this.timeCharge = timeCharge;
            
            this.discountClub = discountClub;
            this.discountClubPrice = discountClubPrice;
            
            this.posType = posType;
            this.barcodeType = barcodeType;
            this.barcodePercentWidth = barcodePercentWidth;
            
            this.textColor = textColor;
            this.gradientTopColor = gradientTopColor;
            this.gradientBottomColor = gradientBottomColor;
            
            this.hasExtras = hasExtras;
        }
        
        public String getProgramId()
        {
            return this.programId;
        }
        
        public String getProgramName()
        {
            return this.programName;
        }
        
        public String getProgramDescription()
        {
            return this.programDescription;
        }
        
        public String getCheckRestrictions()
        {
            return this.checkRestrictions;
        }
        
        public String getAllowRestrictions()
        {
            return this.allowRestrictions;
        }
        
        public String getActivationMethod()
        {
            return this.activationMethod;
        }
        
        public String getNayaxMachineId()
        {
            return this.nayaxMachineId;
        }
        
        public String getBackgroundColor()
        {
            return this.backgroundColor;
        }
        
        public String getPreAuthorizationAmount()
        {
            return this.preAuthorizationAmount;
        }
        
        public String getTimeCharge()
        {
            return this.timeCharge;
        }
        
        public String getDiscountClub()
        {
            return this.discountClub;
        }
        
        public String getDiscountClubPrice()
        {
            return this.discountClubPrice;
        }
        
        public String getPosType()
        {
            return this.posType;
        }
        
        public String getBarcodeType()
        {
            return this.barcodeType;
        }
        
        public String getBarcodePercentWidth()
        {
            return this.barcodePercentWidth;
        }

        public String getTextColor()
        {
            return this.textColor;
        }
        
        public String getGradientTopColor()
        {
            return this.gradientTopColor;
        }
        
        public String getGradientBottomColor()
        {
            return this.gradientBottomColor;
        }
        
        public String getHasExtras()
        {
            return this.hasExtras;
        }
    }
    
    
    /**
     * The adapter is backed by the fragment's programs list. Changes to that list appear on the
     * next call to getView.
     */
    public class CarWashMembershipProgramItemArrayAdapter extends ArrayAdapter<CarWashMembershipProgramItem>
    {
        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipProgramItem> values;

        public CarWashMembershipProgramItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipProgramItem> values)
        {
            super(context, resourceId, values);
            
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }
        
        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {
            // if no context was passed to the adapter, fall back to the activity or the application
            Context tempContext = (this.context == null) ? ((CarWashMemberClubSelectProgramFragment.this.getActivity() == null) ? AppManager.getInstance() : CarWashMemberClubSelectProgramFragment.this.getActivity() ) : this.context;
            
            LayoutInflater inflater = (LayoutInflater) tempContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // we inflate the Layout identified by the resource id, not just a standard TextView
            View rowView = inflater.inflate(resourceId, parent, false);
            
            // retrieve the individual car wash program data for the current array position
            final CarWashMembershipProgramItem carWashMembershipProgramItem = values.get(position);
            
            final String programId = carWashMembershipProgramItem.getProgramId();
            String programName = carWashMembershipProgramItem.getProgramName();
            String programDescription = carWashMembershipProgramItem.getProgramDescription();
            String checkRestrictions = carWashMembershipProgramItem.getCheckRestrictions();
            String allowRestrictions = carWashMembershipProgramItem.getAllowRestrictions();
            String activationMethod = carWashMembershipProgramItem.getActivationMethod();
            String nayaxMachineId = carWashMembershipProgramItem.getNayaxMachineId();
            
            String backgroundColor = carWashMembershipProgramItem.getBackgroundColor();
            String textColor = carWashMembershipProgramItem.getTextColor();
            String gradientTopColor = carWashMembershipProgramItem.getGradientTopColor();
            String gradientBottomColor = carWashMembershipProgramItem.getGradientBottomColor();
            
            String discountClub = carWashMembershipProgramItem.getDiscountClub();
            String discountClubPrice = carWashMembershipProgramItem.getDiscountClubPrice();
            
            Log.i("INFO", "Created Car Wash Program Item Row... Program ID [" + programId + "], Program Name [" + programName + "], Check Restrictions [" + checkRestrictions + "], Allow Restrictions [" + allowRestrictions + "], " +
                    "Activation Method [" + activationMethod + "], Nayax ID [" + nayaxMachineId + "]");
            
            // text color
            int rowItemTextColor = Color.WHITE; // default color is always white
            
            // replace the default text color with the program text color if it is set
            if (textColor == null || "null".equals(textColor) || textColor.isEmpty() == true || textColor.indexOf("rgb") == -1)
            {
                // no major action needs to be taken since we set the default row item text color to white
            }
            else
            {
                // convert the "rgb" string value to its equivalent color value using "Color.rgb(red, green, blue)"
                rowItemTextColor = AppManager.getInstance().getColorWithRGB(textColor);
            }
            
            // Attach program name to TextView control
            TextView textViewProgramName = (TextView) rowView.findViewById(R.id.text_car_wash_program_name);
            textViewProgramName.setText(programName);
            textViewProgramName.setTextColor(rowItemTextColor);
            
            // Attach discounted program price to TextView control
            int discountPriceVisibility = (discountClub.equals("Y") == true) ? View.VISIBLE : View.GONE;
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            String discountPriceText = (discountClub.equals("Y") == true) ? currencySymbol + discountClubPrice : "";
            // Every ".00" in the text is stripped, so "$12.00" shows as "$12" while "$7.50" stays
            // as it is. With the discount club off the text is already "" and stays empty.
            discountPriceText = discountPriceText.replace(".00", "");  // remove ".00" from price (if present)
            
            TextView textViewProgramPrice = (TextView) rowView.findViewById(R.id.text_car_wash_program_price);
            textViewProgramPrice.setText(discountPriceText);
            textViewProgramPrice.setTextColor(rowItemTextColor);
            textViewProgramPrice.setVisibility(discountPriceVisibility);
            
            // Attach discount description to TextView control
            int discountDescriptionVisibility = (discountClub.equals("Y") == true) ? View.VISIBLE : View.GONE;
            String discountDescriptionText = (discountClub.equals("Y") == true) ? "Discounted Price" : "";
            
            TextView textViewDiscountDescription = (TextView) rowView.findViewById(R.id.text_car_wash_discount_description);
            textViewDiscountDescription.setText(discountDescriptionText);
            textViewDiscountDescription.setVisibility(discountDescriptionVisibility);
            
            // Attach program description to TextView control
            TextView textViewProgramDescription = (TextView) rowView.findViewById(R.id.text_car_wash_program_description);
            textViewProgramDescription.setText(programDescription);
            textViewProgramDescription.setTextColor(rowItemTextColor);
            
            // retrieve single button color associated with background color of the program item from the app content styles
            String singleButtonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            
            // determine the background color to used (based on logic)
            boolean hasValidTopColor = ((gradientTopColor == null || "null".equals(gradientTopColor) || gradientTopColor.isEmpty() == true || gradientTopColor.indexOf("rgb") == -1) == true) ? false : true;
            boolean hasValidBottomColor = ((gradientBottomColor == null || "null".equals(gradientBottomColor) || gradientBottomColor.isEmpty() == true || gradientBottomColor.indexOf("rgb") == -1) == true) ? false : true;
            
            Drawable roundedCornersBackgroundColorDrawable;
            
            if ((hasValidTopColor == true) && (hasValidBottomColor == true))
            {
                // convert the "rgb" string values to their equivalent color values using "Color.rgb(red, green, blue)"
                int backgroundTopColor = AppManager.getInstance().getColorWithRGB(gradientTopColor);
                int backgroundBottomColor = AppManager.getInstance().getColorWithRGB(gradientBottomColor);
                
                // replace the default background color with the gradient background color if it is set
                final int[] gradientColors = { backgroundTopColor,
                                               backgroundBottomColor, };
                
                GradientDrawable gradientBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
                
                // An 8 dp corner radius is converted to pixels, so the rounding looks the same on
                // every screen density. The same value is used in all three drawable branches.
                gradientBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                roundedCornersBackgroundColorDrawable = gradientBackgroundDrawable;
            }
            else if (backgroundColor == null || "null".equals(backgroundColor) || backgroundColor.isEmpty() == true || backgroundColor.indexOf("rgb") == -1)
            {
                // This branch is reached when neither the gradient nor the program background
                // colour is usable. The shared "carWashMembershipButtonColor" style then colours
                // every such row alike.
                if (singleButtonBackgroundColor.isEmpty() == true || singleButtonBackgroundColor.indexOf("rgb") == -1)
                {
                    // use the default list item background drawable
                    roundedCornersBackgroundColorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
                }
                else
                {
                    // convert the "rgb" string value to its equivalent color value using "Color.rgb(red, green, blue)"
                    int singleButtonBackgroundColorValue = AppManager.getInstance().getColorWithRGB(singleButtonBackgroundColor);
                    
                    GradientDrawable singleButtonBackgroundDrawable = new GradientDrawable();
                    
                    singleButtonBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    singleButtonBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                    singleButtonBackgroundDrawable.setColor(singleButtonBackgroundColorValue);
                    roundedCornersBackgroundColorDrawable = singleButtonBackgroundDrawable;
                }
            }
            else
            {
                // convert the "rgb" string value to its equivalent color value using "Color.rgb(red, green, blue)"
                int backgroundColorValue = AppManager.getInstance().getColorWithRGB(backgroundColor);
                
                // replace the default background color with the background color if it is set
                GradientDrawable colorBackgroundDrawable = new GradientDrawable();
                
                colorBackgroundDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                colorBackgroundDrawable.setShape(GradientDrawable.RECTANGLE);
                colorBackgroundDrawable.setColor(backgroundColorValue);
                roundedCornersBackgroundColorDrawable = colorBackgroundDrawable;
            }
            
            // attach background drawable (gradient, color, or default) to the row view
            rowView.setBackground(roundedCornersBackgroundColorDrawable);
            
            // attach Click Listener to the row view to capture user selection of car wash program
            rowView.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View view) 
                {
                    Log.i("INFO", "Selected Program... ID [" + programId + "]");
                    
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    
                    // Tapping a row follows the same path as the automatic single-program
                    // selection.
                    processWashProgramSelection(carWashMembershipProgramItem);
                }
            });
            
            return rowView;
        }
        
    }

}
