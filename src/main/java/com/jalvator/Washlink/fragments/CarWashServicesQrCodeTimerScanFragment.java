/*
 * Shows a full-screen camera preview that scans for a QR code, then posts that code with the order
 * data from the fragment arguments to a purchase web service and reports the reply in a modal
 * dialog. onViewCreated builds the barcode detector and camera source, and configureCamera either
 * starts the preview or asks for camera permission; onRequestPermissionsResult calls it again
 * after a grant. The detector's processor runs off the main thread, latches displayedModalDialog
 * on the first hit and posts processTimerQrCodePurchase to the UI thread. That method opens the
 * status dialog first, because the Volley listeners write into its views. The dialog's close
 * button then picks the next fragment from timerActivationSuccess and the transaction id.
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class displays a camera to detect QR codes and manages communication with the web service
 *  to process the scanned QR code.
 */

public class CarWashServicesQrCodeTimerScanFragment extends Fragment {

    /**
     * Surface the camera frames are drawn on; it stays invisible until displayCameraPreview adds
     * its holder callback and shows it.
     */
    private SurfaceView cameraView;
    /**
     * Detector limited to QR codes; its processor is where a scan turns into a purchase request.
     */
    private BarcodeDetector barcodeDetector;
    /**
     * Feeds camera frames to barcodeDetector; it is started in surfaceCreated, stopped in
     * surfaceDestroyed and released in onDetach.
     */
    private CameraSource cameraSource;
    /**
     * Set to true on the first frame that holds a QR code and never cleared here, so each view of
     * this fragment sends at most one purchase request; later frames still beep but do nothing
     * else.
     */
    private boolean displayedModalDialog = false;
    /**
     * Created lazily on the first detection and released in onDetach.
     */
    private ToneGenerator toneGenerator;
    /**
     * These three views and the dialog button below are set by displayQrCodeStatusDialog and read
     * by the web service listeners; they stay null until that dialog has been built.
     */
    ProgressBar progressBar;
    TextView qrCodeValue;
    TextView responseMessage;
    Button closeDialogButton;
    /**
     * Written only by the success listener when the reply's error flag is false, and read by the
     * dialog's close button to choose the next screen.
     */
    boolean timerActivationSuccess = false;
    /**
     * Host context saved on attach and cleared in onDetach; the Play Services check, the detector
     * and camera builders and the dialog all use it.
     */
    Context context;

    /**
     * Both attach overloads funnel into onAttachToContext, so context is set whichever one the
     * platform version calls; when both run, they store the same host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashServicesQrCodeTimerScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashServicesQrCodeTimerScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashServicesQrCodeTimerScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerScanFragment onCreateView...");
        View root = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer_scan,container,false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO","Inside CarWashServicesQrCodeTimerScanFragment onViewCreated...");
        // The arguments must hold a serializable map under this key; it is handed unchanged to the
        // next fragment and reread later for the order data.
        final HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        
        // Set OnClick Listener for the Close Button
        Button closeButton = (Button) view.findViewById(R.id.button_close);
        // Close returns to the timer fragment with the same parameters, leaving the scan screen
        // without sending anything.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed CLOSE...");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Display next fragment
                ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimer","",false,parametersMap);
            }
        });

        // Configure Reading QR Codes
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The availability result is only logged; setup goes on whether or not Play Services are
        // available.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        boolean isAvailable = (resultCode == ConnectionResult.SUCCESS);
        String logString = "Inside CarWashServicesQrCodeTimerScanFragment (onCreate)... Google Play Services Available [" + isAvailable + "]... ";
        this.cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        this.qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);
        // Hidden until camera permission is confirmed and displayCameraPreview runs.
        this.cameraView.setVisibility(View.INVISIBLE);

        // Configure Barcode Detector
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        // Determine Size of Camera Preview Window
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The display's size in pixels becomes the requested preview size passed to the camera
        // builder below.
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        int previewWindowHeight = displayMetrics.heightPixels;
        int previewWindowWidth = displayMetrics.widthPixels;

        // Configure Camera
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(previewWindowHeight, previewWindowWidth)
                .setAutoFocusEnabled(true).build();
        logString += "Camera Window Height [" + previewWindowHeight + " px]... Camera Window Width [" + previewWindowWidth + " px]... ";

        // The processor is called for each processed frame on the detector's worker thread, so any
        // UI work must be posted to the main thread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Frames without a QR code leave all state untouched.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                if (qrcodes.size() != 0) {
                    // Locking on the host context makes frames that arrive together take turns, so
                    // only one can pass the displayedModalDialog check and set it.
                    synchronized (context) {

                        // Produce a beep sound, with one tone generator reused for every frame
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        }
                        // Plays a 150 ms pip on the music stream at maximum volume for every frame
                        // holding a code, even after the request has been sent.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150);
                        // When several codes are visible, only the first entry of the detected
                        // items is used.
                        final String sQrCodeValue = qrcodes.valueAt(0).rawValue;
                        Log.i("INFO", "QR Code Detected... Value [" + sQrCodeValue + "]");

                        // Check if the QR code is in URL format. If so, extract the numeric QR code value
                        String sExtractedQrCodeValue = sQrCodeValue;
                        // Example: "xcarwashqrcode_42" splits into "x" and "42", and the last
                        // piece, "42", becomes the code; a value without the marker is sent as it
                        // is.
                        if (sQrCodeValue.contains("carwashqrcode_")) {
                            String[] subStrings = sQrCodeValue.split("carwashqrcode_");
                            sExtractedQrCodeValue = subStrings[subStrings.length - 1];
                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sExtractedQrCodeValue + "]");
                        }

                        // Execute Other Statements If the Scanner is Active
                        if (getActivity() != null) {
                            // getActivity is null once the fragment is detached, so frames that
                            // arrive after leaving the screen are ignored.
                            if (displayedModalDialog == false) {
                                // This statement is required to run any code on the UI thread
                                final String sFinalQrCodeValue = sExtractedQrCodeValue;
                                displayedModalDialog = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("INFO","Execute Code on Main Thread");
                                        qrCodeValue.setText("QR Code Detected");
                                        // The flag was set on the detector thread before
                                        // posting, so later frames skip the dialog and request.
                                        processTimerQrCodePurchase(sFinalQrCodeValue);
                                    }
                                });
                            }

                        }
                    }
                }
            }
        });

        logString += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";
        // A false result is logged as the detector's dependencies not yet being present; the
        // scanning setup continues regardless.
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO","Barcode Detector Dependencies Are Not Yet Available");
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky low-storage broadcast,
            // so a non-null result means storage is low right now and nothing stays registered.
            boolean hasLowStorage = getActivity().registerReceiver(null,lowstorageFilter) != null;
            logString += "Has Low Storage [" + hasLowStorage + "]... ";
            // Only low storage gets a toast; otherwise the user is shown no message about the
            // detector.
            if (hasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }
        // Configure the Camera
        configureCamera();
    }

    /**
     * onStart and onStop only log; the camera starts and stops with the surface callbacks instead.
     */
    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerScanFragment onStop...");
        super.onStop();
    }

    /**
     * Releases the camera and the tone generator once the fragment leaves its host; cameraSource
     * must not be started again after this.
     */
    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashServicesQrCodeTimerScanFragment onDetach...");
        super.onDetach();
        context = null;
        cameraSource.release();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Chooses between showing the preview and asking for permission; it is called from
     * onViewCreated and again after a grant.
     */
    private void configureCamera() {

        // Check permissions for Android version 6.0 and greater
        boolean cameraPermissionGranted = false;
        // Below Android 6.0 the camera permission is granted at install time, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check uses the application instance from AppManager rather than the fragment's
            // context.
            if (ContextCompat.checkSelfPermission(AppManager.getInstance(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionGranted = true;
            } else {
                cameraPermissionGranted = false;
            }
        } else {
            cameraPermissionGranted = true;
        }
        // The request code passed with the permission request is the one
        // onRequestPermissionsResult matches; results with any other code are ignored there.
        Log.i("INFO","Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

        // Check if app permission is granted
        if (cameraPermissionGranted) {
            // Display the camera
            displayCameraPreview();
        } else {
            // If permissions haven't already been accepted or denied, show the dialog for confirmation
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }
    }

    /**
     * The camera follows the surface's own lifetime: the callback starts cameraSource when the
     * surface is created and stops it when the surface is destroyed. Making the view visible at
     * the end lets its surface be created, which triggers surfaceCreated.
     */
    private void displayCameraPreview() {
        Log.i("INFO","Display Camera Preview");
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("INFO","Camera Surface Created..." );
                try {
                    // The permission is checked again because cameraSource.start needs it; if the
                    // check fails, the preview stays blank without an error.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AppManager.getInstance(),
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            cameraSource.start(cameraView.getHolder());
                        }
                    } else {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    // An IOException from start is only printed, leaving an empty preview.
                    e.printStackTrace();
                }
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) { }
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                cameraSource.stop();
            }
        });

        this.cameraView.setVisibility(View.VISIBLE);

    }

    /**
     * Builds a non-cancelable dialog whose spinner runs until a web service listener hides it and
     * reveals the close button, so the user can leave only through that button after a reply or an
     * error arrives.
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        // Play a button press sound effect on the device
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display the alert dialog showing the QR code processing status
        final AlertDialog.Builder qrCodeStatusDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog qrCodeStatusDialog = qrCodeStatusDialogBuilder.create();
        LayoutInflater dialogLayoutInflater = getActivity().getLayoutInflater();
        View dialogLayoutView = dialogLayoutInflater.inflate(R.layout.dialog_qr_code_status,null);
        qrCodeStatusDialog.setView(dialogLayoutView);
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        // These views are kept in fields because the Volley listeners, created afterwards in
        // processTimerQrCodePurchase, update them.
        responseMessage = (TextView) dialogLayoutView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) dialogLayoutView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) dialogLayoutView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes follow. Success with a transaction id stores the count-up flag
                // and opens the count-up screen. Success without one clears the stored timer
                // values and returns to the first tab. Failure goes back to the timer screen with
                // the same parameters.
                Log.i("INFO","Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Dismiss QR Code Status Dialog
                qrCodeStatusDialog.dismiss();

                // Display next fragment
                if (timerActivationSuccess == true) {

                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    String sPreAuthorizationTransactionId = (String) parametersMap.get("com.jalvator.Washlink.KEY_TRANSACTION_ID");

                    if (sPreAuthorizationTransactionId.isEmpty() == false) {

                        // Store boolean indicating timer count up is displayed/started
                        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        // commit writes the count-up flag synchronously, so it is saved before the
                        // fragment switch.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("com.jalvator.Washlink.KEY_QR_CODE_TIMER_COUNT_UP_STARTED", true);
                        editor.commit();

                        // Display QR Code Timer Count Up Fragment
                        ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerCountUp","",false,parametersMap);

                    } else {

                        // Initialize stored parameters
                        resetStoredParameters();

                        // Display the fragment of the first tab in the bottom button bar
                        TabsActivity.MenuItem homeMenuItem = (TabsActivity.MenuItem) ((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0).getTag();
                        // The first child of the bottom bar carries a MenuItem tag holding the
                        // home fragment and tab ids; the tab is highlighted before its fragment is
                        // shown.
                        String homeFragmentId = homeMenuItem.getFragmentId();
                        String homeMenuItemId = homeMenuItem.getMenuItemId();
                        ((TabsActivity)getActivity()).highlightSelectedTab(homeMenuItemId);
                        ((TabsActivity)getActivity()).displayFragment(homeFragmentId,"", false, null);

                    }

                } else {

                    // Display QR Code Timer Fragment
                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                    ((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimer","",false,parametersMap);

                }

            }
        });

        qrCodeStatusDialog.show();
    }

    /**
     * Blanks the five timer keys in the shared preferences file; commit writes them before the
     * method returns.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID","");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PROGRAM_ID","");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PROGRAM_NAME","");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID","");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_POS_TYPE", "");
        editor.commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO","Got Request Permission Result");

        // Only the camera request made in configureCamera is handled; an empty result array counts
        // as denied, which leaves the preview hidden.
        if (requestCode == 50000) {

            // Check if request is for the CAMERA
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("INFO", "Permission for CAMERA Granted");

                // Configure camera to detect QR codes
                if (getActivity() != null) {
                    // configureCamera checks the permission again, which now passes, and shows the
                    // preview.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("INFO", "Call Configure Camera on Main UI Thread");
                            configureCamera();
                        }
                    });
                } else {
                    // With no activity, configureCamera still runs, directly on the calling
                    // thread.
                    Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");
                    configureCamera();
                }
            } else {
                // Permission denied to access CAMERA
                Log.i("INFO","Permission for CAMERA Denied");
            }

        }

    }

    /**
     * Opens the status dialog, gathers order data from the arguments and the location and email
     * from shared preferences, then queues one POST whose listeners fill in the dialog. The dialog
     * must come first because those listeners write to its views.
     */
    private void processTimerQrCodePurchase(String qrCodeId) {
        Log.i("INFO", "Process Timer QR Code Purchase... QR Code ID [" + qrCodeId + "]");

        // Display QR code status dialog
        displayQrCodeStatusDialog();

        // Get POS transaction information
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        final String orderReferenceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID");
        final String programId =  (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        final String posType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");
        final String sPreAuthorizationTransactionId = (String) parametersMap.get("com.jalvator.Washlink.KEY_TRANSACTION_ID");

        // Get local date/time
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Only the date, as year-month-day in the device's time zone, is sent as localtime; no
        // clock time is included.
        String localDate = format.format(new Date());

        // Get location information
        SharedPreferences preferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Missing preference values are sent as empty strings.
        String locationId = preferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID","");
        String emailAddress = preferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Configure web service
        String processTimerQrCodePurchaseUrl;
        // posType picks one of three service endpoints; any value other than the two named ones
        // goes to the third endpoint.
        if (posType.equals("washddi")) {
            processTimerQrCodePurchaseUrl = "https://www.service-host.example/ws/washddi/timeractivation/processrequestpurchase.php";
        } else if (posType.equals("quest")) {
            processTimerQrCodePurchaseUrl = "https://www.service-host.example/ws/quest/timeractivation/processrequestpurchase.php";
        } else {
            processTimerQrCodePurchaseUrl = "https://www.service-host.example/ws/iotdevice/timeractivation/processrequestpurchase.php";
        }

        // Initialize web service parameters
        Map<String,String> postParams = new HashMap<String,String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", emailAddress);
        postParams.put("orderid", orderReferenceId);
        postParams.put("programid", programId);
        postParams.put("qrcodeid", qrCodeId);
        postParams.put("localtime", localDate);
        postParams.put("transactionid", sPreAuthorizationTransactionId);

        // Volley delivers this on the main thread. The request counts as a success only when error
        // is false, but the server's message is shown either way.
        Response.Listener processPurchaseWebServiceSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Timer QR Code Purchase) = [" + response.toString() + "]");
                try {
                    boolean isError = response.getBoolean("error");
                    if (isError == false) {
                        timerActivationSuccess = true;
                        // Without a pre-authorization transaction, the stored timer values are
                        // cleared right away; with one they stay in place.
                        if (sPreAuthorizationTransactionId.isEmpty() == true) {
                            resetStoredParameters();
                        }
                    }
                    responseMessage.setText(response.getString("responseMessage"));
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    // A missing or mistyped field shows a generic message instead;
                    // timerActivationSuccess keeps whatever was set before the failing read.
                    Log.i("INFO","Error Parsing JSON (Process Timer QR Code Purchase)... Message [" + e.getMessage() + "]");
                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }

            }
        };
        // Network failures, timeouts and HTTP error statuses end here, leaving
        // timerActivationSuccess false so Close returns to the timer screen.
        Response.ErrorListener processPurchaseWebServiceError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO","Error in Web Service Response (Process Timer QR Code Purchase)... Error Message [" + error.getMessage() + "]");
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };
        // A non-null JSON body makes this a POST that sends postParams as a JSON object.
        JsonObjectRequest processPurchaseWebServiceRequest = new JsonObjectRequest(
                processTimerQrCodePurchaseUrl,new JSONObject(postParams),processPurchaseWebServiceSuccess,
                processPurchaseWebServiceError) {
            // Every attempt carries the current access token from AppManager in a custom header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // Caching is turned off so the reply always comes from the server.
        processPurchaseWebServiceRequest.setShouldCache(false);
        // The default timeout with -1 retries means Volley makes a single attempt and never
        // resends the purchase, so one scan cannot activate a machine twice through retries.
        processPurchaseWebServiceRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,-1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request joins the app-wide queue held by AppManager; this method returns at once and
        // the listeners run later.
        AppManager.getInstance().httpRequestQueue.add(processPurchaseWebServiceRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + processTimerQrCodePurchaseUrl + "], Post Parameters [" + postParams.toString() + "]");
    }

}
