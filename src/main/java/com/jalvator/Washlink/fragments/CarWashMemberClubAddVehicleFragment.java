/*
 * Lets the user choose a vehicle make, model and color, plus an optional license plate, and passes
 * them to the next screen in a shared parameters map. When the view is created it starts a Volley
 * request whose JSON reply maps each make name to an array of model names. That reply is kept in
 * jsonVehicles and read whenever the make or model dialog opens; colors come from a fixed list
 * instead. Each dialog's adapter writes the tapped value into a selected* field and calls
 * refreshView, which redraws the labels and decides whether Continue is enabled. Continue copies
 * the selections into the map and asks TabsActivity to show the next fragment.
 */
package com.jalvator.Washlink.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selection fields below are shared by the fragment and its three inner adapter classes, which
 * are non-static so their row clicks can write them directly.
 */
public class CarWashMemberClubAddVehicleFragment extends Fragment

{
	/**
	 * Set by either onAttach overload and cleared in onDetach; the selection dialogs and adapters
	 * are built with it.
	 */
	Context context;
	
	Button continueButton;
	AlertDialog vehicleMakeDialog;
	AlertDialog vehicleModelDialog;
	AlertDialog vehicleColorDialog;
	TextView vehicleMake;
	TextView vehicleModel;
	TextView vehicleColor;
	EditText licensePlateNumber;
	/**
	 * Stays null until the vehicles request succeeds; the make click handler checks it to choose
	 * between the dialog and an error alert.
	 */
	JSONObject jsonVehicles = null;
	/**
	 * Holds "Y" or another value read from app styles; refreshView and Continue both consult it,
	 * so it must be assigned before the first refreshView call.
	 */
	String sIncludeLicensePlateNumberInput;
	/**
	 * A null selection means "not chosen yet"; refreshView shows a placeholder label for it and
	 * keeps Continue disabled.
	 */
	String selectedMake = null;
	String selectedModel = null;
	String selectedColor = null;
	/**
	 * The three lists are cleared and refilled each time their dialog opens, and the adapters read
	 * them by reference.
	 */
	ArrayList<VehicleMake> vehicleMakes = new ArrayList<VehicleMake>();
	ArrayList<VehicleModel> vehicleModels = new ArrayList<VehicleModel>();
	ArrayList<VehicleColor> vehicleColors = new ArrayList<VehicleColor>();

	/**
	 * Both attach overloads pass through onAttachToContext, so context is stored whichever one the
	 * platform invokes. Storing it twice is harmless because it is a plain assignment.
	 */
	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		
		Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onAttach(Context)...");
		onAttachToContext(context);
	}  	

	/**
	 * Older platform versions call only this Activity overload, which is why it is kept despite
	 * being deprecated.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onAttach(Activity)...");
		onAttachToContext(activity);
	}

	private void onAttachToContext(Context context)
	{
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onCreate...");
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onCreateView...");

		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		View fragmentView = inflater.inflate(R.layout.fragment_car_wash_member_club_add_vehicle, container, false);

		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onViewCreated...");
		// The arguments must carry this map under BUNDLE_PARAMETERS_MAP. The Back and Continue
		// handlers pass this same map on, and Continue adds the vehicle keys to it first.
		final HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		String sPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME");
		// Set when CarWashVehicles opened this screen: Continue returns the vehicle to that screen, Back to the list.
		final String sPreVehiclesFragmentId = (String) parametersMap.get("com.jalvator.Washlink.KEY_PRE_VEHICLES_FRAGMENT_ID");

		// The request is asynchronous, so until its reply arrives, tapping the make label shows
		// the loading error instead of the dialog.
		getVehicles();
		
		// BACK
		ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_member_club_add_vehicle_back_button);
		backButton.setOnClickListener(new OnClickListener() 
		{
        	public void onClick(View v) 
        	{
    			Log.i("INFO", "Pressed BACK");
    			v.playSoundEffect(SoundEffectConstants.CLICK);

    			((TabsActivity) getActivity()).displayFragment(sPreVehiclesFragmentId == null ? "CarWashMemberClubSelectPlan" : "CarWashVehicles", "", false, parametersMap);
            }
        });
        
		((TextView) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_plan_name)).setText(sPlanName);

		vehicleMake = (TextView) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_make);
		vehicleModel = (TextView) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_model);
		vehicleColor = (TextView) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_color);
		
		vehicleMake.setOnClickListener(new OnClickListener()
		{
	    	public void onClick(View v)
	    	{
                Log.i("INFO", "Pressed SELECT MAKE!");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The make dialog is built from jsonVehicles' keys, so it can only open once the
                // reply has arrived. A failed request leaves this branch showing the alert on
                // every tap.
                if (jsonVehicles != null)
                {
                	displayVehicleMakeDialog();
                }
                else
                {
	                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	        		alertDialog.setTitle("Oops!");
	        		alertDialog.setMessage(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_LOADING_VEHICLES_ERROR_MESSAGE"));
	        		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
	        		{
	        			public void onClick(DialogInterface dialog, int id)
	        			{
	        				dialog.dismiss();
	        			}
	        		});
	    			
	        		alertDialog.show();					          
                }
			}        
		});

		vehicleModel.setOnClickListener(new OnClickListener()
		{
	    	public void onClick(View v)
	    	{
                Log.i("INFO", "Pressed SELECT MODEL!");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Models are looked up under the chosen make, so a model cannot be picked before a
                // make.
                if (selectedMake != null)
                {
                	displayVehicleModelDialog();
                }
                else
                {
	                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	        		alertDialog.setTitle("Oops!");
	        		alertDialog.setMessage("Please select a make before you can select a model.");
	        		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
	        		{
	        			public void onClick(DialogInterface dialog, int id)
	        			{
	        				dialog.dismiss();
	        			}
	        		});
	    			
	        		alertDialog.show();					          
                }
			}
		});

		vehicleColor.setOnClickListener(new OnClickListener()
		{
	    	public void onClick(View v)
	    	{
                Log.i("INFO", "Pressed SELECT COLOR!");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Colors come from a fixed list, so this dialog needs no loaded data or prior
                // choice.
                displayVehicleColorDialog();
			}
		});

		licensePlateNumber = (EditText) view.findViewById(R.id.text_car_wash_member_club_add_vehicle_license_plate_number);
		// A missing or empty styles.includeLicensePlateNumberInput becomes "N". Only the exact
		// string "Y" shows the field, so a value such as "y" or "yes" hides it.
		sIncludeLicensePlateNumberInput = (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput").isEmpty()) ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("includeLicensePlateNumberInput");
		int nVisibility = (sIncludeLicensePlateNumberInput.equals("Y")) ? View.VISIBLE : View.GONE;
		licensePlateNumber.setVisibility(nVisibility);
		// Every edit to the plate re-runs refreshView, so Continue turns on or off as the plate
		// becomes valid or invalid.
		licensePlateNumber.addTextChangedListener(new TextWatcher()
		{
			public void  afterTextChanged(Editable s) 
			{
				refreshView();
			}
			  
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			  
			public void  onTextChanged(CharSequence s, int start, int before, int count) {}

		});
		
		continueButton = (Button) view.findViewById(R.id.button_add_vehicle_continue);
		continueButton.setOnClickListener(new OnClickListener() 
		{
        	public void onClick(View v) 
        	{
    			Log.i("INFO", "Pressed CONTINUE!");
    			v.playSoundEffect(SoundEffectConstants.CLICK);
    			
    			String sLicensePlateNumber = "";
    			if (sIncludeLicensePlateNumberInput.equals("Y"))
    			{
    				// Spaces are removed before the plate is stored, e.g. "AB 12 CD" becomes
    				// "AB12CD". When the field is hidden, an empty string is stored.
    				sLicensePlateNumber = licensePlateNumber.getText().toString().replace(" ", "").trim();
    			}
    			// The selections are written to the map before navigation. With no pre-vehicles id
    			// the flow continues to billing; otherwise it returns to the screen that opened
    			// this one.
    			parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_MAKE", selectedMake);
    			parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_MODEL", selectedModel);
    			parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_COLOR", selectedColor);
    			parametersMap.put("com.jalvator.Washlink.KEY_LICENSE_PLATE_NUMBER", sLicensePlateNumber);
    			// The id "new" marks the vehicle as not yet saved, unlike an entry chosen from an
    			// existing list.
    			parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_ID", "new");
    			// Joined with single spaces, e.g. make "Ford", model "Focus", color "Blue" gives
    			// "Ford Focus Blue".
    			parametersMap.put("com.jalvator.Washlink.KEY_VEHICLE_DESCRIPTION", selectedMake + " " + selectedModel + " " + selectedColor);

    			((TabsActivity) getActivity()).displayFragment(sPreVehiclesFragmentId == null ? "CarWashMemberClubAddBillingStripe" : sPreVehiclesFragmentId, "", true, parametersMap);
            }
        });
		
		// The first refresh shows the three placeholders and disables Continue. It has to come
		// after continueButton and the plate setting are assigned, because refreshView reads both.
		refreshView();
	}
	
	@Override
	public void onStart()
	{
		Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onStart...");
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onStop...");
		super.onStop();
	}
	
	@Override
	public void onDetach()
	{
		Log.i("INFO", "Inside CarWashMemberClubAddVehicleFragment onDetach...");
		super.onDetach();

		// Drops the host reference once the fragment is detached.
		context = null;
	}
	
	/**
	 * With a null request body, Volley's JsonObjectRequest sends a GET. Caching is turned off so
	 * every visit fetches the current list.
	 */
	private void getVehicles()
	{
		Log.i("INFO", "Get Vehicles...");
		String sUrl = "https://www.vendor.example/ws/mobile/getvehicles.php?appid=" + AppManager.getInstance().getAppId();
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>()
		{
		    @Override
		    public void onResponse(JSONObject response) 
		    {
				Log.i("INFO", "Web Service Response (Get Vehicles) [Length " + response.length() + "]:");
				AppManager.getInstance().printFormattedJsonObject(response);
				// Keys of this object are make names and each value is an array of model names;
				// both dialogs depend on that shape.
				jsonVehicles = response;
		    }
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener()
		{
		    @Override
		    public void onErrorResponse(VolleyError networkError) 
		    {
		    	// Only logs the error; jsonVehicles stays as it was, so the make label keeps
		    	// showing the loading error.
		    	Log.i("INFO", "Error in Web Service Response (Get Vehicles)... Error Message [" + networkError.getMessage() + "]");
		    }
		};
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, null, listener, errorListener);
		jsonRequest.setShouldCache(false);
		AppManager.getInstance().httpRequestQueue.add(jsonRequest);
		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "]");
	}
	
	/**
	 * Recomputes all three labels and whether Continue is enabled from the selection fields and
	 * the plate text, then applies the matching button background.
	 */
	private void refreshView()
	{
		Log.i("INFO", "Refresh View...");

		String sMake = (selectedMake == null) ? "Select Make" : selectedMake;
		String sModel = (selectedModel == null) ? "Select Model" : selectedModel;
		String sColor = (selectedColor == null) ? "Select Color" : selectedColor;
		boolean bEnabled = (selectedMake != null && selectedModel != null && selectedColor != null);
		
		vehicleMake.setText(sMake);
		vehicleModel.setText(sModel);
		vehicleColor.setText(sColor);
		
		if (sIncludeLicensePlateNumberInput.equals("Y"))
		{
			String sLicensePlateNumber = licensePlateNumber.getText().toString().replace(" ", "").trim();
			// With the plate field shown, the plate also has to be 2 to 15 ASCII letters or digits
			// once spaces are removed. "A" is too short, "AB-12" fails on the hyphen, and "A B"
			// becomes "AB" and passes.
			bEnabled = (selectedMake != null && selectedModel != null && selectedColor != null && licensePlateNumber.getText() != null && sLicensePlateNumber.length() >= 2 && sLicensePlateNumber.length() <= 15 && isAlphaNumeric(sLicensePlateNumber));
		}
		
		// The two-argument getDrawable with a Theme exists only from Lollipop on, so older
		// versions use the one-argument form.
		Drawable drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
		if (bEnabled)
		{
			drawable = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) : AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
		}
		continueButton.setEnabled(bEnabled);
		continueButton.setBackground(drawable);
	}
	
	/**
	 * matches() tests the whole string, and the + needs at least one character, so an empty string
	 * returns false.
	 */
	private boolean isAlphaNumeric(String s)
	{
	    String sAlphaNumericRegEx = "[a-zA-Z0-9]+";
	    return s.matches(sAlphaNumericRegEx);
	}
	
	@SuppressLint("InflateParams")
	private void displayVehicleMakeDialog()
	{
		Log.i("INFO", "Display Vehicle Make Dialog");
		getView().playSoundEffect(SoundEffectConstants.CLICK);

		vehicleMakeDialog = new AlertDialog.Builder(context).create();
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_vehicle_make, null);

		vehicleMakeDialog.setView(dialogView);

		ListView makesListView = (ListView) dialogView.findViewById(R.id.listview_vehicle_makes);

		// The make list is rebuilt from the reply's keys each time the dialog opens, in the order
		// keys() returns them.
		vehicleMakes.clear();
		Iterator<String> keys = jsonVehicles.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			vehicleMakes.add(new VehicleMake(key));
		}
		VehicleMakeArrayAdapter vehicleMakesArrayAdapter = new VehicleMakeArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleMakes);
		makesListView.setAdapter(vehicleMakesArrayAdapter);
		vehicleMakesArrayAdapter.notifyDataSetChanged();

		Button cancelButton = (Button) dialogView.findViewById(R.id.button_vehicle_make_cancel);
		cancelButton.setOnClickListener(new OnClickListener()
		{
	    	public void onClick(View v)
	    	{
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                vehicleMakeDialog.dismiss();
			}        
		});
		
		vehicleMakeDialog.show();
	}

	@SuppressLint("InflateParams")
	private void displayVehicleModelDialog()
	{
		Log.i("INFO", "Display Vehicle Model Dialog");
		getView().playSoundEffect(SoundEffectConstants.CLICK);

		vehicleModelDialog = new AlertDialog.Builder(context).create();
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_vehicle_model, null);

		vehicleModelDialog.setView(dialogView);

		ListView modelsListView = (ListView) dialogView.findViewById(R.id.listview_vehicle_models);

		vehicleModels.clear();
		// Scans every key for the one equal to selectedMake and lists only that make's array. A
		// make with an empty array opens an empty dialog.
		Iterator<String> keys = jsonVehicles.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			if (key.equals(selectedMake))
			{
				JSONArray jsonModels = jsonVehicles.optJSONArray(key);
				// optString(i) turns each array element into a string, so a non-string model value
				// is shown as its text form.
				for (int i = 0; i < jsonModels.length(); i ++)
				{
					String sModel = jsonModels.optString(i);
					vehicleModels.add(new VehicleModel(sModel));
				}
			}
		}
		VehicleModelArrayAdapter vehicleModelsArrayAdapter = new VehicleModelArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleModels);
		modelsListView.setAdapter(vehicleModelsArrayAdapter);
		vehicleModelsArrayAdapter.notifyDataSetChanged();

		Button cancelButton = (Button) dialogView.findViewById(R.id.button_vehicle_model_cancel);
		cancelButton.setOnClickListener(new OnClickListener()
		{
	    	public void onClick(View v)
	    	{
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                vehicleModelDialog.dismiss();
			}        
		});
		
		vehicleModelDialog.show();
	}

	@SuppressLint("InflateParams")
	private void displayVehicleColorDialog()
	{
		Log.i("INFO", "Display Vehicle Color Dialog");
		getView().playSoundEffect(SoundEffectConstants.CLICK);

		vehicleColorDialog = new AlertDialog.Builder(context).create();
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_vehicle_color, null);

		vehicleColorDialog.setView(dialogView);

		ListView colorsListView = (ListView) dialogView.findViewById(R.id.listview_vehicle_colors);

		// Sixteen fixed colors, re-added on each open so the list never holds duplicates.
		vehicleColors.clear();
		vehicleColors.add(new VehicleColor("Beige"));
		vehicleColors.add(new VehicleColor("Black"));
		vehicleColors.add(new VehicleColor("Blue"));
		vehicleColors.add(new VehicleColor("Brown"));
		vehicleColors.add(new VehicleColor("Gold"));
		vehicleColors.add(new VehicleColor("Gray"));
		vehicleColors.add(new VehicleColor("Green"));
		vehicleColors.add(new VehicleColor("Maroon"));
		vehicleColors.add(new VehicleColor("Orange"));
		vehicleColors.add(new VehicleColor("Pink"));
		vehicleColors.add(new VehicleColor("Purple"));
		vehicleColors.add(new VehicleColor("Red"));
		vehicleColors.add(new VehicleColor("Silver"));
		vehicleColors.add(new VehicleColor("Tan"));
		vehicleColors.add(new VehicleColor("White"));
		vehicleColors.add(new VehicleColor("Yellow"));

		VehicleColorArrayAdapter vehicleColorsArrayAdapter = new VehicleColorArrayAdapter(context, R.layout.list_row_vehicle_attribute, vehicleColors);
		colorsListView.setAdapter(vehicleColorsArrayAdapter);
		vehicleColorsArrayAdapter.notifyDataSetChanged();

		Button cancelButton = (Button) dialogView.findViewById(R.id.button_vehicle_color_cancel);
		cancelButton.setOnClickListener(new OnClickListener()
		{
	    	public void onClick(View v)
	    	{
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                vehicleColorDialog.dismiss();
			}        
		});
		
		vehicleColorDialog.show();
	}

	/**
	 * Wraps one make name as an item for VehicleMakeArrayAdapter.
	 */
	public class VehicleMake 
	{
	    private String makeName;

	    public VehicleMake(String makeName) 
	    {
	        this.makeName = makeName;
	    }

	    public String getMakeName() {
	        return makeName;
	    }
	}

	/**
	 * Wraps one model name as an item for VehicleModelArrayAdapter.
	 */
	public class VehicleModel 
	{
	    private String modelName;

	    public VehicleModel(String modelName) 
	    {
	        this.modelName = modelName;
	    }

	    public String getModelName() {
	        return modelName;
	    }
	}

	/**
	 * Wraps one color name as an item for VehicleColorArrayAdapter.
	 */
	public class VehicleColor 
	{
	    private String colorName;

	    public VehicleColor(String colorName) 
	    {
	        this.colorName = colorName;
	    }

	    public String getColorName() {
	        return colorName;
	    }
	}

	/**
	 * Shows make rows with a check mark on the current make. Tapping a row records it as the
	 * chosen make and closes the make dialog.
	 */
	public class VehicleMakeArrayAdapter extends ArrayAdapter<VehicleMake> 
	{
	    private final Context context;
	    private final int resourceId;
	    private final List<VehicleMake> values;

	    public VehicleMakeArrayAdapter(Context context, int resourceId, List<VehicleMake> values) 
	    {
	        super(context, resourceId, values);
	        this.context = context;
	        this.resourceId = resourceId;
	        this.values = values;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	Context context = this.context;
	    	// Falls back to the host activity, then to the AppManager instance, so the inflater
	    	// can still be obtained if the stored context is null.
	    	if (context == null) 
	    	{
	    	    Activity parentActivity = getActivity();
	    	    if (parentActivity == null)
	    	    {
	    	        context = AppManager.getInstance();
	    	    }
	    	    else
	    	    {
	    	        context = getActivity();
	    	    }
	    	}

	    	View row = null;
	    	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	// A new row is inflated for each position, and every row gets its own click listener
	    	// that holds the name for that position.
	    	row = layoutInflater.inflate(resourceId, parent, false);

	        final String sMakeName = values.get(position).getMakeName();

	        TextView attributeTextView = (TextView) row.findViewById(R.id.text_vehicle_attribute);
	        attributeTextView.setText(sMakeName);
	        
	        ImageView attributeSelectedImageView = (ImageView) row.findViewById(R.id.img_vehicle_attribute_selected);
	        // The check mark appears only on the row whose name equals the current selection.
	        int visibility = (sMakeName.equals(selectedMake)) ? View.VISIBLE : View.GONE;
	        attributeSelectedImageView.setVisibility(visibility);
	        row.setOnClickListener(new OnClickListener()
	        {
	        	public void onClick(View v) 
	        	{
	        		Log.i("INFO", "Selected Make [" + sMakeName + "]");
	        			        		
	        		selectedMake = sMakeName;
	        		// The model is cleared because models belong to a make, even when the same
	        		// make is tapped again. For example, going from "Ford"/"Focus" to "Toyota"
	        		// shows "Select Model" and disables Continue until a new model is picked.
	        		selectedModel = null;
	        		refreshView();
	        		vehicleMakeDialog.dismiss();
				}
			});
	        
	        return row;	    
	    }
	}

	/**
	 * Same row layout and fallback as the make adapter, but a tap sets only the model and leaves
	 * make and color as they are.
	 */
	public class VehicleModelArrayAdapter extends ArrayAdapter<VehicleModel> 
	{
	    private final Context context;
	    private final int resourceId;
	    private final List<VehicleModel> values;

	    public VehicleModelArrayAdapter(Context context, int resourceId, List<VehicleModel> values) 
	    {
	        super(context, resourceId, values);
	        this.context = context;
	        this.resourceId = resourceId;
	        this.values = values;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	Context context = this.context;
	    	if (context == null) 
	    	{
	    	    Activity parentActivity = getActivity();
	    	    if (parentActivity == null)
	    	    {
	    	        context = AppManager.getInstance();
	    	    }
	    	    else
	    	    {
	    	        context = getActivity();
	    	    }
	    	}

	    	View row = null;
	    	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	row = layoutInflater.inflate(resourceId, parent, false);

	        final String sModelName = values.get(position).getModelName();

	        TextView attributeTextView = (TextView) row.findViewById(R.id.text_vehicle_attribute);
	        attributeTextView.setText(sModelName);
	        
	        ImageView attributeSelectedImageView = (ImageView) row.findViewById(R.id.img_vehicle_attribute_selected);
	        int visibility = (sModelName.equals(selectedModel)) ? View.VISIBLE : View.GONE;
	        attributeSelectedImageView.setVisibility(visibility);
	        row.setOnClickListener(new OnClickListener()
	        {
	        	public void onClick(View v) 
	        	{
	        		Log.i("INFO", "Selected Model [" + sModelName + "]");
	        			        		
	        		// Changing the model affects no other selection, so nothing else is reset
	        		// here.
	        		selectedModel = sModelName;
	        		refreshView();
	        		vehicleModelDialog.dismiss();
				}
			});
	        
	        return row;	    
	    }
	}

	/**
	 * Same pattern for colors; a tap sets selectedColor, refreshes the form and closes the color
	 * dialog.
	 */
	public class VehicleColorArrayAdapter extends ArrayAdapter<VehicleColor> 
	{
	    private final Context context;
	    private final int resourceId;
	    private final List<VehicleColor> values;

	    public VehicleColorArrayAdapter(Context context, int resourceId, List<VehicleColor> values) 
	    {
	        super(context, resourceId, values);
	        this.context = context;
	        this.resourceId = resourceId;
	        this.values = values;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	Context context = this.context;
	    	if (context == null) 
	    	{
	    	    Activity parentActivity = getActivity();
	    	    if (parentActivity == null)
	    	    {
	    	        context = AppManager.getInstance();
	    	    }
	    	    else
	    	    {
	    	        context = getActivity();
	    	    }
	    	}

	    	View row = null;
	    	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	row = layoutInflater.inflate(resourceId, parent, false);

	        final String sColorName = values.get(position).getColorName();

	        TextView attributeTextView = (TextView) row.findViewById(R.id.text_vehicle_attribute);
	        attributeTextView.setText(sColorName);
	        
	        ImageView attributeSelectedImageView = (ImageView) row.findViewById(R.id.img_vehicle_attribute_selected);
	        int visibility = (sColorName.equals(selectedColor)) ? View.VISIBLE : View.GONE;
	        attributeSelectedImageView.setVisibility(visibility);
	        row.setOnClickListener(new OnClickListener()
	        {
	        	public void onClick(View v) 
	        	{
	        		Log.i("INFO", "Selected Color [" + sColorName + "]");
	        			        		
	        		// Color is independent of make and model, so changing it resets nothing else.
	        		selectedColor = sColorName;
	        		refreshView();
	        		vehicleColorDialog.dismiss();
				}
			});
	        
	        return row;	    
	    }
	}
}
