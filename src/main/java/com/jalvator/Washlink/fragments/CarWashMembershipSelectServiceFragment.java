/*
 * A fragment that shows the car wash services offered at one location and sends the user to the
 * next screen for the chosen service. onViewCreated sets up the background, logo, location name,
 * colours and animations, and then calls getCarWashServices, which fetches a JSON array from a web
 * service. On success, refreshCarWashServices turns that array into CarWashMembershipServiceItem
 * objects in the shared services list and binds them to the list view through the nested adapter.
 * A row click writes the selection into the parameters map from the fragment arguments, then asks
 * TabsActivity to show a fragment chosen from the row's comingSoon, checkRestrictions,
 * programCount and activationMethod values.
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

import com.android.volley.Request;
import com.android.volley.Response;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 ***************************************************************
 * CarWashMembershipSelectServiceFragment
 ***************************************************************
 * 
 */
public class CarWashMembershipSelectServiceFragment extends Fragment {
	
	// Member Variables...
	Context context;
	
	/**
	 * Root container of the inflated layout; the background image callback sets its background, so
	 * it must be assigned before that image load can finish.
	 */
	FrameLayout frameLayout;
	
	/**
	 * Last array returned by the services web service; refreshCarWashServices reads it, so it must
	 * be set before that method runs.
	 */
	JSONArray jsonCarWashServices;
	
	/**
	 * Shared row list: refreshCarWashServices clears and refills it on every response, and the
	 * adapter is built on this same list.
	 */
	ArrayList <CarWashMembershipServiceItem> services = new ArrayList<CarWashMembershipServiceItem>();
	
	// View Objects...
	TextView infoMessage;
	
	/**
	 * Assigned in onViewCreated before getCarWashServices runs, because both the request and its
	 * callbacks toggle its visibility.
	 */
	ListView listView;
	
	/**
	 ****************************************************************
	 * onAttach
	 ****************************************************************
	 * 
	 * @param context
	 */
    @Override 
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onAttach(Context)...");
        // Both onAttach overloads go through this helper so that the context field is set on old
        // and new platform levels alike.
        onAttachToContext(context);
    }
    
    /**
     ****************************************************************
     * onAttach
     ****************************************************************
     * 
     * @param activity
     */
    @SuppressWarnings("deprecation")
    @Override 
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }
    
    /**
     ****************************************************************
     * onAttachToContext
     ****************************************************************
     * 
     * @param context
     */
    private void onAttachToContext(Context context) {
        // Cleared again in onDetach; code that runs later, such as a web service response, must
        // allow for it being null.
        this.context = context;
    }
    
    /**
	 ****************************************************************
	 * onCreate
	 ****************************************************************
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	       
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onCreateView...");
		
		// Inflated with attachToRoot false, because the fragment framework adds the returned view
		// to the container itself.
		View view = inflater.inflate(R.layout.fragment_car_wash_membership_select_service, container, false);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onViewCreated...");
		
		// Only a JSONException is caught, and the missing "styles" or "carwashmembership" objects
		// are what raise it here; in that case everything after the failing call is skipped,
		// including the services request.
		try {
			// Set Background Image...
			JSONObject jsonStyles = AppManager.getInstance().appContent.getJSONObject("styles");
			final String backgroundImageUrl = jsonStyles.optString("viewBackgroundImageUrl", null);
			
			// Off-screen ImageView used only as a target for Picasso; the background is later
			// taken from its drawable and put on the frame layout.
			final ImageView imgView = new ImageView(view.getContext());
			
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_select_service_container);
			
			Picasso.with(view.getContext())
			.load(backgroundImageUrl)
			.into(imgView, new Callback() {
				
				@Override 
				public void onSuccess() {
					Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
					
					// Check to see if we need to blur the background...
					String imageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
					
					// Blur is applied when the style value is empty or exactly "Y"; for example ""
					// and "Y" both blur, while "N" only sets the image unchanged.
					if (imageBlur.isEmpty() || (!imageBlur.isEmpty() && imageBlur.equals("Y"))) {
						try {
							// Scaling down by a quarter before blurring and then back up by four
							// makes the blur work on a sixteenth of the pixels, which also widens
							// the visible blur. For example, 1080x1920 becomes 270x480 and then
							// 1080x1920 again; a width of 1081 truncates to 270 and comes back as
							// 1080.
							Bitmap bitmapImage = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
							
							// Scale down the image...
							int nWidth = (int)(bitmapImage.getWidth()*0.25);
							int nHeight = (int)(bitmapImage.getHeight()*0.25);
							
							bitmapImage = Bitmap.createScaledBitmap(bitmapImage, nWidth, nHeight, false);
							
							// Blur the image...
							bitmapImage = AppManager.getInstance().blurImage(bitmapImage);
							
							// Scale up the image...
							nWidth = (int)(bitmapImage.getWidth()*4.0);
							nHeight = (int)(bitmapImage.getHeight()*4.0);
							
							bitmapImage = Bitmap.createScaledBitmap(bitmapImage, nWidth, nHeight, false);
							
							imgView.setImageBitmap(bitmapImage);
							
							
							// The frame layout gets the blurred bitmap through the helper
							// ImageView's drawable, which now holds the image set just above.
							frameLayout.setBackground(imgView.getDrawable());
						}
						catch (OutOfMemoryError e) {
							// On OutOfMemoryError the unblurred Picasso drawable is used as the
							// background, unless the error came after setImageBitmap, in which
							// case the blurred one is used.
							Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
							
							frameLayout.setBackground(imgView.getDrawable());
						}
					}
					else {
						frameLayout.setBackground(imgView.getDrawable());
					}
				}
				
				@Override
				public void onError() {
					Log.i("INFO", "Failed to Load Background Image with Picasso...");
				}
				
			});
			
			// Claim Object References...
			String imageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");
			
			ImageView imgBrand = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
			
			// The logo is loaded only when the URL is not blank; otherwise the layout's own image
			// for imgBrand stays.
			if (!imageUrl.trim().isEmpty()) {
				Picasso.with(context).load(imageUrl).into(imgBrand);
			}
			
			// Get the Location Name from the Parameters...
			HashMap <String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
			
			// The location name comes from the serializable parameters map passed in the fragment
			// arguments under "BUNDLE_PARAMETERS_MAP"; the row click handler reads and extends the
			// same map.
			String locationName = parametersMap.get("com.jalvator.Washlink.KEY_LOCATION_NAME");
			
			// Set the Location Name...
			TextView textView = (TextView)view.findViewById(R.id.text_car_wash_membership_location_name);
			
			textView.setText(locationName);
			
			// Claim remaining Object References...
			infoMessage = (TextView) view.findViewById(R.id.text_car_wash_membership_select_service_info_message);
			
			// infoMessage and listView must be assigned before the request call that follows,
			// since getCarWashServices changes their visibility and text straight away.
			listView = (ListView)view.findViewById(R.id.listview_car_wash_membership_services);
		
			// Call Web Service to get list of Car Wash Services...
			getCarWashServices();
			
			// Apply Style Settings...
			TextView instructions = (TextView)view.findViewById(R.id.text_car_wash_membership_service_question);
			
			// Car Wash Membership Text Color...
			String styleSettingValue = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
    		// Only values that contain "rgb" are converted; any other value leaves the layout's
    		// colours on both the question text and the location name.
    		if (!styleSettingValue.isEmpty() && styleSettingValue.indexOf("rgb") >= 0) {
    			int carWashMembershipTextColor = AppManager.getInstance().getColorWithRGB(styleSettingValue);
    			
    			instructions.setTextColor(carWashMembershipTextColor);
    			textView.setTextColor(carWashMembershipTextColor);
    		}
    		
			// Load the View Animations...
			Animation slideTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
			Animation slideLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
			Animation slideBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);
			
			// Get references to the View Objects which will show animations...
			ListView list = (ListView) view.findViewById(R.id.listview_car_wash_membership_services);
			
			// Start the animations on the View Objects...
			imgBrand.startAnimation(slideTopFadeIn);
			// The same slide-from-left animation object is started on two views, so both run
			// together.
			textView.startAnimation(slideLeftFadeIn);
			instructions.startAnimation(slideLeftFadeIn);
			list.startAnimation(slideBottomFadeIn);
		}
		catch (JSONException e) {
			Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
		}
	}
	
	@Override
    public void onStart() {
        // Only logs; no work is tied to start or stop.
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onStart...");
        
        super.onStart();
    }
	
	@Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onStop...");
        
        super.onStop();
    }
    
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipSelectServiceFragment onDetach...");
        
        super.onDetach();
    
        // Nulled after detaching so the fragment keeps no context; refreshCarWashServices and the
        // adapter then fall back to the AppManager instance or the activity.
        context = null;
    }
    
    /**
	 *****************************************************************
	 * refreshCarWashServices
	 *****************************************************************
	 */
    private void refreshCarWashServices() {
    	// Runs only from the success listener of getCarWashServices, after jsonCarWashServices has
    	// been set.
    	Log.i("INFO", "Refresh Car Wash Services...");
    	
    	try {
        	// Clear the current service items...
        	services.clear();
        	
            // Every field is read with optString, so a missing key becomes an empty string; only
            // an element that is not a JSON object throws and leads to the error branch.
            for (int i=0; i < jsonCarWashServices.length(); i++) {
                JSONObject jsonCarWashService = jsonCarWashServices.getJSONObject(i);

                // Add a Service Item to the list...
                String serviceId = jsonCarWashService.optString("serviceId");
                String serviceName = jsonCarWashService.optString("serviceName");
                String checkRestrictions = jsonCarWashService.optString("checkRestrictions");
                String comingSoon = jsonCarWashService.optString("comingSoon");
                String programId = jsonCarWashService.optString("programId");
                String programName = jsonCarWashService.optString("programName");
                String programCount = jsonCarWashService.optString("programCount");
                String activationMethod = jsonCarWashService.optString("activationMethod");
                String nayaxMachineId = jsonCarWashService.optString("nayaxMachineId");
                
                // Items stay in the order of the response array, and that order is the row order
                // in the list.
                services.add(new CarWashMembershipServiceItem(serviceId, serviceName, checkRestrictions, comingSoon, programId, programName, programCount, activationMethod, nayaxMachineId));
            }

            // Create the Service Item Adapter...
            CarWashMembershipServiceItemArrayAdapter adapter = new CarWashMembershipServiceItemArrayAdapter(context != null ? context : AppManager.getInstance(), R.layout.list_row_car_wash_membership_service_item, services);

            // Set the ListView's Adapter...
            listView.setAdapter(adapter);
            // A new adapter is built on each refresh and wraps the same services list that was
            // just refilled.
            adapter.notifyDataSetChanged();
            
            // onResponse made the list visible before this call; for an empty array, for example
            // "[]", it is hidden again and a message is shown in its place.
            if (services.isEmpty()) {
            	listView.setVisibility(View.GONE);
            	
            	infoMessage.setVisibility(View.VISIBLE);
            	infoMessage.setText("No Services Available");
            }
    	}
    	catch (JSONException e) {
    		Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
    		
    		// Display an Error Message...
    		listView.setVisibility(View.GONE);
        	
        	infoMessage.setVisibility(View.VISIBLE);
        	// The catch hides the list that onResponse just showed and reuses infoMessage to show
        	// the failure.
        	infoMessage.setText("Error Retrieving Services");
    	}
    }
	
	/**
	 *****************************************************************
	 * getCarWashServices
	 *****************************************************************
	 */
    private void getCarWashServices() {
    	// Starts an asynchronous request; the results arrive later through the two listeners below
    	// on Volley's delivery thread.
    	Log.i("INFO", "Get Car Wash Services...");
    	
    	// Hide the List View and display the "Loading..." message...
    	listView.setVisibility(View.GONE);
		
    	// Until a response comes, the list is hidden and infoMessage shows a loading text; the
    	// listeners below replace this state.
    	infoMessage.setVisibility(View.VISIBLE);
    	infoMessage.setText("Loading...");
		
		// Get the Car Wash Location ID...
    	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
		
		// Both values default to an empty string when not saved, and they are URL-encoded into the
		// query, so an empty location or email is sent as an empty parameter.
		String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
		String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

    	// Build the URL of the Web Service to be invoked...
		String httpURLString = "https://www.service-host.example/ws/mobile/getcarwashservices.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress);
		
		// Web Service Response Handlers...
		Response.Listener<JSONArray> mResponseListener = new Response.Listener<JSONArray>() {
			
			@Override
			public void onResponse(JSONArray response) {
				Log.i("INFO", "Web Service Response (Get Car Wash Services) = [" + response.toString() + "]");
				
				// Stored in the field so that refreshCarWashServices can read it; the list is
				// shown before the refresh, which may hide it again if the array is empty.
				jsonCarWashServices = response;
				
				// Populate the Services List...
				listView.setVisibility(View.VISIBLE);
				
				infoMessage.setVisibility(View.GONE);
				
				refreshCarWashServices();
			}
			
		};
		
		Response.ErrorListener mResponseErrorListener = new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only the text changes here: infoMessage is still visible from the loading state
				// and the list is still hidden.
				Log.i("INFO", "Error in Web Service Response (Get Car Wash Services)... Error Message [" + error.getMessage() + "]");
				
				// Display Error Information...
				infoMessage.setText("Error Retrieving\nCar Wash Services");
			}
			
		};

		JsonArrayRequest mWebServiceRequest = new JsonArrayRequest(Request.Method.GET, httpURLString, null, mResponseListener, mResponseErrorListener);
		// Caching is turned off so that each visit asks the server again instead of showing a
		// saved response.
		mWebServiceRequest.setShouldCache(false);

		// Invoke the Web Service...
		AppManager.getInstance().httpRequestQueue.add(mWebServiceRequest);
		
		Log.i("INFO", "Invoked Web Service at URL [" + httpURLString + "]");
    }
    
    /**
	 *****************************************************************
	 * CarWashMembershipServiceItem
	 *****************************************************************
	 */
	public class CarWashMembershipServiceItem {

		// Private Member Variables...
		private String serviceId;
		private String serviceName;
		private String checkRestrictions;
		private String comingSoon;
		private String programId;
		private String programName;
		private String programCount;
		private String activationMethod;
		private String nayaxMachineId;

		/**
		 *****************************************************************
		 * CarWashMembershipServiceItem
		 *****************************************************************
		 * 
		 * @param serviceId
		 * @param serviceName
		 * @param checkRestrictions
		 * @param comingSoon
		 * @param programId
		 * @param programName
		 * @param programCount
		 * @param activationMethod
		 * @param nayaxMachineId
		 */
		public CarWashMembershipServiceItem(String serviceId, String serviceName, String checkRestrictions, String comingSoon, String programId, String programName, String programCount, String activationMethod, String nayaxMachineId) {
			// Plain value holder; each field is the raw string from the response, empty when the
			// key was missing, and the click handler compares these strings directly, for example
			// comingSoon against "Y".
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

		// Getters...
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
	 *****************************************************************
	 * CarWashMembershipServiceItemArrayAdapter
	 *****************************************************************
	 */
	public class CarWashMembershipServiceItemArrayAdapter extends ArrayAdapter<CarWashMembershipServiceItem> {

		// Private Member Variables...
		private final Context context;
		private final int resourceId;
		/**
		 * The same list object the fragment refills; getView reads rows from it by position.
		 */
		private final List<CarWashMembershipServiceItem> values;

		/**
		 *****************************************************************
		 * CarWashMembershipServiceItemArrayAdapter
		 *****************************************************************
		 * 
		 * @param context
		 * @param resourceId
		 * @param values
		 */
		public CarWashMembershipServiceItemArrayAdapter(Context context, int resourceId, List<CarWashMembershipServiceItem> values) {
			// The context given to super is what getContext() returns below; inside this inner
			// class, getContext() resolves to ArrayAdapter's method, while getActivity() and
			// getArguments() resolve to the enclosing fragment.
			super(context, resourceId, values);

			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Use the stored context if there is one.  Otherwise, if the activity
			// exists, use its context, otherwise use the global context given by the AppManager...
			Context mContext = context;
			
			// refreshCarWashServices passes either the fragment context or the AppManager
			// instance, so these fallbacks are reached only when that argument is null.
			if (mContext == null) {
				if (getActivity() == null) {
					mContext = AppManager.getInstance();
				}
				else {
					mContext = getActivity();
				}
			}

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on every call and convertView is not reused, so each row's
			// views and click listener come from the current item.
			View rowView = inflater.inflate(resourceId, parent, false);
			
			// Get the Car Wash Membership Service Item info...
			CarWashMembershipServiceItem item = values.get(position);
			
			final String sServiceId = item.getServiceId();
			final String sServiceName = item.getServiceName();
			final String sCheckRestrictions = item.getCheckRestrictions();
			final String sComingSoon = item.getComingSoon();
			final String sProgramId = item.getProgramId();
			final String sProgramName = item.getProgramName();
			final String sProgramCount = item.getProgramCount();
			final String sActivationMethod = item.getActivationMethod();
			final String sNayaxMachineId = item.getNayaxMachineId();
			
			Log.i("INFO", "Created Car Wash Service Item Row... Service ID [" + sServiceId + "], Service Name [" + sServiceName + "], Check Restrictions [" + sCheckRestrictions + "], Coming Soon [" + sComingSoon + "], Program ID [" + sProgramId + "], Program Count [" + sProgramCount + "], Activation Method [" + sActivationMethod + "], Nayax ID [" + sNayaxMachineId + "]");

			// Get the Text View...
			TextView textView = (TextView) rowView.findViewById(R.id.text_car_wash_membership_item_name);

			// Set the Service Name...
			textView.setText(sServiceName);
			
			// Get the Car Wash Membership Row Chevron...
			ImageView imgRowChevron = (ImageView) rowView.findViewById(R.id.image_car_wash_membership_row_chevron);
			
			// Set the Chevron Color...
			imgRowChevron.setColorFilter(Color.WHITE);
			
			// Set the list item background...
			Drawable rowDrawable = null;
			
			String buttonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
			
			// Background priority: a coming-soon row always gets the disabled drawable; otherwise
			// a configured "rgb" button colour builds a rounded rectangle; otherwise the default
			// drawable is used.
			if (sComingSoon.equals("Y")) {
				// Set up the row drawable with the "disabled" background...
				rowDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item_disabled);
			}
			else if (!buttonColor.isEmpty() && buttonColor.indexOf("rgb") >= 0) {
				int backgroundColor = AppManager.getInstance().getColorWithRGB(buttonColor);
				
				GradientDrawable gradientDrawable = new GradientDrawable();
				// The corner radius is 8 dp turned into pixels by AppManager, so the rounding
				// looks the same on any screen density.
				gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
				gradientDrawable.setShape(GradientDrawable.RECTANGLE);
				gradientDrawable.setColor(backgroundColor);
				
				rowDrawable = gradientDrawable;
			}
			else {
				// Set up the row drawable...
				rowDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_car_wash_membership_list_item);
			}
            
            rowView.setBackground(rowDrawable);
            
            // Set the OnClickListener...
            rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("INFO", "Selected Service... ID [" + sServiceId + "]");

					// Play the default sound effect for a View...
					v.playSoundEffect(SoundEffectConstants.CLICK);
					
					// Get the Parameters Map...
					HashMap <String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					// The selected service id is written before the coming-soon check, so it is in
					// the parameters map even when only the alert is shown.
					parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID", sServiceId);
					
					// Check if the service is "Coming Soon"...
					if (sComingSoon.equals("Y")) {
						// Show an Alert and perform no other action...
						AlertDialog alertDialog = new AlertDialog.Builder(context).create();
						
						alertDialog.setTitle("Coming Soon!");
						alertDialog.setMessage("The \"" + sServiceName + "\" service is not yet available at this location, but it's coming soon. Please stay tuned to take advantage of this service in the near future!");
						
						alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The only button just closes the dialog; a coming-soon row leads
								// to no other screen.
								dialog.dismiss();
							}
							
						});
						
						alertDialog.show();
					}
					else {
						// If the service requires it, check the restrictions first...
						if (sCheckRestrictions.equals("Y")) {
							// Invoke the Fragment for user to check restrictions...
							((TabsActivity)getActivity()).displayFragment("CarWashMembershipRestrictions", "", false, parametersMap);
						}
						else {
							// If there are multiple programs, display the Select Program screen.  If there is only one program,
							// go directly to the next screen...
							if (!sProgramCount.isEmpty() && Integer.valueOf(sProgramCount) > 1) {
								// Invoke the Fragment for user to select a program...
								((TabsActivity)getActivity()).displayFragment("CarWashMembershipSelectProgram", "", false, parametersMap);
							}
							else {
								// These keys are filled only on the single-program path, for the
								// activation screen that follows.
								parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", sProgramId);
								parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", sProgramName);
								parametersMap.put("com.jalvator.Washlink.KEY_ACTIVATION_METHOD", sActivationMethod);
								parametersMap.put("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID", sNayaxMachineId);
								
								// Now display the control panel based on the activation method...
								if (sActivationMethod.equals("nayax")) {
									// Invoke the Fragment to display the Nayax control panel...
									((TabsActivity)getActivity()).displayFragment("CarWashMembershipNayax", "", false, parametersMap);
								}
								else {
									// Invoke the Fragment to collect Wash Code for activation...
									((TabsActivity)getActivity()).displayFragment("CarWashMembershipWashCode", "", false, parametersMap);
								}
							}
						}
					}
				}
	        });

			// The fully configured row, with its background and click listener bound to this
			// position's item, goes back to the ListView.
			return rowView;
		}

	}

}
