/*
 * Shows the signed-in user's appointment reminders in a list and lets them add, change or delete
 * one. Each change is a GET request through the shared Volley queue. onViewCreated either sends a
 * logged-out user to the account overview, or sets up the background, toolbar and buttons and
 * starts getAppointments. Each fetch response is stored in jsonAppointments, and
 * refreshAppointments rebuilds appointmentList and the ListView from it. The date/time picker
 * passes the chosen time to selectedDateTime, which formats it, works out the transmit time and
 * calls addAppointment or editAppointment; those, and deleteAppointment, fetch the list again
 * whether their request succeeds or fails.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderFragment extends Fragment {
	/**
	 * getAppointments shows this overlay and either of its listeners hides it again, so it must be
	 * assigned before the first fetch starts.
	 */
	RelativeLayout loadingOverlay;
	FrameLayout frameLayout;
	/**
	 * Set by whichever attach callback runs and cleared in onDetach. The dialogs and the list
	 * adapter are built from it, so those need the fragment to be attached.
	 */
	Context context;
	/**
	 * Holds the latest array from the get-appointments service. refreshAppointments reads only
	 * this field, and it is only called after a successful response has set it.
	 */
	JSONArray jsonAppointments;
	/**
	 * One list is reused for every refresh: it is cleared and refilled in place, and each new
	 * adapter is built on this same list.
	 */
	ArrayList<ReminderItem> appointmentList = new ArrayList<ReminderItem>();
	TextView errorMessage;
	/**
	 * Kept as text from the app content's reminder section and turned into a number only in
	 * selectedDateTime, so it must be set before the user confirms a date.
	 */
	String sDaysPrior;

	
	@Override
	public void onAttach(Context context) { 
		super.onAttach(context);
		Log.i("INFO", "Inside ReminderFragment onAttach(Context)...");
		onAttachToContext(context);
	}
	
	// Both attach variants are handled so the context is stored
	// whichever one the platform calls
	@Override
	@SuppressWarnings("deprecation")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside ReminderFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}
	
	/**
	 * Shared target of both attach variants, so the stored context is the same whichever one the
	 * platform calls.
	 */
	private void onAttachToContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("INFO", "Inside ReminderFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside ReminderFragment onCreateView...");
		View view = inflater.inflate(R.layout.fragment_reminder, container, false);
	    return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside ReminderFragment onViewCreated...");
		
		// A JSONException from the app content, in the styles or reminder section, stops the setup
		// at the failing step. Steps that already ran stay in effect.
		try {		
			// Check if user is logged in when attempting to access the fragment
			// If user is not logged in then redirect user to the Account fragment
			if (AppManager.getInstance().
				getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).
				getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false) == false) {
				
				// The fragment's own arguments go to the account screen so it can reopen this
				// screen after login. getArguments must be non-null here and in the setup below.
				String sFragmentId = getArguments().getString("FRAGMENT_ID");
				String sMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
				boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");			
				
				// Set the data for the generic AccountOverviewFragment
				HashMap<String, String> fragmentDataMap = new HashMap<String, String>();
				fragmentDataMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", sFragmentId);
				fragmentDataMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sMenuItemTitle);
				// The boolean is stored as "Y" or "N" because the map holds only strings.
				fragmentDataMap.put(
						"com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (includeBackButton == true) ? "Y" : "N" );
				fragmentDataMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Never Forget an Appointment");
				fragmentDataMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our automatic reminder system\nto enter your future appointments\nand always get a reminder.");
				fragmentDataMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Your Reminders");
				fragmentDataMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below to\nkeep your appointments secure.");
				fragmentDataMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your reminders.");

				((TabsActivity)this.getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, fragmentDataMap);
				// Returning here skips all the setup below, so loadingOverlay, errorMessage and
				// sDaysPrior stay unset for this view.
				return;
			}				
			
			// Set the background image on the page
			final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);		
			// The image loads into an ImageView that is never added to the layout. It only holds
			// the drawable that becomes the frame's background.
			final ImageView imageView = new ImageView(view.getContext());	
			frameLayout = (FrameLayout) view.findViewById(R.id.fragment_reminder_container);
			Picasso.with(view.getContext()).
				load(backgroundImageUrl).
		    	into(imageView, new Callback() {
		    	
					@Override 
					public void onSuccess() {
						Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
	
						String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");		        			    		
	        			// Blurring is on when the flag is empty or "Y". Any other value, such as
	        			// "N", takes the else branch and uses the image as loaded.
	        			if (sViewBackgroundImageBlur.isEmpty() || (sViewBackgroundImageBlur.isEmpty() == false && sViewBackgroundImageBlur.equals("Y") == true)) {
	        				try {
	        					// Assumes the drawable Picasso delivered is a BitmapDrawable.
	        					Bitmap bitmap = (((BitmapDrawable)imageView.getDrawable()).getBitmap());
	        			    	// The blur runs at a quarter of the size. For example, 1080x1920
	        			    	// becomes 270x480, is blurred, then is multiplied by 4 back to
	        			    	// 1080x1920. Integer truncation means a 1081-pixel width becomes
	        			    	// 270 and then 1080, so the result can be a few pixels smaller
	        			    	// than the source.
	        			    	bitmap = Bitmap.createScaledBitmap(bitmap, (int)((bitmap.getWidth() * 0.25)), (int)((bitmap.getHeight() * 0.25)), false);
	        					
	        			    	bitmap = AppManager.getInstance().blurImage(bitmap);
	    	        			// Scaled back up with filtering off; as a background the drawable
	    	        			// is stretched to fit the frame anyway.
	    	        			bitmap = Bitmap.createScaledBitmap(bitmap, (int)((bitmap.getWidth() * 4)), (int)((bitmap.getHeight() * 4)), false);
	
	        			    	imageView.setImageBitmap(bitmap);        					
	        					frameLayout.setBackground(imageView.getDrawable());	        					
	        				}
	        				catch(OutOfMemoryError e) {
	        					Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
	        					frameLayout.setBackground(imageView.getDrawable());
	        				}
	        			}
	        			else {
	        				frameLayout.setBackground(imageView.getDrawable());
	        			}
					}
					@Override
					public void onError() {
						// On failure the frame keeps whatever background its layout gives it.
						Log.i("INFO", "Failed to Load Background Image with Picasso...");
					}
		    	});
		
			// Set the title specified in the Menu on the page
			TextView titleTextView = (TextView)view.findViewById(R.id.top_toolbar_reminder_title);
			// The toolbar title is the same MENU_ITEM_TITLE argument that is passed on during the
			// login redirect.
			titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));		
			
			ImageView backImageView = (ImageView)view.findViewById(R.id.img_reminder_back_button);
			// Back always opens the More fragment without a back button, wherever this screen was
			// opened from.
			backImageView.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 Log.i("INFO", "Pressed BACK");
					 v.playSoundEffect(SoundEffectConstants.CLICK); 
					 ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);					 
				 }
			});		
			// Display the Back button on the Toolbar only when the arguments ask for it
			backImageView.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true) ? View.VISIBLE : View.GONE);
			
			// Both views are looked up before getAppointments runs, because it changes their
			// visibility at once.
			errorMessage = (TextView)view.findViewById(R.id.text_reminder_error_message);
			loadingOverlay = (RelativeLayout)view.findViewById(R.id.loading_overlay_reminder);
			
			// Get Appointments (once retrieved from web service they are refreshed)
			getAppointments();
			
			Button addAppointmentButton = (Button)view.findViewById(R.id.button_add_appointment);
			addAppointmentButton.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 Log.i("INFO", "Pressed ADD APPOINTMENT");
					 v.playSoundEffect(SoundEffectConstants.CLICK); 
					 
					 // A new appointment's picker starts at the current time in epoch
					 // milliseconds. fromEdit false sends the confirmed choice to addAppointment.
					 String initialAppointmentDateTimeUTC = String.valueOf(new Date().getTime());
					 displayDateTimePicker(initialAppointmentDateTimeUTC, false);			
				}
			});
			
			// Read with getString, so a missing reminder.daysPrior throws here and leaves
			// sDaysPrior null. This read comes after the add button is wired, but no click can run
			// before onViewCreated returns.
			sDaysPrior = AppManager.getInstance().appContent.getJSONObject("reminder").getString("daysPrior");
		}
		catch(JSONException e) {
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
		}
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside ReminderFragment onDetach...");
		super.onDetach();
		// After detach, code that builds dialogs or adapters from the context field has no
		// context.
		context = null;
	}
	
	/**
	 * One row of the list. It holds the date and time text shown to the user and the appointment's
	 * epoch-millisecond string, which edit and delete send to the server to identify the record.
	 */
	public class ReminderItem {
		private String appointmentDate;
		private String appointmentTime;
		private String appointmentDateTimeUTC;
		
		public ReminderItem(String appointmentDate, String appointmentTime, String appointmentDateTimeUTC) {
			this.appointmentDate = appointmentDate;
			this.appointmentTime = appointmentTime;
			this.appointmentDateTimeUTC = appointmentDateTimeUTC;
		}
		
		public String getAppointmentDate() { 
			return appointmentDate;
		}
		public String getAppointmentTime() { 
			return appointmentTime;
		}
		public String getAppointmentDateTimeUTC() { 
			return appointmentDateTimeUTC;
		}
	}

	
	/**
	 * Inner class, so its listeners can call the fragment's displayDateTimePicker and
	 * deleteAppointment directly.
	 */
	public class ReminderItemArrayAdapter extends ArrayAdapter<ReminderItem> {
	  private final Context context;
	  private final List<ReminderItem> values;
	  private final int resourceId;

	  public ReminderItemArrayAdapter(Context context, int resourceId, List<ReminderItem> values) {
	    super(context, resourceId, values);
	    
	    this.context = context;
	    this.resourceId = resourceId;
	    this.values = values;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Each call inflates a new row from resourceId and sets new listeners. convertView is not
	    // reused.
	    View rowView = inflater.inflate(resourceId, parent, false);	     
	    ReminderItem reminderItem = values.get(position);

	    final String sAppointmentDate = reminderItem.getAppointmentDate();
	    final String sAppointmentTime = reminderItem.getAppointmentTime();
	    // The row's values are captured as finals, so this row's listeners act on this appointment
	    // even after the list is cleared and refilled.
	    final String sAppointmentDateTimeUTC = reminderItem.getAppointmentDateTimeUTC();
	    Log.i("INFO", "Created Reminder Item Row... Appointment Date [" + sAppointmentDate + "], Appointment Time [" + sAppointmentTime + "], Appointment Date/Time UTC [" + sAppointmentDateTimeUTC + "]");
	    ((TextView)rowView.findViewById(R.id.text_reminder_appointment_date)).setText(sAppointmentDate);
	    ((TextView)rowView.findViewById(R.id.text_reminder_appointment_time)).setText(sAppointmentTime);

	    TextView editTextView = (TextView)rowView.findViewById(R.id.text_reminder_edit);
	    editTextView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 Log.i("INFO", "Pressed EDIT");			 					 
				 // Passing the stored time opens the picker on the existing appointment and sets
				 // edit mode. The original time then reaches editAppointment as the record to
				 // replace.
				 displayDateTimePicker(sAppointmentDateTimeUTC, true);				
			}
		});
	    
	    TextView deleteTextView = (TextView)rowView.findViewById(R.id.text_reminder_delete);
	    deleteTextView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 Log.i("INFO", "Pressed DELETE");			 			
				 
				 // Built from the adapter's context, which is the fragment context that
				 // refreshAppointments passes in.
				 final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				 alertDialog.setTitle("Confirm Deletion");
				 alertDialog.setMessage("Please confirm you would like to delete the reminder for your appointment on " + sAppointmentDate + " at " + sAppointmentTime);
				 
				 alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					}
				});
				
				// Yes closes the dialog, then deletes. deleteAppointment's listeners refetch the
				// list on both success and failure.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
						 deleteAppointment(sAppointmentDateTimeUTC);
					}
				});
				alertDialog.show();
			}
		});
	    
	    return rowView;
	  }
	}	
	
	/**
	 * Starts an asynchronous fetch and returns at once. The list changes only when the success
	 * listener calls refreshAppointments; on failure an error message is shown.
	 */
	public void getAppointments() {
		Log.i("INFO", "Get Appointments");			 					 
		
		// Shows the overlay and hides any earlier message, such as the empty-list text, before the
		// request goes out.
		this.loadingOverlay.setVisibility(View.VISIBLE);
		this.errorMessage.setVisibility(View.GONE);
		
		// Get email address prior to invoking Web Service
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);		
		// If no email is stored the fallback is an empty string, and the request is still sent
		// with it.
		String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
		
		// Get Appointments Web Service request
		String sUrl = "https://www.apphost.example/ws/mobile/getappointments.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sUserEmailAddress);
		
		// Success Listener
		Response.Listener<JSONArray> succeededListener = new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Log.i("INFO", "Web Service Response (Get Appointments) = [" + response.toString() + "]");						

				// Stored before refreshing, because refreshAppointments reads only this field.
				jsonAppointments = response;
				loadingOverlay.setVisibility(View.GONE);
				 
				refreshAppointments();
			}	
		};	
		
		// Error Listener
		Response.ErrorListener errorListener = new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {	  
	    		Log.i("INFO", "Error in Web Service Response (Get Appointments)... Error Message [" + error.getMessage() + "]");				    		 
	            
	            loadingOverlay.setVisibility(View.GONE);
	    		// On failure, jsonAppointments and the shown list keep whatever an earlier fetch
	    		// produced.
	    		displayReminderErrorMessage("Error Retrieving\nAppointment Reminders");
	        }
	    };		
	
		// Get Appointments request
        JsonArrayRequest appointmentsRequest = new JsonArrayRequest(Request.Method.GET, sUrl, null, succeededListener, errorListener);
        // With caching off, a fetch right after an add, edit or delete returns the server's
        // changed list.
        appointmentsRequest.setShouldCache(false); // Tell requestQueue to not cache response

	    // Add the request to the request queue
	    AppManager.getInstance().httpRequestQueue.add(appointmentsRequest);	 
		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");		
	}
	
	/**
	 * Sends a new appointment. The caller, selectedDateTime, has already formatted the date and
	 * time text and computed the transmit time.
	 */
	public void addAppointment(String sAppointmentDate, String sAppointmentTime, String sAppointmentDateTimeUTC, String sTransmitDateTimeUTC) {
		Log.i("INFO", "Add Appointment... Date [" + sAppointmentDate + "], Time [" + sAppointmentTime + "], Appointment Date/Time UTC [" + sAppointmentDateTimeUTC + "], Transmit Date/Time UTC [" + sTransmitDateTimeUTC + "]");
		
		// Get email address and location ID prior to invoking Web Service
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);		
		String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
		String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
		
		// Add Appointment Web Service request
		String sUrl = "https://www.apphost.example/ws/mobile/addappointment.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sUserEmailAddress) + "&appointmentdate=" + Uri.encode(sAppointmentDate) + "&appointmenttime=" + Uri.encode(sAppointmentTime) + "&appointmentdatetimeutc=" + sAppointmentDateTimeUTC + "&transmitdatetimeutc=" + sTransmitDateTimeUTC + "&locationid=" + sLocationId;
				
		// Success Listener
		Response.Listener<JSONObject> succeededListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Add Appointment) = [" + response.toString() + "]");		
				 
				// The list is refetched from the server rather than updated locally.
				getAppointments();
			}	
		};	
		
		// Error Listener
		Response.ErrorListener errorListener = new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {	  
	    		Log.i("INFO", "Error in Web Service Response (Add Appointment)... Error Message [" + error.getMessage() + "]");				    		 
	            
	    		// The list is refetched even on error, so the screen shows what the server
	    		// actually holds.
	    		getAppointments();
	        }
	    };		
	
		// Add Appointment request
        JsonObjectRequest addAppointmentRequest = new JsonObjectRequest(Request.Method.GET, sUrl, null, succeededListener, errorListener);
        addAppointmentRequest.setShouldCache(false); // Tell requestQueue to not cache response

	    // Add the request to the request queue
	    AppManager.getInstance().httpRequestQueue.add(addAppointmentRequest);	 
		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
	}
	
	/**
	 * Takes the new values plus the original epoch-millisecond string, which identifies the
	 * appointment being replaced.
	 */
	public void editAppointment(String sAppointmentDate, String sAppointmentTime, String sAppointmentDateTimeUTC, String sInitialAppointmentDateTimeUTC, String sTransmitDateTimeUTC) {
		Log.i("INFO", "Edit Appointment... Date [" + sAppointmentDate + "], Time [" + sAppointmentTime + "], Appointment Date/Time UTC [" + sAppointmentDateTimeUTC + ", Initial Appointment Date/Time UTC [" + sInitialAppointmentDateTimeUTC + "], Transmit Date/Time UTC [" + sTransmitDateTimeUTC + "]");
		
		// Get email address and location ID prior to invoking Web Service
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);		
		String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
		String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
		
		// Edit Appointment Web Service request
		String sUrl = "https://www.apphost.example/ws/mobile/editappointment.php?appid=" + AppManager.getInstance().getAppId() + "&email=" + Uri.encode(sUserEmailAddress) + "&initialappointmentdatetimeutc=" + sInitialAppointmentDateTimeUTC +  "&transmitdatetimeutc=" + sTransmitDateTimeUTC + "&appointmentdatetimeutc=" + sAppointmentDateTimeUTC + "&appointmentdate=" + Uri.encode(sAppointmentDate) + "&appointmenttime=" + Uri.encode(sAppointmentTime) + "&locationid=" + sLocationId;
		
		// Success Listener
		Response.Listener<JSONObject> succeededListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Edit Appointment) = [" + response.toString() + "]");		
				
				// A successful edit refetches the whole list, so a changed time is shown in the
				// server's order.
				getAppointments();
			}	
		};	
		
		// Error Listener
		Response.ErrorListener errorListener = new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {	  
	    		Log.i("INFO", "Error in Web Service Response (Edit Appointment)... Error Message [" + error.getMessage() + "]");				    		 

	            getAppointments();
	        }
	    };		
	
		// Edit Appointment request
        JsonObjectRequest editAppointmentRequest = new JsonObjectRequest(Request.Method.GET, sUrl, null, succeededListener, errorListener);
        editAppointmentRequest.setShouldCache(false); // Tell requestQueue to not cache response

	    // Add the request to the request queue
	    AppManager.getInstance().httpRequestQueue.add(editAppointmentRequest);	        
		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
	}
	
	/**
	 * Needs only the appointment's epoch-millisecond string. The user and location come from
	 * shared preferences, as in add and edit.
	 */
	public void deleteAppointment(String sAppointmentDateTimeUTC) {
		Log.i("INFO", "Delete Appointment... Date/Time UTC [" + sAppointmentDateTimeUTC + "]");
		
		// Get email address and location ID prior to invoking Web Service
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);		
		String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
		String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
		
		// Delete Appointment Web Service request
		String sUrl = "https://www.apphost.example/ws/mobile/deleteappointment.php?appid=" + AppManager.getInstance().getAppId() + "&userid=" + Uri.encode(sUserEmailAddress) + "&datetimeutc=" + sAppointmentDateTimeUTC + "&locationid=" + sLocationId;
		
		// Success Listener
		Response.Listener<JSONObject> succeededListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("INFO", "Web Service Response (Delete Appointment) = [" + response.toString() + "]");		
				 
				// The deleted row disappears only after this refetch returns.
				getAppointments();
			}	
		};	
		
		// Error Listener
		Response.ErrorListener errorListener = new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {	  
	    		Log.i("INFO", "Error in Web Service Response (Delete Appointment)... Error Message [" + error.getMessage() + "]");				    		 
	            
	    		getAppointments();
	        }
	    };		
	
		// Delete Appointment request
        JsonObjectRequest deleteAppointmentRequest = new JsonObjectRequest(Request.Method.GET, sUrl, null, succeededListener, errorListener);
        deleteAppointmentRequest.setShouldCache(false); // Tell requestQueue to not cache response

	    // Add the request to the request queue
	    AppManager.getInstance().httpRequestQueue.add(deleteAppointmentRequest);	        
		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
	}
	
	/**
	 * Rebuilds appointmentList from jsonAppointments, then sets a new adapter on the ListView if
	 * the view still exists.
	 */
	public void refreshAppointments() {
		Log.i("INFO", "Refresh Appointments");			 					 
		
		String sAppointmentDate = "";
		String sAppointmentTime = "";
		String sAppointmentDateTimeUTC = "";
		
		try {
		    // Add each record to the Reminder List
			this.appointmentList.clear();
		    // Requires jsonAppointments to be non-null. Only the fetch's success listener calls
		    // this method, and it sets the field first.
		    for (int i=0; i<this.jsonAppointments.length(); i++) {
		    	JSONObject appointment = this.jsonAppointments.getJSONObject(i);	    	
		    	// optString gives an empty string for a missing key, so an incomplete record
		    	// becomes a row with blank text. getJSONObject throws for an element that is not
		    	// an object, and the catch below then shows the error message.
		    	sAppointmentDate = appointment.optString("appointmentDate");
		    	sAppointmentTime = appointment.optString("appointmentTime");
		    	sAppointmentDateTimeUTC = appointment.optString("appointmentDateTimeUTC");

	    		ReminderItem reminderItem = new ReminderItem(sAppointmentDate, sAppointmentTime, sAppointmentDateTimeUTC);	    		
	    		this.appointmentList.add(reminderItem);
		    }

		    // The list is rebuilt before this check, so the data stays current even when the view
		    // is gone, for example after the user has left the screen; only the binding is
		    // skipped.
		    if (getView() == null) {
		    	return;
		    }

		    // Bind the Array Adapter to the ListView to display the Appointment Reminders
		    ListView lvAppointments = (ListView)getView().findViewById(R.id.listview_reminder);		    
		    // Each refresh sets a new adapter over the same list instead of notifying the old one.
		    ReminderItemArrayAdapter reminderItemAdapter = new ReminderItemArrayAdapter(context, R.layout.list_row_reminder_item, this.appointmentList);
		    lvAppointments.setAdapter(reminderItemAdapter);			    
		    
		    // An empty result reuses the error text view. It stays visible until the next
		    // getAppointments hides it.
		    if (this.appointmentList.isEmpty()) {
		    	displayReminderErrorMessage("No Appointments\nEntered");
		    }
		}
		catch(JSONException e) {
			Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
			displayReminderErrorMessage("Error Retrieving\nAppointment Reminders");
		}
	}
	
	/**
	 * Shared by the fetch failure, the parse failure and the empty-list case. Only getAppointments
	 * hides the text again.
	 */
	public void displayReminderErrorMessage(String message) {
		Log.i("INFO", "Display Reminder Error Message [" + message + "]");
		
		this.errorMessage.setText(message);
		this.errorMessage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The initial value must be a decimal epoch-millisecond string. The current time is passed for
	 * a new appointment and the row's stored time for an edit; fromEdit goes through unchanged to
	 * selectedDateTime.
	 */
	public void displayDateTimePicker(String sInitialAppointmentDateTimeUTC, boolean fromEdit) {
		Log.i("INFO", "Display Date Time Picker... Initial Date [" + sInitialAppointmentDateTimeUTC + "], Edit Mode [" + fromEdit + "]");
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_date_time_picker, null);
		alertDialog.setView(dialogLayout);
		
		Calendar calendar = Calendar.getInstance();
		// Long.valueOf throws on non-numeric text. The instant is read in the device's default
		// time zone, so the pickers show local date and time.
		calendar.setTime(new Date(Long.valueOf(sInitialAppointmentDateTimeUTC)));
		final DatePicker datePicker = (DatePicker)dialogLayout.findViewById(R.id.date_time_picker_date);
		// Calendar and DatePicker both number months from zero, so the month passes straight
		// through.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		final TimePicker timePicker = (TimePicker)dialogLayout.findViewById(R.id.date_time_picker_time);		
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		
		Button cancelButton = (Button)dialogLayout.findViewById(R.id.button_date_time_picker_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 Log.i("INFO", "Pressed CANCEL");
				 v.playSoundEffect(SoundEffectConstants.CLICK); 
				 
				 alertDialog.dismiss();
			}
		});
		
		Button doneButton = (Button)dialogLayout.findViewById(R.id.button_date_time_picker_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 Log.i("INFO", "Pressed DONE");
				 v.playSoundEffect(SoundEffectConstants.CLICK); 
				 
				 // A fresh calendar starts from now. Seconds and milliseconds are not set, so they
				 // keep the clock's values from the moment Done is pressed and are part of the
				 // stored value.
				 Calendar calendar = Calendar.getInstance();
				 calendar.set(Calendar.YEAR, datePicker.getYear());
				 calendar.set(Calendar.MONTH, datePicker.getMonth());
				 calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
				 calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				 calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				
				 // Check if the Date/Time selected is in the future
				 String sSelectedDateTimeUTC = String.valueOf(calendar.getTime().getTime());				 
				 Date now = new Date();
				 
				 // The picker closes before the check, so after an invalid choice the user must
				 // open it again.
				 alertDialog.dismiss();
				 
				 // Only strictly past instants are rejected. Because now is read after the
				 // calendar, picking the current minute normally counts as past.
				 if (now.getTime() > calendar.getTime().getTime()) {
					 final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					 alertDialog.setTitle("Invalid Date");
					 alertDialog.setMessage("Appointment date must be in the future. Please enter the future appointment date.");
					 alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						}
					});
					alertDialog.show();										 
				 }
				 else {
					 // A valid choice goes on with the original initial value and mode, so an edit
					 // still refers to the record it started from.
					 selectedDateTime(sSelectedDateTimeUTC, sInitialAppointmentDateTimeUTC, fromEdit);
				 }
			}
		});
		
		alertDialog.show();		
	}
	
	/**
	 * Turns the chosen epoch-millisecond string into display text and a transmit time, then
	 * dispatches to add or edit.
	 */
	public void selectedDateTime(String sSelectedDateTimeUTC, String sInitialAppointmentDateTimeUTC, boolean fromEdit) {
		Log.i("INFO", "Selected Date/Time... Selected Date/Time [" + sSelectedDateTimeUTC + "], Initial Date/Time [" + sInitialAppointmentDateTimeUTC + "], Edit Mode [" + fromEdit + "]");
		
		Date selectedDate = new Date(Long.valueOf(sSelectedDateTimeUTC));	
		// Throws NumberFormatException if sDaysPrior is null or not a whole number. It is set only
		// at the end of a completed onViewCreated.
		int iDaysPrior = Integer.valueOf(this.sDaysPrior);
	
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(selectedDate);
		// The transmit time is the appointment moved back by daysPrior days in local time. With
		// daysPrior 2, an appointment on the 10th at 9:30 gives a transmit time on the 8th at
		// 9:30; add rolls correctly across month starts.
		calendar.add(Calendar.DATE, -iDaysPrior);
		
		// Both formats use the default locale and time zone. "d MMMM yyyy" gives a day number, the
		// full month name and a four-digit year; "h:mm a" gives text such as "9:05 PM".
		SimpleDateFormat sdfDate = new SimpleDateFormat("d MMMM yyyy");
		SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a");
		String sAppointmentDate = sdfDate.format(selectedDate);
		String sAppointmentTime = sdfTime.format(selectedDate);		
		String sAppointmentDateTimeUTC = sSelectedDateTimeUTC;
		String sTransmitDateTimeUTC = String.valueOf(calendar.getTime().getTime());
		
		// Edit mode also sends the original time so the server can find the record; add sends only
		// the new values.
		if (fromEdit) {
			editAppointment(sAppointmentDate, sAppointmentTime, sAppointmentDateTimeUTC, sInitialAppointmentDateTimeUTC, sTransmitDateTimeUTC);
		}
		else {
			addAppointment(sAppointmentDate, sAppointmentTime, sAppointmentDateTimeUTC, sTransmitDateTimeUTC);			
		}
	}

}
