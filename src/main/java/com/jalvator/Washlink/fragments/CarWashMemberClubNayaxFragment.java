/*
 * Lets a member activate a Nayax vending machine for a chosen wash program, then follows that
 * transaction until it ends. Pressing the activate button disables it, opens a status dialog the
 * user cannot cancel, and posts a notify request. The request is built from the fragment
 * arguments, stored preferences and the app id. A successful notify stores the returned
 * transaction id and starts a timer that polls the status service every 1.5 s, and each answer
 * updates the dialog text on the UI thread. A final step, a server error answer or detaching from
 * the host stops the timer, and the exitScreen flag then decides what the dialog's Close button
 * does.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments must carry a HashMap<String,String> under BUNDLE_PARAMETERS_MAP, because onViewCreated
 * and notifyNayax both read it. The host activity must be a TabsActivity, since both the Close
 * navigation and the balance refresh cast to it.
 */
public class CarWashMemberClubNayaxFragment extends Fragment {
	
	/**
	 * Set on attach and cleared on detach. The dialog builder in displayTransactionStatusDialog
	 * uses it, so the dialog can only be built while the fragment is attached.
	 */
	Context context;
    /**
     * Non-null only while polling runs; the null checks in setupStatusCheckTimer and
     * stopStatusCheckTimer keep at most one timer alive at a time.
     */
    Timer timer;
    /**
     * Empty until a successful notify stores the server's id. The timer starts only after that
     * assignment, so every poll sends the stored id.
     */
    String nayaxTransactionId = "";
    /**
     * transactionStatus, progressBar and closeDialogButton point into the most recent status
     * dialog. They stay null until the first dialog is shown, which happens before any request
     * that writes to them is queued.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Disabled on its first press and never re-enabled in this class, so one view allows a single
     * activation attempt.
     */
    Button activateMachineButton;
    FrameLayout frameLayout;
    /**
     * Set by each final status step and by a notify answer whose error flag is true. Once set,
     * Close navigates to the membership summary instead of only dismissing the dialog. Network and
     * parse failures leave it false.
     */
    boolean exitScreen = false;
    
    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
    	Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Context)...");
    	onAttachToContext(context);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onAttach(Activity)...");
    	onAttachToContext(activity);
    }

    /**
     * Both attach overloads route here, so the field is set whichever one the platform calls.
     */
    private void onAttachToContext(Context context) {
    	this.context = context;    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreate...");
    }
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
    	Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onCreateView...");
           
    	// Inflated without attaching to the container, because the fragment framework adds the
    	// returned view itself.
    	View returnedView = layoutInflater.inflate(R.layout.fragment_car_wash_member_club_nayax, container, false);
        return returnedView;
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public void onViewCreated(View view, Bundle bundle) {
    	Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onViewCreated...");
 
    	// Get Values Passed into Bundle
    	Bundle retrievedBundle = getArguments();
    	// Unchecked cast: the map must have been stored as a HashMap of strings. A key missing
    	// from it yields null, which flows into setText and the log as is.
    	Map<String, String> bundleParameters = (HashMap<String, String>)retrievedBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
    	
    	String selectedProgramName = bundleParameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
    	String selectedProgramPrice = bundleParameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");
    	
    	String nayaxVendingMachineId = bundleParameters.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
    	
    	Log.i("INFO", "Program Name [" + selectedProgramName + "], Price [" + selectedProgramPrice + "], Nayax ID [" + nayaxVendingMachineId + "]");

    	// Program Logo
		String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
    	ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
		// The app content must hold a carwashmembership object. A missing or blank logo URL gives
		// an empty string after trim, so Picasso is never asked to load, and the image view keeps
		// what the layout gives it.
		if (!carWashLogoImageUrl.trim().isEmpty()) {
			Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);
		}
 
		// Program Name and Description
		TextView programNameTxt = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
		TextView programDescriptionTxt = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);
		
		programNameTxt.setText(selectedProgramName);
		programDescriptionTxt.setText(selectedProgramName);
		
		// Activate Machine Button
		activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
		// The click disables the button before notifying, so a second tap cannot queue a second
		// notify while the first is pending.
		activateMachineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Log.i("INFO", "Pressed ACTIVATE");
		    	v.playSoundEffect(SoundEffectConstants.CLICK);
				
		        activateMachineButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));				
				activateMachineButton.setEnabled(false);
				notifyNayax();
			}
 		});
		
    }
    
	@Override
    public void onStart() {
		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStart...");
    	super.onStart();
    }

	@Override
    public void onStop() {
		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onStop...");
    	super.onStop();
    }
	
	@Override
    public void onDetach() {
		Log.i("INFO", "Inside CarWashMemberClubNayaxFragment onDetach...");
		super.onDetach();
		
		// Clearing the context and stopping the timer means no new poll is scheduled after detach.
		// A request already queued can still answer, which is why processTransactionStatusUpdate
		// checks getActivity first.
		context = null;
		
        // Stop Status Check Timer
        stopStatusCheckTimer();
	}
	
	private void displayTransactionStatusDialog() {
		Log.i("INFO", "Display Transaction Status Dialog");
        // getView must be non-null here, which holds because this runs from the activate button's
        // click while the view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        
        // Create Dialog
		final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();		
		// Inflated with a null parent because the dialog supplies its own window for the view.
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
		transactionStatusDialog.setView(dialogView);
		// Both flags stop back presses and outside taps from closing the dialog. The Close button
		// is the only way out, and it stays hidden until an outcome or an error is shown.
		transactionStatusDialog.setCancelable(false);
		transactionStatusDialog.setCanceledOnTouchOutside(false);
		
		// Transaction Status Text 
		transactionStatus = (TextView)dialogView.findViewById(R.id.nayax_transaction_status_description);

		// Progress Bar
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        
        // Close Button
		closeDialogButton = (Button) dialogView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
		closeDialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Log.i("INFO", "Pressed CLOSE");
		    	v.playSoundEffect(SoundEffectConstants.CLICK);
				transactionStatusDialog.dismiss();

				// Only after a final outcome or a server-reported notify error does Close leave
				// this screen. After a network or parse failure it just dismisses, leaving the
				// user here with the activate button still disabled.
				if (exitScreen)
					((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
			}
 		});
				
		transactionStatusDialog.show();
	}
	
    private void setupStatusCheckTimer() {
    	Log.i("INFO", "Setup Status Check Timer");

        // The null check keeps repeated calls from stacking a second timer and polling twice per
        // interval.
        if (timer == null) {
            timer = new Timer();
            
            TimerTask statusCheckTask = new TimerTask() {
                public void run() {
                	// Runs on the Timer's background thread. It only builds and queues a request;
                	// the UI work happens later in the listeners.
                	getTransactionStatus(); 
                }
            };
            
            // First status poll runs 1.5 s after the notify succeeds, then every 1.5 s until a
            // terminal step or an error answer stops the timer, or the fragment detaches.
            timer.schedule(statusCheckTask, 1500, 1500);
        }
    }
    
    private void stopStatusCheckTimer() {
    	Log.i("INFO", "Stop Status Check Timer");

    	if (timer != null) {
            // Cancel stops future runs, but a run in progress or a request already queued still
            // completes. Nulling lets a later setup create a fresh timer, since a cancelled Timer
            // cannot be scheduled again.
            timer.cancel();
            timer = null;
        }
    }	
    
    /**
     * Maps the server's currentStep onto dialog text. NOTIFY_SENT and AUTHORIZATION_RECEIVED are
     * progress steps that keep polling and show the server message, or a default when it is empty.
     * The other five named steps are final. Any other value, for example a response with no
     * currentStep so optString returns an empty string, matches no branch, and the dialog stays
     * unchanged until the next poll.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
    	Log.i("INFO", "Process Transaction Status Update");
    	
    	// Skips the update once the fragment has no activity, since there would be nothing to post
    	// to or to refresh.
    	if (getActivity() != null) {
	    	// runOnUiThread keeps the view updates on the main thread, whichever thread delivered
	    	// the response.
	    	getActivity().runOnUiThread(new Runnable() {
	    	  public void run() {
	    		  Log.i("INFO", "UI Thread Run Method");
	  		    
	    		  String currentStep = jsonResponse.optString("currentStep");
	    		  String responseMessage = jsonResponse.optString("responseMessage");
		    		
	    		  if (currentStep.equals("NOTIFY_SENT")) {
		    			
	    			  String displayMessage = responseMessage.isEmpty() ? "Contacting Machine..." : responseMessage;
		    			
	    			  transactionStatus.setText(displayMessage);	
		    			
	    		  } else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
	    			  String displayMessage = responseMessage.isEmpty() ? "Please refer to the machine and select your item(s)..." : responseMessage;
		    			
	    			  transactionStatus.setText(displayMessage);
		    			
	    		  } else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
	    			  // Each final branch sets exitScreen, swaps the spinner for Close and stops
	    			  // polling. Settlement and sale also ask TabsActivity to reload app content
	    			  // under the balance-refresh source; cancel, refund and sale end do not.
	    			  exitScreen = true;
	    			  transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
		    			
	    			  progressBar.setVisibility(View.GONE);
	    			  closeDialogButton.setVisibility(View.VISIBLE);
	    			  
	    			  ((TabsActivity)getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
			        
			        stopStatusCheckTimer();
			        
	    		  } else if (currentStep.equals("CANCEL_RECEIVED")) {
	    			  exitScreen = true;
	    			  transactionStatus.setText("Transaction cancelled...");
		    			
	    			  progressBar.setVisibility(View.GONE);
	    			  closeDialogButton.setVisibility(View.VISIBLE);
	    			  
	    			  stopStatusCheckTimer();

	    		  } else if (currentStep.equals("REFUND_RECEIVED")) {
	    			  exitScreen = true;
	    			  transactionStatus.setText("Transaction refunded...");
		    			
	    			  progressBar.setVisibility(View.GONE);
	    			  closeDialogButton.setVisibility(View.VISIBLE);
	    			  
	    			  stopStatusCheckTimer();
	    			  
	    		  } else if (currentStep.equals("SALE_RECEIVED")) {  	   		    		 
	    			  exitScreen = true;
	    			  transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
		    			
	    			  progressBar.setVisibility(View.GONE);
	    			  closeDialogButton.setVisibility(View.VISIBLE);
	    			  
	    			  ((TabsActivity)getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
			        
			        stopStatusCheckTimer();
			        
	    		  } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
	    			  // Sale end closes out the dialog the same way as a sale, but without
	    			  // requesting the balance refresh.
	    			  exitScreen = true;
	    			  transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
		    			
	    			  progressBar.setVisibility(View.GONE);
	    			  closeDialogButton.setVisibility(View.VISIBLE);

	    			  stopStatusCheckTimer();
	    		  }
	    	  }
	    	});
    	}
    }     
    
    @SuppressWarnings("unchecked")
    private void notifyNayax() {
    	Log.i("INFO", "Notify Nayax");
    	// The dialog is shown before the request is queued, so its views exist for whichever
    	// listener answers.
    	displayTransactionStatusDialog();
    	
    	// Get Values Passed into Bundle
    	Bundle retrievedBundle = getArguments();
    	// The map is read again from the arguments rather than kept from onViewCreated, so it must
    	// still be present at click time.
    	Map<String, String> bundleParameters = (HashMap<String, String>)retrievedBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
    	
    	String machineId = bundleParameters.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
    	String programId = bundleParameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
    	String planId = bundleParameters.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
    	String vehicleId = bundleParameters.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
    	String vehiclePlanId = bundleParameters.get("com.jalvator.Washlink.KEY_VEHICLE_PLAN_ID");
    	
        Date localDate = new Date();
        // Only the device's local calendar date, as dash-separated year, month and day with no
        // time part, is sent as localtime. It is formatted in the default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = dateFormatter.format(localDate);
               
        SharedPreferences sharedPrefs = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both values default to an empty string when nothing is stored, and that empty value is
        // sent as is.
        String locationId = sharedPrefs.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPrefs.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
       
        // Setup Post Parameters
		Map<String, String> params = new HashMap<String,String>();
    	params.put("appid", AppManager.getInstance().getAppId());		
    	params.put("locationid", locationId);
    	params.put("email", userEmailAddress);
    	params.put("nayaxid", machineId);
    	params.put("programid", programId);
    	params.put("localtime", formattedDate);
    	params.put("planid", planId);
        params.put("vehicleid", vehicleId);
        params.put("vehicleplanid", vehiclePlanId);
    	
		// Notify Nayax 
    	String webServiceUrl = "https://api.carwash.example/ws/nayax/notifymember.php";
	    
    	// Volley delivers this on the main thread, so the dialog views are set directly. An error
    	// answer shows the server's message and marks the screen for exit. Otherwise the
    	// transaction id is saved before polling starts, since each poll sends it.
    	Response.Listener<JSONObject> notifyNayaxListener = new Response.Listener<JSONObject>() {	    	
	        @Override
	        public void onResponse(JSONObject response) {
		        Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");
		        
		        try {		        
		        	boolean error = response.getBoolean("error");
		            
		            if (error) {
		            	String errorMessage  = response.getString("errorMessage");
		            	transactionStatus.setText(errorMessage);
		            	
		            	progressBar.setVisibility(View.GONE);
		            	closeDialogButton.setVisibility(View.VISIBLE);
		            	
		            	exitScreen = true;
		            } else {
		            	nayaxTransactionId = response.getString("transactionId");	            	
		            	
		            	// Polling starts only while the fragment is still attached, so a fragment
		            	// that detached before the answer never gets a timer.
		            	if (getActivity() != null) {
		            		setupStatusCheckTimer();
		            	}
		            }
		            
		        } catch (JSONException ex) {
		        	// A missing error, errorMessage or transactionId field ends up here. The
		        	// dialog shows a generic message, polling does not start and exitScreen stays
		        	// false.
		        	Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + ex.getMessage() + "]");
		        	
		        	transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");	
		        	
            		progressBar.setVisibility(View.GONE);
		        	closeDialogButton.setVisibility(View.VISIBLE);
		        }          
	        }
	    };

	    Response.ErrorListener notifyNayaxErrorListener = new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	// No network response when the request failed before reaching the server
	        	int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
	        	// The body bytes are decoded with the platform default charset and used only in
	        	// the log line.
	        	String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
		        Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");

		    	transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");	

            	progressBar.setVisibility(View.GONE);
            	closeDialogButton.setVisibility(View.VISIBLE);
	        }
	    };
	    
	    // Invoke Web Service
	    JsonObjectRequest req = new JsonObjectRequest(webServiceUrl, new JSONObject(params), notifyNayaxListener, notifyNayaxErrorListener) {
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
        		Map<String, String> params = new HashMap<String, String>();
        		
        		// The access token is read each time the network stack asks for headers, not when
        		// the request object is created.
        		params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
        		return params;
	        }
	    };
	    
        // Caching is turned off so no stored response is ever reused in place of a real server
        // answer.
        req.setShouldCache(false);
        // Max retries -1 means the POST is sent once and never retried, so a slow server cannot
        // cause a second notify for the same machine activation. The library's default timeout
        // ends a stalled request so the error listener can show the Close button.
        req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared app queue; the call returns at once and one of the listeners runs
        // later.
        AppManager.getInstance().httpRequestQueue.add(req);
        
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + params.toString() + "]");
    }
    
    /**
     * Called on each timer tick. Each tick sends a new request without waiting for the previous
     * one, so answers may overlap and are processed in whatever order they arrive.
     */
    private void getTransactionStatus() {
    	Log.i("INFO", "Get Transaction Status");

        // Setup Post Parameters
		Map<String, String> params = new HashMap<String,String>();
    	// Uses the id saved from the notify answer; the timer is started only after that id is
    	// set.
    	params.put("id", nayaxTransactionId);

    	// Get Transaction Status 
    	String webServiceUrl = "https://api.carwash.example/ws/nayax/gettransactionstatus.php";
	    
    	Response.Listener<JSONObject> getTransactionStatusListener = new Response.Listener<JSONObject>() {	    	
	        @Override
	        public void onResponse(JSONObject response) {
		        Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
		        
		        // Every answer, whether progress or final, goes through
		        // processTransactionStatusUpdate, whose activity check covers answers that arrive
		        // after detach.
		        processTransactionStatusUpdate(response);
	        }
	    };

	    Response.ErrorListener getTransactionStatusErrorListener = new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	// No network response when the request failed before reaching the server
	        	int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
	        	String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
		        Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
		        // The server answered with an error, so this transaction will not go on: polling stops
		        // and Close is offered. A poll that reached no server is retried at the next tick.
		        if (error.networkResponse != null) {
		        	stopStatusCheckTimer();
		        	transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
		        	progressBar.setVisibility(View.GONE);
		        	closeDialogButton.setVisibility(View.VISIBLE);
		        }
	        }
	    };
	    
	    // Invoke Web Service
	    JsonObjectRequest req = new JsonObjectRequest(webServiceUrl, new JSONObject(params), getTransactionStatusListener, getTransactionStatusErrorListener) {
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
        		Map<String, String> params = new HashMap<String, String>();
        		
        		params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
        		return params;
	        }
	    };
	    
        req.setShouldCache(false);
        // Each poll is sent once with no retry; a lost poll is covered by the next tick instead.
        req.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(req); 
        
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + params.toString() + "]");
    }
}
