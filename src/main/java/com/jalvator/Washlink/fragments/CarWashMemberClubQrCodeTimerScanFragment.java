/*
 * Scans a QR code with the camera and sends it, together with the program, plan and vehicle
 * choices passed in the fragment arguments, to a timer activation web service, then sends the user
 * to the next screen based on the result. onViewCreated builds a Play Services barcode detector
 * and a camera source and attaches a frame processor; configureCamera then either shows the
 * preview or asks for camera permission, and a grant runs configureCamera again. On the detector
 * thread, the processor beeps for each frame holding a code, strips a "carwashqrcode_" prefix and
 * hands only the first code to processTimerQrCodeMember on the UI thread. That method opens a
 * status dialog and queues a Volley request; the response stores a transaction ID in shared
 * preferences and sets timerActivationSuccess, which the dialog's close button later uses to
 * choose the next fragment.
 */
package com.jalvator.Washlink.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubQrCodeTimerScanFragment extends Fragment {

    private SurfaceView cameraView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    TextView qrCodeValue;
    /**
     * Set to true on the detector thread when the first code is handled and never reset in this
     * class, so one fragment instance sends at most one activation request.
     */
    private boolean displayedModalDialog = false;
    /**
     * Created lazily on the first detection and released in onDetach.
     */
    private ToneGenerator toneGenerator;
    /**
     * The next three dialog views are assigned in displayQrCodeStatusDialog before the request is
     * queued, so the Volley listeners that update them find them set.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Becomes true only when the service response has "error" false, and is never reset; the
     * dialog's close handler reads it to pick where to go.
     */
    boolean timerActivationSuccess = false;

    /**
     * Stored on attach and cleared in onDetach; it builds the detector, camera source and dialog,
     * and is the lock object in the frame processor.
     */
    Context context;

    /**
     * Both attach overloads store the context; on newer platform versions the framework's
     * onAttach(Context) also calls onAttach(Activity), so both may run and store the same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onViewCreated...");

        // The fragment must be created with a serializable HashMap under "BUNDLE_PARAMETERS_MAP";
        // a null arguments bundle would throw here. The same map is handed back when navigating to
        // the timer screen, so its selections survive the round trip.
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        Button closeButton = (Button) view.findViewById(R.id.button_close);
        // Closing without scanning returns to the timer screen with the unchanged parameter map.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubQrCodeTimer","",false,parametersMap);
            }
        });

        // The result is only recorded in debugDescription; setup goes on whatever Play Services
        // reports.
        int googlePlayServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        String debugDescription = "Inside CarWashMemberClubQrCodeTimerScanFragment (onCreate)... " +
                "Google Play Services Available ["+(googlePlayServicesAvailability == ConnectionResult.SUCCESS)+"]... ";

        cameraView = (SurfaceView)view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView)view.findViewById(R.id.text_qrcodevalue);

        // The preview stays hidden until displayCameraPreview has registered its surface callback
        // and makes it visible, so surface creation is seen by that callback.
        cameraView.setVisibility(View.INVISIBLE);

        // Restricting the detector to QR codes keeps other barcode formats from ever reaching the
        // processor.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        DisplayMetrics windowMetrics = new DisplayMetrics();
        Activity activity = getActivity();
        activity.getWindowManager().getDefaultDisplay().getMetrics(windowMetrics);

        int windowHeight = windowMetrics.heightPixels;
        int windowWidth = windowMetrics.widthPixels;

        // The camera source feeds preview frames to barcodeDetector, which passes results to the
        // processor set below; the requested preview size comes from the screen's pixel
        // dimensions, and the camera picks the closest size it supports.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(windowHeight, windowWidth)
                .setAutoFocusEnabled(true)
                .build();

        debugDescription += "Camera Window Height ["+windowHeight+" px]... Camera Window Width ["+windowWidth+" px]... ";

        // receiveDetections is called on the camera source's frame processing thread, not the UI
        // thread, for every processed frame.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Frames with no QR code are ignored, so the tone plays and the flag is checked
                // only when something was detected.
                if(barcodes.size() != 0)
                {
                    // Serializes lazy tone generator creation and the check and set of
                    // displayedModalDialog across detection callbacks.
                    synchronized (context)
                    {
                        // One tone generator, at volume 100 on the music stream, is reused for
                        // every frame that contains a code and plays a 150 ms pip.
                        if(toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150);

                        // When a frame holds several codes, only the first entry of the array is
                        // used.
                        String qrCodeIdentifier = barcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value ["+qrCodeIdentifier+"]");

                        // Example: "ABCcarwashqrcode_1234" splits into "ABC" and "1234", and the
                        // last piece "1234" is kept. Values without the marker pass through
                        // unchanged.
                        if(qrCodeIdentifier.contains("carwashqrcode_")) {
                            String[] contentInfo = qrCodeIdentifier.split("carwashqrcode_");
                            qrCodeIdentifier = contentInfo[contentInfo.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL ["+qrCodeIdentifier+"]");
                        }

                        // A null activity means the fragment is no longer attached, so nothing is
                        // shown; the flag makes only the first accepted code proceed.
                        if(getActivity() != null && !displayedModalDialog) {

                            final String sQrCodeId = qrCodeIdentifier;
                            displayedModalDialog = true;

                            // Dialog and text view work has to run on the main thread, so it is
                            // posted from the detector thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("INFO", "Execute Code on Main Thread");

                                    qrCodeValue.setText("QR Code Detected");

                                    // The flag was set on the detector thread before posting.
                                    // From then on, later detections skip the dialog and the
                                    // request.
                                    processTimerQrCodeMember(sQrCodeId);
                                }
                            });
                        }
                    }
                }
            }
        });

        debugDescription += "Barcode Detector Is Operational ["+barcodeDetector.isOperational()+"]... ";

        // isOperational is false while the detector's native dependencies are still unavailable on
        // the device; scanning cannot work until they are present.
        if(!barcodeDetector.isOperational())
        {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky low storage broadcast without
            // registering anything, so a non-null intent means storage is low right now.
            Intent lowStorage = getActivity().registerReceiver(null, ifilter);

            boolean hasLowStorage = (lowStorage != null);

            debugDescription += "Has Low Storage ["+hasLowStorage+"]... ";

            if (hasLowStorage) {
                String message = "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage";
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                Log.i("INFO", message);
            }
        }

        // Runs last so the processor is already attached before the camera can start producing
        // frames.
        configureCamera();
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerScanFragment onDetach...");
        super.onDetach();
        // Later use of context, such as the processor's lock, happens only after this point if
        // detections arrive once the fragment is detached.
        context = null;
        // Releasing the camera source frees the camera and stops frame delivery to the detector.
        cameraSource.release();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Before Android M, permissions are granted at install, so the flag stays true; on M and later
     * the runtime check uses the application context from AppManager.
     */
    private void configureCamera() {
        boolean cameraPermissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                cameraPermissionGranted = false;
            }
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted ["+cameraPermissionGranted+"]");

        if (cameraPermissionGranted)
        {
            displayCameraPreview();
        }
        else
        {
            String permissions[] = new String[]{Manifest.permission.CAMERA};
            // Request code 50000 is the one onRequestPermissionsResult matches before calling
            // configureCamera again.
            requestPermissions(permissions, 50000);
        }
    }

    /**
     * The camera starts only once the surface exists, because CameraSource.start needs a ready
     * holder, and it stops when the surface is destroyed.
     */
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Created...");

                try
                {

                    // Permission is checked again because the surface may be created some time
                    // after configureCamera ran; without it on M and later the preview stays blank
                    // with no message.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if(ContextCompat.checkSelfPermission(AppManager.getInstance(),
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        {
                            cameraSource.start(cameraView.getHolder());

                        }
                    }else {

                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch (IOException e)
                {
                    // A failed start is only printed, leaving the preview empty and no scanning
                    // happening.
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) { }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                cameraSource.stop();
            }
        });

        cameraView.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, and its close button stays hidden
     * until a response or error listener reveals it, so the user waits for the request to finish.
     * getView() must be non-null here.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        View rootView = getView();
        rootView.playSoundEffect(android.view.SoundEffectConstants.CLICK);

        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogLayout);
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) dialogLayout.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button) dialogLayout.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        // Three exits: success with a stored transaction ID goes to the count-up screen; success
        // with an empty ID clears the stored timer state and goes to the first bottom tab; failure
        // returns to the timer screen.
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                if(timerActivationSuccess) {

                    final HashMap<String,Object> parametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
                    // The response listener writes this key before the close button becomes
                    // visible, and optString yields "" for a missing transactionId, which leads to
                    // the reset branch.
                    String storedTransactionId = sharedPreferences.getString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID","");
                    if(!storedTransactionId.isEmpty()) {
                        SharedPreferences.Editor setCountUpStartedEditor = sharedPreferences.edit();
                        // commit writes synchronously, so the count-up screen sees the started
                        // flag when it is displayed right after.
                        setCountUpStartedEditor.putBoolean("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        setCountUpStartedEditor.commit();
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerCountUp", "", false, parametersMap);

                    }else {

                        resetStoredParameters();

                        // The first child of the bottom button bar is treated as the club tab; its
                        // tag must be a TabsActivity.MenuItem or the casts below fail.
                        LinearLayout clubButton = (LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0);

                        String targetFragmentId = ((TabsActivity.MenuItem) clubButton.getTag()).getFragmentId();
                        String targetFragmentMenuItemId = ((TabsActivity.MenuItem) clubButton.getTag()).getMenuItemId();
                        ((TabsActivity) getActivity()).highlightSelectedTab(targetFragmentMenuItemId);
                        ((TabsActivity) getActivity()).displayFragment(targetFragmentId, "",false,null);
                    }
                }else {

                    // Failure or error keeps the user's selections by passing the same parameter
                    // map back to the timer screen.
                    final HashMap<String,Object> parametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
                }
            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * Blanks the six stored timer strings and clears the count-up flag; location and email keys
     * stay as they are.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE).edit();

        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID","");
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME","");
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID","");
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID","");
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID","");
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID","");
        editor.putBoolean("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED",false);
        editor.commit();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        // Only request 50000 is handled; an empty grantResults array, as when the request is
        // interrupted, counts as a denial.
        if (requestCode == 50000)
        {
            // On denial only a log line is written, and the camera view stays invisible.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                Log.i("INFO", "Permission for CAMERA Granted");

                // With an activity, configureCamera is posted to the UI thread; without one, it is
                // called directly on the current thread.
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                }
                else
                {
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            }
            else
            {
                Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }

    /**
     * Opens the status dialog before building the request so the dialog's views exist by the time
     * a listener updates them.
     */
    private void processTimerQrCodeMember(final String qrCodeId) {

        Log.i("INFO", "Process Timer QR Code Member... QR Code ID [" + qrCodeId + "]");
        displayQrCodeStatusDialog();

        final HashMap<String,Object> parametersMap = (HashMap<String,Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String programId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String planId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        String discountClubCheckboxState = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        // Only the discount club order reference falls back to "" when absent; the other map
        // values are cast as they are and may be null.
        String discountClubOrderReferenceId = (parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null) ? (String)parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") : "";

        //Get the local date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date currentLocalTime = new Date();
        // The "localtime" field carries only the device's date in the default time zone, with no
        // time of day.
        final String sLocalDate = sdf.format(currentLocalTime);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY",Context.MODE_PRIVATE);
        // A missing location or email is sent as an empty string.
        final String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID","");
        final String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS","");

        String serviceUrl = "https://www.service-host.example/ws/iotdevice/timeractivation/processrequestmember.php";

        Map<String, String> parameters = new HashMap<>();
        parameters.put("appid", AppManager.getInstance().getAppId());
        parameters.put("locationid", sLocationId);
        parameters.put("email",sUserEmailAddress);
        parameters.put("programid",programId);
        parameters.put("qrcodeid",qrCodeId);
        parameters.put("localtime",sLocalDate);
        parameters.put("planid",planId);
        parameters.put("vehicleid",vehicleId);
        parameters.put("discountclub",discountClubCheckboxState);
        parameters.put("discountcluborderid", discountClubOrderReferenceId);
        parameters.put("vehicleplanid",vehiclePlanId);

        // Volley delivers responses on the main thread, so the dialog views can be changed
        // directly here.
        Response.Listener<JSONObject> serviceResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("INFO", "Web Service Response (Process Timer QR Code Member) = [" + jsonObject.toString() + "]");

                // A missing or non-boolean "error" key throws JSONException, which leaves
                // timerActivationSuccess false and shows the generic message.
                try {
                    //Handle error
                    boolean errorStatus = jsonObject.getBoolean("error");

                    if(!errorStatus){
                        timerActivationSuccess = true;
                    }

                    //Get the transaction ID
                    String sTransactionId = jsonObject.optString("transactionId");
                    // The transaction ID is stored whether or not the service reported an error;
                    // an absent value is stored as "".
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID",sTransactionId);
                    editor.commit();

                    //Fetch the message to inform the user about the response status
                    String informativeMessage = jsonObject.optString("responseMessage");
                    responseMessage.setText(informativeMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    String errorMessage = e.getMessage();
                    Log.i("INFO", "Error Parsing JSON (Process Timer QR Code Member)... Message ["+errorMessage+"]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. " +
                            "Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        // Network or HTTP failures leave timerActivationSuccess false, so closing the dialog
        // returns to the timer screen.
        Response.ErrorListener serviceErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String errorMessage = error.getMessage();
                Log.i("INFO", "Error in Web Service Response (Process Timer QR Code Member)... Error Message ["+errorMessage+"]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. " +
                        "Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // Volley sends this constructor's request as a POST with the parameter map as its JSON
        // body; getHeaders supplies only the access token header.
        final JsonObjectRequest postRequest = new JsonObjectRequest(serviceUrl, new JSONObject(parameters),serviceResponseListener,serviceErrorListener){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // Caching is turned off so every scan reaches the server. The retry policy uses Volley's
        // default timeout and -1 retries, so Volley makes a single attempt with no retry.
        postRequest.setShouldCache(false);
        postRequest.setRetryPolicy(new DefaultRetryPolicy (DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                -1,1.0F));

        // The request goes on the application-wide queue held by AppManager, which sends it on its
        // own threads and posts the callbacks back to the main thread.
        AppManager.getInstance().httpRequestQueue.add(postRequest);

        Log.i("INFO", "Invoked Web Service at URL ["+serviceUrl+"], Post Parameters ["+parameters.toString()+"]");
    }

}
