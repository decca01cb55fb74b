/*
 * Lists the pet wash services a member can pick at a location and routes the pick to the next
 * screen. onViewCreated fills the logo, the location name and the text colours, then calls
 * getPetWashServices, which shows "Loading..." and queues a Volley GET built from shared
 * preferences and the plan id in the fragment arguments. A successful response is stored in
 * jsonPetWashServices and refreshPetWashServices rebuilds services, binds it to the list, and
 * selects the only entry at once when there is exactly one. A row tap or that automatic pick runs
 * processWashServiceSelection, which writes keys into the argument map and then shows a
 * coming-soon dialog or asks TabsActivity for the program-selection or Nayax fragment. context is
 * set on attach and cleared on detach, and the response listener checks it so late replies are
 * dropped.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import org.json.JSONException;
import org.json.JSONObject;

public class PetWashMemberClubSelectServiceFragment extends Fragment {

	/**
	 * Set by onAttachToContext and set back to null in onDetach; a null value is what the response
	 * listener reads as "detached".
	 */
	Context context;
	FrameLayout frameLayout;
	TextView infoMessage;
	ListView listView;
    /**
     * Raw array from the last successful response; refreshPetWashServices reads it, so it must be
     * assigned before that method runs.
     */
    JSONArray jsonPetWashServices;
    /**
     * Cleared and refilled on each refresh; the adapter is built over this same list object.
     */
    ArrayList<CarWashMembershipServiceItem> services = new ArrayList<CarWashMembershipServiceItem>();

	/**
	 * Both attach overloads route to onAttachToContext and store the same value, so context is set
	 * whichever one the platform calls.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.i("INFO" , "Inside PetWashMemberClubSelectServiceFragment onAttach(Activity)...");
		this.onAttachToContext(activity);
	}
		
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		Log.i("INFO" , "Inside PetWashMemberClubSelectServiceFragment onAttach(Context)...");
		this.onAttachToContext(context);
	}
	
	
	/**
	 * Single place where the attach context is stored.
	 */
	private void onAttachToContext(Context context) {
		
        this.context = context;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i( "INFO" , "Inside PetWashMemberClubSelectServiceFragment onCreate...");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.i("INFO" , "Inside PetWashMemberClubSelectServiceFragment onCreateView...");
	    
	    // attachToRoot is false because the framework adds the returned view to container itself.
	    return layoutInflater.inflate(R.layout.fragment_pet_wash_member_club_select_service, container, false);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i( "INFO" , "Inside PetWashMemberClubSelectServiceFragment onViewCreated...");
        	            
        // The logo is loaded from the app content only when its URL is not blank after trimming;
        // otherwise the ImageView keeps its layout default.
        JSONObject jsonCarWashMembershipJSONObject = AppManager.getInstance().appContent.optJSONObject("carwashmembership");
        String carWashLogoImageUrl = jsonCarWashMembershipJSONObject.optString("carWashLogoImageUrl");
        ImageView imageView = (ImageView) view.findViewById(R.id.img_pet_wash_member_club_app_logo);
        if(!carWashLogoImageUrl.trim().isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(imageView);
        }
		
		// The arguments carry a serialized HashMap under BUNDLE_PARAMETERS_MAP; the location name
		// shown at the top comes from it.
		@SuppressWarnings("unchecked")
		HashMap<String,Object> bundleParameterHashMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String locationName = (String)bundleParameterHashMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");
        TextView textView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_location_name);
        textView.setText(locationName);
        
        // Both fields must be assigned before getPetWashServices, which changes their visibility
        // and text straight away.
        infoMessage = (TextView) view.findViewById(R.id.text_pet_wash_member_club_select_service_info_message);
        listView = (ListView) view.findViewById(R.id.listview_pet_wash_member_club_services);
        getPetWashServices();
        
		TextView questionTextView = (TextView) view.findViewById(R.id.text_pet_wash_member_club_service_question);
		JSONObject jsonStylesJSONObject = AppManager.getInstance().appContent.optJSONObject("styles");
        String textColor = jsonStylesJSONObject.optString("carWashMembershipTextColor");
		// The style colour is applied only when the string is non-empty and contains "rgb";
		// AppManager converts it and it tints both the question and the location name.
		if(!(textColor.isEmpty()) && textColor.indexOf("rgb") >= 0) {
			int colorWithRGB = AppManager.getInstance().getColorWithRGB(textColor);
			questionTextView.setTextColor(colorWithRGB);
			textView.setTextColor(colorWithRGB);
		}

        // Initialize animations.
        Animation slideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        Animation slideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
        // This local shadows the field but looks up the same view id, so the animation runs on the
        // same list the field refers to.
        ListView listView = (ListView)view.findViewById(R.id.listview_pet_wash_member_club_services);

        // Start animations.
        imageView.startAnimation(slideInTopFadeIn);
        textView.startAnimation(slideInLeftFadeIn);
        questionTextView.startAnimation(slideInLeftFadeIn);
        listView.startAnimation(slideInBottomFadeIn);
	}
	

	@Override
	public void onStart() {
		Log.i("INFO" , "Inside PetWashMemberClubSelectServiceFragment onStart...");
		
		super.onStart();
	}
	
	
	@Override
	public void onStop() {
		Log.i("INFO" , "Inside PetWashMemberClubSelectServiceFragment onStop...");
		
		super.onStop();
	}
	
	
	@Override
	public void onDetach() {
		Log.i("INFO" , "Inside PetWashMemberClubSelectServiceFragment onDetach...");
		
		super.onDetach();
		
		// With context null, a response that arrives later returns early instead of touching this
		// fragment's views.
		context = null;
	}
	

    /**
     * Each element becomes an item through optString, so a missing key gives an empty string
     * rather than an exception.
     */
    private void refreshPetWashServices() {
        Log.i("INFO" , "Refresh Pet Wash Services...");

        try {
            // Initialize services
            services.clear();

            // Create service to display in  list
            for(int i = 0; i < jsonPetWashServices.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, which jumps
                // to the catch and shows the error message.
                JSONObject jsonPetWashService = jsonPetWashServices.getJSONObject(i);
                String serviceId = jsonPetWashService.optString("serviceId");
                String serviceName = jsonPetWashService.optString("serviceName");
                String checkRestrictions = jsonPetWashService.optString("checkRestrictions");
                String comingSoon = jsonPetWashService.optString("comingSoon");
                String programId = jsonPetWashService.optString("programId");
                String programName = jsonPetWashService.optString("programName");
                String programCount = jsonPetWashService.optString("programCount");
                String activationMethod = jsonPetWashService.optString("activationMethod");
                String nayaxMachineId = jsonPetWashService.optString("nayaxMachineId");

                CarWashMembershipServiceItem carWashMembershipServiceItem = new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, activationMethod, nayaxMachineId);
                services.add(carWashMembershipServiceItem);
            }

            // Selection runs before the adapter is set, so the list is still bound below; for
            // example, one service with programCount "3" goes straight to the program screen.
            if(services.size() == 1) {
                // We have a single Car Wash Service, so proceed as if a Car Wash Service was selected
                processWashServiceSelection(services.get(0));
            }

            // Assign arrayAdapter to listView
            CarWashMembershipServiceItemArrayAdapter arrayAdapter = new CarWashMembershipServiceItemArrayAdapter(context, R.layout.list_row_car_wash_membership_service_item, services);
            listView.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();

            // The success listener made the list visible just before this call; an empty array
            // reverses that and shows the message instead.
            if (services.isEmpty()) {
                listView.setVisibility(View.GONE);
                infoMessage.setVisibility(View.VISIBLE);
                infoMessage.setText("No Services Available");
            }
        } catch (JSONException jse) {
            Log.e("ERROR", "Exception Occurred... Message [" + jse.getMessage() + "]");

            // A parse failure hides the list even though the listener had just shown it.
            listView.setVisibility(View.GONE);
            infoMessage.setVisibility(View.VISIBLE);
            infoMessage.setText("Error Retrieving Services");
        }
    }


    /**
     * Inflates a fresh row for each position without reusing convertView, colours it from the item
     * and the styles, and makes a tap call processWashServiceSelection with that row's item.
     */
    public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem> {

        private final Context context;
        private final int resourceId;
        private final List<CarWashMembershipServiceItem> values;

        public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values) {
            super(context, resourceId, values);

            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // refreshPetWashServices passes the fragment's context field; if that is null, the
            // hosting Activity is used, then the AppManager instance.
            Context rowContext = this.context;
            if(rowContext == null) {
                if(getActivity() == null) {
                    rowContext = AppManager.getInstance();
                } else {
                    rowContext = getActivity();
                }
            }
            LayoutInflater inflater = (LayoutInflater) rowContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(this.resourceId, parent, false);
            // Declared final so the click listener below can capture the item and its id.
            final CarWashMembershipServiceItem item  = values.get(position);
            final String serviceId = item.getServiceId();
            final String serviceName = item.getServiceName();
            String checkRestrictions = item.getCheckRestrictions();
            String comingSoon = item.getComingSoon();

            Log.i("INFO" , "Created Pet Wash Service Item Row... Service ID [" + serviceId + "], Service Name [" + serviceName + "], Check Restrictions [" + checkRestrictions + "], Coming Soon [" + comingSoon + "], Program ID [" + item.getProgramId() + "], Program Name [" + item.getProgramName() + "], Program Count [" + item.getProgramCount() + "], Activation Method [" + item.getActivationMethod() + "], Nayax ID [" + item.getNayaxMachineId() + "]");

            // Set text for Item Name
            TextView itemNameTextView = (TextView) rowView.findViewById(R.id.text_car_wash_membership_item_name);
            itemNameTextView.setText(serviceName);

            // Set color for Chevron
            ImageView chevronImageView = (ImageView) rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
            // The chevron is always tinted white, whatever the row background is.
            chevronImageView.setColorFilter(Color.WHITE);

            // Set color for row
            Drawable drawable;

            // Background order: comingSoon "Y" gets the disabled drawable, else a style colour
            // containing "rgb" gets a rounded rectangle, else the default drawable; coming soon
            // wins even when a style colour is set.
            JSONObject jsonStylesJSONObject = AppManager.getInstance().appContent.optJSONObject("styles");
            String buttonColor = jsonStylesJSONObject.optString("carWashMembershipButtonColor");
            // Only the exact value "Y" marks a service as coming soon; any other value, including
            // an empty string, is treated as available.
            if(comingSoon.equals("Y")) {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item_disabled);
            } else if(!(buttonColor.isEmpty()) && buttonColor.indexOf("rgb") >= 0) {
                int colorWithRGB = AppManager.getInstance().getColorWithRGB(buttonColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                // The corner radius is 8 dp, turned into pixels by AppManager so it looks the same
                // on every screen density.
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(colorWithRGB);
                drawable = gradientDrawable;
            } else {
                drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
            }

            rowView.setBackground(drawable);

            // Assign onClick handler to listView row item.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Log.i( "INFO" , "Selected Service... ID [" + serviceId + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    processWashServiceSelection(item);
                }
            });

            return rowView;
        }

    }


    /**
     * Holds the values copied from one JSON service element, all kept as strings; programCount is
     * only parsed as a number when a selection is processed.
     */
    public class CarWashMembershipServiceItem {

        private String serviceId;
        private String serviceName;
        private String checkRestrictions;
        private String comingSoon;
        private String programId;
        private String programName;
        private String programCount;
        private String activationMethod;
        private String nayaxMachineId;

        // Constructor
        public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName, String programCount, String activationMethod, String nayaxMachineId) {
            this.serviceId = serviceId;
            this.serviceName = serviceName;
            this.checkRestrictions = checkRestrictions;
            this.comingSoon = comingSoon;
            this.programId = programId;
            this.programName = programName;
            this.programCount = programCount;
            this.activationMethod = activationMethod;
            this.nayaxMachineId = nayaxMachineId;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getCheckRestrictions() {
            return checkRestrictions;
        }

        public String getComingSoon() {
            return comingSoon;
        }

        public String getProgramId() {
            return programId;
        }

        public String getProgramName() {
            return programName;
        }

        public String getProgramCount() {
            return programCount;
        }

        public String getActivationMethod() {
            return activationMethod;
        }

        public String getNayaxMachineId() {
            return nayaxMachineId;
        }

    }


    /**
     * Writes the choice into the map read from the arguments and passes that same map on to the
     * next fragment, so keys put here reach that screen.
     */
    private void processWashServiceSelection(final CarWashMembershipServiceItem carWashMembershipServiceItem) {
        Log.i("INFO" , "Process Wash Service Selection... Service ID [" + carWashMembershipServiceItem.getServiceId() + "]");

        // Retrieve selected Car Wash Membership Service information
        String serviceId = carWashMembershipServiceItem.getServiceId();
        String serviceName = carWashMembershipServiceItem.getServiceName();
        String comingSoon = carWashMembershipServiceItem.getComingSoon();
        String programId = carWashMembershipServiceItem.getProgramId();
        String programName = carWashMembershipServiceItem.getProgramName();
        String programCount = carWashMembershipServiceItem.getProgramCount();
        String activationMethod = carWashMembershipServiceItem.getActivationMethod();
        String nayaxMachineId = carWashMembershipServiceItem.getNayaxMachineId();

        @SuppressWarnings("unchecked")
        HashMap<String,Object> bundleArgumentMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        bundleArgumentMap.put("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID", serviceId);

        // For a coming-soon service only a dialog appears and nothing navigates, though the
        // service id has already been put into the map.
        if(comingSoon.equals("Y")) {
            // Service is not yet available, but will be coming soon
            AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
            alertDialog.setTitle("Coming Soon!");
            alertDialog.setMessage("The \"" + serviceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();
        } else {
            // programCount is parsed only when non-empty; "2" opens program selection, while "1"
            // or "" takes the single-program path below.
            if(!programCount.isEmpty() && Integer.valueOf(programCount) > 1) {
                // We have multiple programs to select from, so call select program screen
                ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubSelectProgram", "", false, bundleArgumentMap);
            } else {
                // We have a single Car Wash Program, so proceed as if a Car Wash Program was selected
                bundleArgumentMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", programId);
                bundleArgumentMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", programName);
                bundleArgumentMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", activationMethod);
                bundleArgumentMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", nayaxMachineId);

                // Only the activation method "nayax" navigates; any other value leaves the user on
                // this screen with the map already updated.
                if(activationMethod.equals("nayax")) {
                    ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubNayax", "", false, bundleArgumentMap);
                }
            }
        }
    }


    /**
     * Hides the list and shows "Loading..." first, then builds the request URL and queues it; the
     * result comes back later through the listeners defined here.
     */
    private void getPetWashServices() {
        Log.i("INFO" , "Get Pet Wash Services...");

        this.listView.setVisibility(View.GONE);
        this.infoMessage.setVisibility(View.VISIBLE);
        this.infoMessage.setText("Loading...");

        AppManager appManager = AppManager.getInstance();
        // Location id and email come from private shared preferences, and each defaults to an
        // empty string when it was never stored.
        SharedPreferences sharedPreferences = appManager.getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        @SuppressWarnings("unchecked")
        HashMap<String,Object> bundleArgumentMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        // The plan id chosen on an earlier screen is read from the same argument map and added to
        // the query string.
        String planId = (String)bundleArgumentMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

        // The email is encoded, so characters reserved in URLs reach the server as they are.
        String url = "https://www.api-host.example/ws/mobile/getcarwashservicesmember.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + locationId + "&email=" + Uri.encode(email) + "&planid=" + planId;

        // Runs on a successful reply: drops it if the fragment has detached, otherwise stores the
        // array, shows the list and rebuilds the rows.
        final Response.Listener responseListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse (JSONArray jsonPetWashServices){
                // Called when a response from the webservice is triggered.  This returns a JSONArray.
                Log.i("INFO" , "Web Service Response (Get Pet Wash Services) = [" + jsonPetWashServices.toString() + "]");

                // The fragment may have detached while the request was pending.
                if (PetWashMemberClubSelectServiceFragment.this.context == null) {
                    return;
                }

                PetWashMemberClubSelectServiceFragment.this.jsonPetWashServices = jsonPetWashServices;

                PetWashMemberClubSelectServiceFragment.this.listView.setVisibility(View.VISIBLE);
                PetWashMemberClubSelectServiceFragment.this.infoMessage.setVisibility(View.GONE);

                refreshPetWashServices();
            }
        };

        // On failure only the message text changes; the list stays hidden from the loading step,
        // and the fragment context is not checked here.
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse (VolleyError error){
                // Called when an error response from the webservice is triggered.
                Log.i("INFO" , "Error in Web Service Response (Get Pet Wash Services)... Error Message [" + error.getMessage() + "]" );
                PetWashMemberClubSelectServiceFragment.this.infoMessage.setText("Error Retrieving\nCar Wash Services");
            }
        };

        // An anonymous subclass overrides getHeaders so every send of this request carries the
        // access token from AppManager.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off so each visit fetches the current service list rather than a stored
        // reply.
        jsonArrayRequest.setShouldCache(false);
        // The request goes on AppManager's shared queue; Volley calls the listeners back on the
        // main thread once it finishes.
        appManager.httpRequestQueue.add(jsonArrayRequest);
        Log.i("INFO" , "Invoked Web Service at URL [" + url + "]");
    }

}
