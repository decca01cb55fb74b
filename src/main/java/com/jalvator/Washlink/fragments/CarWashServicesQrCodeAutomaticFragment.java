/*
 * Shows the confirmation screen for a single automatic wash purchase that is started by scanning a
 * QR code, and saves that purchase so later visits can tell a new purchase from a returning one.
 * onViewCreated reads the order from the fragment arguments and writes it to shared preferences.
 * It then fills in the logo, program name and instructions and animates them in. The scan button's
 * state lives in scanQrCodeButtonEnabled: a brand-new purchase enables it at once, otherwise
 * getCarWashPosType asks the backend and enables it on success. refreshView must run after each
 * change of that flag, and pressing the button passes the parameter map on to the scan screen
 * through TabsActivity.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be hosted by a TabsActivity with a "BUNDLE_PARAMETERS_MAP" argument, because both
 * onViewCreated and getCarWashPosType cast and read it without a null check.
 */
public class CarWashServicesQrCodeAutomaticFragment extends Fragment {

  private Button scanQrCodeButton;
  /**
   * Starts false; set to true either for a first-time purchase or when the POS type response
   * arrives, and read by refreshView to pick the button's enabled state and background.
   */
  private boolean scanQrCodeButtonEnabled = false;
  /**
   * Set on attach and cleared on detach; Picasso and AnimationUtils in onViewCreated load through
   * it, so the view must be built while the fragment is attached.
   */
  Context context;
  FrameLayout frameLayout;

  public CarWashServicesQrCodeAutomaticFragment(){
    super();
  }
  
  /**
   * Newer platform levels deliver the Context overload and older ones only the Activity overload;
   * if both run, the second simply stores the same host again.
   */
  @Override
  public void onAttach(Context context) {    
    super.onAttach(context);    
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Context)...");
    onAttachToContext(context);
  }	

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onAttach(Activity)...");
    onAttachToContext(activity);
  } 

  private void onAttachToContext(Context context) {
    this.context = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);    
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreate...");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onCreateView...");
    
    //Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic, container, false);
  }

  /**
   * Ordering matters here: the stored order reference is checked before it is overwritten, and the
   * button listener is set before refreshView decides whether it can be pressed.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");
    
    //Get Bundle Parameters
    final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    // Entries missing from the map come back null and are stored and shown as such.
    final String orderId = parametersMap.get("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID");
    final String programId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
    final String programName = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
    final String posType = parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");
    
    //Show The Logging Message
    Log.i("INFO", "Order ID ["+orderId+"], POS Type ["+posType+"]");    
        
    SharedPreferences deviceDataSharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    SharedPreferences.Editor deviceDataEditor = deviceDataSharedPreferences.edit();

    //Save If This Is a Brand New Purchase
    String storedOrderReferenceId = deviceDataSharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
    // An empty stored reference means no QR-code purchase was recorded before, so the check-in
    // time is saved and the button is enabled with no network call. For example, on the first
    // visit the stored value is "" and the button is enabled at once. On a later visit the value
    // is whatever order id was saved last time, so the flag stays false and the POS type is
    // fetched.
    if (storedOrderReferenceId.isEmpty()) {
      deviceDataEditor.putLong("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", System.currentTimeMillis());
      scanQrCodeButtonEnabled = true;
      Log.i("INFO", "First Time Purchase");
    }
    
    //Save The New Purchase Orders
    deviceDataEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", orderId);
    // These values are written on every visit, new or returning, so the prefs always hold the
    // latest order passed in the arguments.
    deviceDataEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", programId);
    deviceDataEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", programName);
    deviceDataEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_POS_TYPE", posType);
    // commit writes synchronously on the main thread and returns only after the preferences are
    // stored.
    deviceDataEditor.commit();
    
    //Get the Logo image from Configuration and Settings
    String appLogoImageSource = "";
    appLogoImageSource = AppManager.getInstance().appContent.optJSONObject("carwashservices").optString("carWashLogoImageUrl");
    
    final ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
    // A blank or whitespace-only URL skips the image load and leaves whatever the layout defines
    // in the ImageView.
    if (!appLogoImageSource.trim().isEmpty()) {
      Picasso.with(context).load(appLogoImageSource).into(appLogoImageView);
    }
    final TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
    programNameTextView.setText(programName);

    //Setup Scan Button Listener
    scanQrCodeButton = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);
    // The scan screen receives this same parametersMap object, so anything put into it before the
    // click goes along.
    scanQrCodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i("INFO", "Pressed SCAN QR CODE...");
        v.playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeAutomaticScan", "", false, parametersMap);
      }
    });
    
    //Setup Animations
    Animation updownanimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
    // A single Animation instance is started on three views below, so the thank-you text, program
    // name and instructions slide in together.
    Animation leftrightanimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
    Animation downupanimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

    //Set the Heading Text    
    final TextView thankYouText = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
    final TextView instructionsText = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);
    String qrCodeActivationInstructions = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsSinglePurchase");
    // An empty style value, including a missing key, which optString returns as "", falls back to
    // the built-in instruction text.
    String instructions = qrCodeActivationInstructions.isEmpty() ? "Ready to start your wash?\n\nJust press the button below\nwhen the wash is available\nand scan the QR code\non the payment kiosk" : qrCodeActivationInstructions;
    instructionsText.setText(instructions);    
    
    //Setup The Entire Layout Animations
    appLogoImageView.startAnimation(updownanimation);
    thankYouText.startAnimation(leftrightanimation);
    programNameTextView.startAnimation(leftrightanimation);
    instructionsText.startAnimation(leftrightanimation);
    scanQrCodeButton.startAnimation(downupanimation);    
        
    // Returning purchases start with a disabled button and must wait for the POS type lookup; the
    // refreshView call below draws that disabled state straight away.
    if (!scanQrCodeButtonEnabled) {
      getCarWashPosType();
    }
    refreshView();
  }  
  
  @Override
  public void onStart() {
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStart...");
    super.onStart();
  }

  @Override
  public void onStop() {
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onStop...");
    super.onStop();
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onDetach() {
    Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onDetach...");
    super.onDetach();    
    this.context = null;
  }
  
  /**
   * Builds the button background from the current flag. When the button is disabled it uses the
   * disabled drawable. When enabled it uses the enabled drawable, or a two-color gradient if both
   * style colors are usable.
   */
  private void refreshView() {
    Log.i("INFO", "Refresh View...");
    Drawable disabledAutomaticQrCodeScanButton = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled) :
                                                                                                        AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
    // The disabled drawable is the default and is replaced only inside the enabled branch.
    Drawable qrCodeScanButton = disabledAutomaticQrCodeScanButton;
    if (scanQrCodeButtonEnabled) {
      Drawable enabledAutomaticQrCodeScanButton = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled) :
                                                                                                         AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
      qrCodeScanButton = enabledAutomaticQrCodeScanButton;
      
      String buttonEnabledBackgroundColorTopLeft = "";
      String buttonEnabledBackgroundColorBottomRight = "";
      buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
      buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
      // A color counts as usable only if it is non-empty, not the literal text "null", and
      // contains "rgb". For example, "rgb(0,120,200)" passes, while "#0078C8" fails and keeps the
      // enabled drawable.
      final boolean gotTopLeftBackgroundColor = (buttonEnabledBackgroundColorTopLeft == null || 
                                                 "null".equals(buttonEnabledBackgroundColorTopLeft) || 
                                                 buttonEnabledBackgroundColorTopLeft.isEmpty() ||
                                                 buttonEnabledBackgroundColorTopLeft.indexOf("rgb") < 0) ? false : true;
      final boolean gotBottomRightBackgroundColor = (buttonEnabledBackgroundColorBottomRight == null || 
                                                     "null".equals(buttonEnabledBackgroundColorBottomRight) || 
                                                     buttonEnabledBackgroundColorBottomRight.isEmpty() ||
                                                     buttonEnabledBackgroundColorBottomRight.indexOf("rgb") < 0) ? false : true;
      // Both colors must pass; one usable color alone still leaves the plain enabled drawable.
      if (gotTopLeftBackgroundColor && gotBottomRightBackgroundColor) {
        int[] colors = new int[2];
        colors[0] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
        colors[1] = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
        // colors[0] is drawn at the top and colors[1] at the bottom of the button.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        qrCodeScanButton = gradient;
        // The 8 dp radius is converted to pixels so the rounding looks the same at any screen
        // density.
        gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
        gradient.setShape(GradientDrawable.RECTANGLE);
      }
    }

    //Setup Button Visual State
    scanQrCodeButton.setEnabled(scanQrCodeButtonEnabled);
    scanQrCodeButton.setBackground(qrCodeScanButton);
  }
  
  /**
   * Posts the app id, stored location id and selected program id to the backend and, if the
   * response holds a posType, enables the scan button. Failures are only logged, so the button
   * stays disabled until the screen is built again.
   */
  private void getCarWashPosType() {
    Log.i("INFO", "Get Car Wash POS Type");
    //Get Stored Values
    SharedPreferences deviceDataSharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    // Defaults to an empty location id when none has been stored.
    String locationId = deviceDataSharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
    
    //Get Bundle Parameters
    final HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    String programId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        
    Map<String, String> postParams = new HashMap<String, String>();
    postParams.put("appid", AppManager.getInstance().getAppId());
    postParams.put("locationid", locationId);
    postParams.put("programid", programId);
    
    String getCarWashPosTypeUrl = "https://www.carwash-backend.example/ws/mobile/getcarwashpostype.php";
    
    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject statusJsonObject) {

          Log.i("INFO", "Web Service Response (Get Car Wash POS Type) = ["+statusJsonObject.toString()+"]");

          try {

            //Get The POS Type
            String posType = statusJsonObject.getString("posType");
            // The POS type is put into the map read from the arguments here, and the button is
            // enabled only after that, so a scan started afterwards sees it.
            parametersMap.put("com.jalvator.Washlink.KEY_POS_TYPE", posType);
            // A response without "posType" throws JSONException before this line, so the button
            // stays disabled.
            scanQrCodeButtonEnabled = true;
            refreshView();
          } catch (JSONException e) {
            Log.i("INFO", "Error Parsing JSON (Get Car Wash POS Type)... Message [" + e.getMessage() + "]");
          }
      }
      
    };
    
    // Only logs; the flag is not changed and the view is not refreshed.
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {        
        Log.i("INFO", "Error in Web Service Response (Get Car Wash POS Type)... Error Message ["+error.getMessage()+"]");
      }
    };
    
    // With a non-null JSON body and no explicit method, Volley sends this as a POST with
    // postParams serialized as the JSON body.
    JsonObjectRequest jsr = new JsonObjectRequest(getCarWashPosTypeUrl, new JSONObject(postParams), successListener, errorListener);
    jsr.setShouldCache(false);
    // A negative retry count means a failed attempt is not repeated.
    jsr.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
    // The request runs asynchronously; the listeners above are called back on the main thread once
    // a response or error arrives.
    AppManager.getInstance().httpRequestQueue.add(jsr);
    
    Log.i("INFO", "Invoked Web Service at URL ["+getCarWashPosTypeUrl+"], Post Parameters ["+postParams.toString()+"]");    
  }
    
}
