/*
 * Shows the pet wash membership plans fetched from a web service as a list, lets the user pick
 * one, and passes that choice on to the billing fragment. getPetWashMemberPlans is called from
 * onViewCreated and sends a JSON array GET; its response handler stores the array and calls
 * loadMembershipPlans, which builds MembershipPlan objects, installs a fresh adapter and then
 * refreshMembershipPlans. Tapping a row writes the fragment-level selected plan fields, toggles
 * that plan's detail flag and calls refreshMembershipPlans again, which redraws the rows and
 * enables Continue once a plan is chosen. The arguments map is shared by both buttons: Back reads
 * the previous fragment id from it, and Continue adds the selection to it and forwards it.
 */
package com.jalvator.Washlink.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PetWashMemberClubSelectPlanFragment extends Fragment {
	Context context;
	
	JSONArray jsonPetWashMembershipPlans;

	MembershipPlanArrayAdapter	membershipPlanArrayAdapter;
	ArrayList<MembershipPlan>	membershipPlans = new ArrayList<MembershipPlan>();
	
	String selectedPlanId = null;
	String selectedPlanName = null;
	String selectedPlanMonthlyPrice = null;
	
	ListView listView;
	TextView infoMessage;
	Button continueButton;

	public PetWashMemberClubSelectPlanFragment() {
		// Required empty public constructor
	}

	/**
	 * Both attach overloads funnel into onAttachToContext, so the stored context is set whichever
	 * one the platform calls.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Context)...");
		
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onAttach(Activity)...");

		onAttachToContext(activity);
	}
			
	private void onAttachToContext(Context context) {
		this.context = context;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onCreateView...");
		
		return inflater.inflate(R.layout.fragment_pet_wash_member_club_select_plan, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onViewCreated...");
		 
		// The fragment needs an arguments bundle whose "BUNDLE_PARAMETERS_MAP" entry is a HashMap;
		// the same map instance is captured by both click handlers below, so keys added on
		// Continue travel forward with everything the previous screen put in it.
		final HashMap<Object, Object> parametersMap = (HashMap<Object, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
		ImageView imageBackButton = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_select_plan_back_button);
		imageBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO", "Pressed BACK");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

				// Going back passes no parameters map, so nothing chosen on this screen is carried
				// back.
				String previousFragmentId = (String)parametersMap.get("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID");
		        ((TabsActivity)getActivity()).displayFragment(previousFragmentId, "", false, null);		
			}
		});
		
		infoMessage 	= (TextView)view.findViewById(R.id.text_pet_wash_member_club_info_message);
		listView 		= (ListView)view.findViewById(R.id.listview_membership_plans);

		// Starts the fetch, which hides the list and shows a loading message until the response
		// handler swaps them.
		getPetWashMemberPlans();
		
		continueButton = (Button)view.findViewById(R.id.button_select_plan_continue);
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("INFO", "Pressed CONTINUE!");
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);

				// The three selection fields are written by row clicks; refreshMembershipPlans
				// enables this button only when selectedPlanId is non-null.
				parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID", selectedPlanId);
				parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME", selectedPlanName);				
				parametersMap.put("com.jalvator.Washlink.KEY_SELECTED_PLAN_MONTHLY_PRICE", selectedPlanMonthlyPrice);				

		        ((TabsActivity)getActivity()).displayFragment("PetWashMemberClubAddBillingStripe", "", true, parametersMap);
			}
		});
	}

	@Override
	public void onStart() {
		Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onStart...");
		
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onStop...");

		super.onStop();
}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside PetWashMemberClubSelectPlanFragment onDetach...");
		
		super.onDetach();

		// The stored context is cleared here, so adapters created afterwards are given the
		// application instance instead.
		context = null;
	}
	
	/**
	 * Rebuilds the plan list from the stored JSON array; optString yields an empty string for a
	 * missing key, so a plan without "planDescription" shows a blank description rather than
	 * failing.
	 */
	private void loadMembershipPlans(){
		Log.i("INFO", "Load Membership Plans...");
		
		// Clearing first keeps a repeated load from appending duplicate rows.
		membershipPlans.clear();
		
		for(int i = 0; i < jsonPetWashMembershipPlans.length(); i++) {
			JSONObject membershipPlan = jsonPetWashMembershipPlans.optJSONObject(i);
			
			String planId = membershipPlan.optString("planId");
			String planName = membershipPlan.optString("planName");
			String planMonthlyPrice = membershipPlan.optString("planMonthlyPrice");
			String planDescription = membershipPlan.optString("planDescription");
								
			membershipPlans.add(new MembershipPlan(planId, planName, planMonthlyPrice, planDescription)); 
		}

        // Save ListView's locational attributes
        int valueListviewIndex = listView.getFirstVisiblePosition();
        View valueListviewItemChildView = listView.getChildAt(0);
        // The top offset is taken relative to the list padding so it can be handed back to
        // setSelectionFromTop; for example a first child at top 40 with padding 16 restores at
        // offset 24, keeping the scroll position when the adapter is replaced.
        int valueListviewItemTop = (valueListviewItemChildView == null) ? 0 : (valueListviewItemChildView.getTop() - listView.getPaddingTop());
        
        // A new adapter is created on each load, given the attached context or, once detached, the
        // application instance.
        membershipPlanArrayAdapter = new MembershipPlanArrayAdapter((context != null) ? context : AppManager.getInstance(), R.layout.list_row_car_wash_membership_plan, membershipPlans);
        listView.setAdapter(membershipPlanArrayAdapter);
        membershipPlanArrayAdapter.notifyDataSetChanged();

        // Restore ListView's locational attributes
        listView.setSelectionFromTop(valueListviewIndex, valueListviewItemTop);
		
		// With zero plans the list is hidden and the message view reused for the empty notice.
		if(membershipPlans.isEmpty()) {
			listView.setVisibility(View.GONE);
			infoMessage.setVisibility(View.VISIBLE);
			infoMessage.setText("No Plans Available");			
		}
		
		// Sets the Continue button state to match the current selection, which starts as none.
		refreshMembershipPlans();
    }	
	
	@SuppressWarnings("deprecation")
	private void refreshMembershipPlans() {
		Log.i("INFO", "Refresh Membership Plans...");

		membershipPlanArrayAdapter.notifyDataSetChanged();
		
		// Continue is usable only after a row click has set a plan id.
		boolean enabled = (selectedPlanId != null)?true:false;
		
		// The theme-taking getDrawable overload is used from Lollipop on and the older one before
		// it; when no plan is selected the enabled drawable below simply falls back to this
		// disabled one.
		Drawable buttonDisabledDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled ):AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_disabled, null );
		Drawable buttonEnabledDrawable = (enabled)?((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled ):AppManager.getInstance().getResources().getDrawable( R.drawable.button_process_payment_enabled, null )):buttonDisabledDrawable;
		
		continueButton.setEnabled(enabled);											
		continueButton.setBackground(buttonEnabledDrawable);				
	}
	
	/**
	 * Inner, non-static adapter so its rows can read and write the fragment's selected plan fields
	 * and call refreshMembershipPlans.
	 */
	public class MembershipPlanArrayAdapter extends ArrayAdapter<MembershipPlan> {
		private final Context context;
		private final int resourceId;
		private final List<MembershipPlan> values;

		public MembershipPlanArrayAdapter(Context context, int resourceId, List<MembershipPlan> values) {
			super(context, resourceId, values);
			
			this.context = context;
			this.resourceId = resourceId;
			this.values = values;
		}

		@SuppressLint("InflateParams")
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter keeps the context it was built with; when that is null, rows fall back
			// to the activity, then to the application instance.
			Context layoutContext = context;
			
			if(layoutContext == null) {
				if(getActivity() == null) {
					layoutContext = AppManager.getInstance();										
				} 
				else {
					layoutContext = getActivity(); 
				}
			}
			
			LayoutInflater inflater = (LayoutInflater)layoutContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, so the colours, visibility and click listener
			// below are always applied to a fresh view.
			View rowView = inflater.inflate(resourceId, parent, false);
			
			final MembershipPlan membershipPlan = values.get(position);
			
			final String sPlanId = membershipPlan.getPlanId();
			final String sPlanName = membershipPlan.getPlanName();
			final String sPlanMonthlyPrice = membershipPlan.getPlanMonthlyPrice();
			final String sPlanDescription = membershipPlan.getPlanDescription();
			// The expanded flag is captured when the row is bound; the click handler toggles this
			// captured value, and the next refresh rebinds the row with the new one.
			final boolean detailSectionVisible = membershipPlan.isDetailSectionVisible();
			
			TextView textView = (TextView)rowView.findViewById(R.id.text_car_wash_membership_plan_name);
			textView.setText(sPlanName);

			String currencySymbol = AppManager.getInstance().getCurrencySymbol();
			
            textView = (TextView)rowView.findViewById(R.id.text_car_wash_membership_plan_price);
			// Every ".00" is stripped from the price, so "19.00" with a "$" symbol shows "$19",
			// while "19.50" stays "$19.50".
			textView.setText(currencySymbol + sPlanMonthlyPrice.replace(".00", ""));

            textView = (TextView)rowView.findViewById(R.id.text_car_wash_membership_plan_description);
            textView.setText(sPlanDescription);
            
            ImageView chevronImageView = (ImageView)rowView.findViewById(R.id.image_car_wash_membership_plan_chevron);
            Drawable chevronUpDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?AppManager.getInstance().getResources().getDrawable( R.drawable.chevron_up ):AppManager.getInstance().getResources().getDrawable( R.drawable.chevron_up, null );
            Drawable chevronDownDrawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)?AppManager.getInstance().getResources().getDrawable( R.drawable.chevron_down ):AppManager.getInstance().getResources().getDrawable( R.drawable.chevron_down, null );
			// A collapsed row shows the down chevron and an expanded one the up chevron, matching
			// the detail section visibility set next.
			chevronImageView.setImageDrawable((!detailSectionVisible)?chevronDownDrawable:chevronUpDrawable);
			
			RelativeLayout detailSection = (RelativeLayout)rowView.findViewById(R.id.car_wash_membership_plan_detail_section);
			detailSection.setVisibility((detailSectionVisible)?View.VISIBLE:View.GONE);			
			
			// Ids are compared as strings; the matching row gets green side markers and all others
			// grey.
			int selectedRGBValue = (((selectedPlanId != null) && selectedPlanId.equals(sPlanId))?Color.rgb(0, 170, 0):Color.rgb(200, 200, 200));
			
            View leftMarkerView = rowView.findViewById(R.id.car_wash_membership_left_marker);
            View rightMarkerView = rowView.findViewById(R.id.car_wash_membership_right_marker);
            
            leftMarkerView.setBackgroundColor(selectedRGBValue);
            rightMarkerView.setBackgroundColor(selectedRGBValue);
            
            // Clicking any row makes it the selection and flips its expansion, so clicking the
            // already selected row keeps it selected but collapses or expands its details.
            rowView.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				Log.i("INFO", "Selected Plan ID [" + sPlanId + "]");
    				
    				selectedPlanId = sPlanId;
    				selectedPlanName = sPlanName;
    				selectedPlanMonthlyPrice = sPlanMonthlyPrice;
    				
    				membershipPlan.setDetailSectionVisible(!detailSectionVisible);
    				
    				// Refreshing notifies the adapter, so visible rows are rebound and the marker
    				// colours and chevrons reflect the new selection and flag.
    				refreshMembershipPlans();
    			}
            });                   
			
			return rowView;
		}
	}
	
	/**
	 * Holds one plan's strings as received plus a mutable detail flag that starts collapsed;
	 * keeping the flag on the model lets it survive rows being inflated again.
	 */
	public class MembershipPlan {
		private String planId;
		private String planName;
		private String planMonthlyPrice;
		private String planDescription;
		private boolean detailSectionVisible = false;
		
		public MembershipPlan(String planId, String planName,
				String planMonthlyPrice, String planDescription) {
			super();
			this.planId = planId;
			this.planName = planName;
			this.planMonthlyPrice = planMonthlyPrice;
			this.planDescription = planDescription;
		}
		
		public String getPlanId() {
			return planId;
		}

		public String getPlanName() {
			return planName;
		}

		public String getPlanMonthlyPrice() {
			return planMonthlyPrice;
		}

		public String getPlanDescription() {
			return planDescription;
		}	

		public boolean isDetailSectionVisible() {
			return detailSectionVisible;
		}

		public void setDetailSectionVisible(boolean detailSectionVisible) {
			this.detailSectionVisible = detailSectionVisible;
		}
	}	
	
	private void getPetWashMemberPlans() {
		Log.i("INFO", "Get Pet Wash Membership Plans...");
		
		listView.setVisibility(View.GONE);
		infoMessage.setVisibility(View.VISIBLE);
		infoMessage.setText("Loading...");
		
		// Location id and email come from private shared preferences with an empty-string default
		// and are URL-encoded into the query.
		SharedPreferences sharedPref = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		String locationId = sharedPref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
		String email = sharedPref.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

		// The app id is appended without encoding, while discount and group id are fixed values
		// for this request.
		String url = "https://www.washplans.example/ws/mobile/getcarwashmemberplans.php?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(email) + "&discount=N&groupid=";
		
		Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
			public void onResponse(JSONArray response) {
				Log.i("INFO", "Web Service Response (Get Pet Wash Membership Plans) = [" + response.toString() + "]");

				// The raw array is kept in a field because loadMembershipPlans reads it from there
				// rather than taking a parameter.
				jsonPetWashMembershipPlans = response;
				
				listView.setVisibility(View.VISIBLE);
				infoMessage.setVisibility(View.GONE);

				loadMembershipPlans();
			}
		};
				
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Log.i("INFO", "Error in Web Service Response (Get Pet Wash Membership Plans)... Error Message [" + error.getMessage() + "]");

				// On failure the list stays hidden and the loading text is replaced by the error
				// text.
				infoMessage.setText("Error Retrieving\nPet Wash Services");
			}
		};

	    JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener ) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				
				// Every request of this type carries the access token from AppManager in this
				// header.
				params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
				
			    return params;
			}
	    };
			
	    // Caching is turned off so each time the view is created the plan list is fetched from the
	    // server again.
	    request.setShouldCache(false);		
	    AppManager.getInstance().httpRequestQueue.add(request);
	
		Log.i("INFO", "Invoked Web Service at URL [" + url + "]");
	}
}
