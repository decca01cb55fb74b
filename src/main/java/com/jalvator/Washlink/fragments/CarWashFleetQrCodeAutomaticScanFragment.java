/*
 * Scans a fleet wash QR code with the camera and asks a web service to activate the selected wash
 * program for it. onViewCreated connects a QR-only barcode detector to a camera source, then
 * configureCamera checks camera permission and shows the live preview. The first frame that holds
 * a code strips any marker prefix from the value and, on the UI thread, picks a flow by POS type.
 * Most types send one activation request; exacta and unitec send a trigger request, then a Timer
 * polls the transaction status every 1.5 seconds. Both flows write into one non-cancelable status
 * dialog, and its close button navigates according to washActivationSuccess.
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
import android.view.SoundEffectConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashFleetQrCodeAutomaticScanFragment extends Fragment {
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView cameraView;
    TextView qrCodeValue;
    /**
     * A latch set by the first detection that reaches the UI-posting branch. Nothing in this class
     * clears it, so one fragment instance posts at most one activation request from scanning.
     */
    private boolean displayedModalDialog = false;
    /**
     * The close button reads this to choose where to go. The synchronous flow sets it true when
     * the reply's error flag is false; the asynchronous flow copies the final
     * washActivationSuccess value from the completed status reply.
     */
    boolean washActivationSuccess = false;
    /**
     * Created with the fragment instance. It plays for every frame that holds a barcode, including
     * frames after the dialog is up, because the tone starts before the latch test.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    /**
     * displayQrCodeStatusDialog sets these three from the dialog layout, and every response
     * listener writes to them, so the dialog must be built before any request is queued.
     */
    ProgressBar progressBar;
    TextView responseMessage;
    Button closeDialogButton;

    /**
     * The host context, stored in onAttach and cleared in onDetach. It is also the lock object in
     * receiveDetections.
     */
    Context context;

    /**
     * The polling timer for the asynchronous flow. Null means no polling is active, and startTimer
     * only creates a timer when this is null.
     */
    Timer timer;
    /**
     * The id returned by the asynchronous trigger reply, sent as the id parameter on every status
     * poll. It stays empty until that reply arrives.
     */
    String sTransactionId = "";

    /**
     * Both attach overloads call onAttachToContext, so the field is set on old platforms, which
     * call only the Activity version. On newer platforms the framework's Context version also
     * calls the Activity version, so the same host is assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    /*
     * Called when the fragment attaches to the context
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_car_wash_fleet_qr_code_automatic_scan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onViewCreated...");

        // The host passes these navigation arguments. The map must be present and must hold a POS
        // type string, because later code calls equals on that value with no null check. The same
        // map is handed back when returning to the selection screen.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        /*
         * Close Button
         */
        Button button = (Button) view.findViewById(R.id.button_close);

        // Close Button Click Event
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE...");

                // The close button goes back to the selection fragment with the unchanged
                // parameter map, so the chosen program and POS type carry over.
                view.playSoundEffect(SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "", false, parametersMap);
            }

        });

        int iGooglePlayServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        String sInsideDescription = "Inside CarWashFleetQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (iGooglePlayServicesAvailability == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);

        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        // The view stays invisible until displayCameraPreview has registered its surface callback.
        // A SurfaceView creates no surface while hidden, so surfaceCreated, which starts the
        // camera, cannot fire before that callback exists.
        cameraView.setVisibility(View.INVISIBLE);

        // Limited to QR codes, so other barcode types in view never reach the processor below.
        barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int iCameraWindowHeight = displayMetrics.heightPixels;
        int iCameraWindowWidth = displayMetrics.widthPixels;

        // The camera source sends preview frames to barcodeDetector, whose processor is attached
        // below. Frames only start flowing after cameraSource.start runs in surfaceCreated.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(iCameraWindowHeight, iCameraWindowWidth)
                .setAutoFocusEnabled(true)
                .build();

        sInsideDescription += "Camera Window Height [" + iCameraWindowHeight + " px]... Camera Window Width [" + iCameraWindowWidth + " px]... ";

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Empty frames are ignored. When several codes are visible, only the one at index
                // 0 of the sparse array is used.
                if (barcodes.size() != 0) {
                    // Detections are serialized on the host context object, so the latch test and
                    // set below act as one step for each frame.
                    synchronized (context) {

                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE, 150);

                        String sReadValue = barcodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + sReadValue + "]");

                        String sQrCodeValue = sReadValue;

                        // When the value contains the marker, only the text after the last marker
                        // is kept. For example, "shop/carwashqrcode_1234" splits into "shop/" and
                        // "1234", giving "1234". Values without the marker are sent as read.
                        if (sReadValue.contains("carwashqrcode_")) {
                            String[] sSplit = sReadValue.split("carwashqrcode_");
                            sQrCodeValue = sSplit[sSplit.length - 1];

                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sQrCodeValue + "]");
                        }
                        // displayedModalDialog is set to true here, before the Runnable is posted,
                        // so later frames cannot post another activation request and dialog.
                        if (getActivity() != null && !displayedModalDialog) {

                            displayedModalDialog = true;

                            // An effectively final copy, so the anonymous Runnable can capture it.
                            String finalQrCodeValue = sQrCodeValue;

                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Log.i("INFO", "Execute Code on Main Thread");

                                    qrCodeValue.setText("QR Code Detected");

                                    displayedModalDialog = true;

                                    /*
                                     * Choose the activation flow for the POS type.
                                     */
                                    String sPosType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

                                    // exacta and unitec use the trigger-and-poll flow. washddi and
                                    // every other POS type, including mobilepos and quest, use the
                                    // single-request flow.
                                    if (sPosType.equals("exacta")) {
                                        processAutomaticWashQrCodeFleetAsynchronous(finalQrCodeValue);
                                    } else if (sPosType.equals("unitec")) {
                                        processAutomaticWashQrCodeFleetAsynchronous(finalQrCodeValue);
                                    } else if (sPosType.equals("washddi")) {
                                        processAutomaticWashQrCodeFleetSynchronous(finalQrCodeValue);
                                    } else {
                                        processAutomaticWashQrCodeFleetSynchronous(finalQrCodeValue);
                                    }
                                }
                            });


                        }

                    }
                }
            }
        });

        /*
         * Check if QR Code Detection is operational.
         */
        sInsideDescription += "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";
        // The camera is configured below whether or not this is false; this check only adds a
        // low-storage warning.
        if (!barcodeDetector.isOperational()) {
            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only reads the last sticky broadcast for this action and
            // leaves nothing registered, so a non-null result means the device has reported low
            // storage.
            boolean bHasLowStorage = getActivity().registerReceiver(null, lowstorageFilter) != null;

            sInsideDescription += "Has Low Storage [" + bHasLowStorage + "]... ";

            if (bHasLowStorage) {
                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }

        // Called last, so the detector's processor is attached before any camera frame can be
        // delivered.
        configureCamera();

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onStart...");
        super.onStart();

    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashFleetQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();

        // Cancelling the timer here stops ticks from polling for a fragment that is no longer
        // attached; the camera source is released at the same time.
        this.context = null;
        cameraSource.release();
        stopTimer();
    }

    /*
     * Configure Camera for display
     */
    private void configureCamera() {

        // Before API level M the camera permission is granted at install time, so only newer
        // releases need the runtime check. The check uses the application context from AppManager.
        boolean bGotCameraPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + bGotCameraPermission + "]");

        if (bGotCameraPermission) {

            displayCameraPreview();

        } else {
            // onRequestPermissionsResult matches request code 50000 and calls this method again
            // after a grant, and that second call shows the preview.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 50000);
        }

    }

    /*
     * Display Camera Preview
     */
    private void displayCameraPreview() {
        Log.i("INFO", "Display Camera Preview");
        // Each call adds another callback to the holder. configureCamera gets here once from
        // onViewCreated, or again only after a grant when the first call stopped at the permission
        // request.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                Log.i("INFO", "Camera Surface Created...");
                try {
                    // The permission is checked again because CameraSource.start needs it. An
                    // IOException from opening the camera is only printed, which leaves the
                    // preview blank.
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stopping on surface loss frees the camera when the view is hidden or torn down.
                // A later surfaceCreated starts it again.
                cameraSource.stop();
            }
        });

        cameraView.setVisibility(View.VISIBLE);
    }

    /*
     * Display QR Code Status Dialog
     */
    private void displayQrCodeStatusDialog() {
        Log.i("INFO", "Display QR Code Status Dialog");

        // getView must be non-null here. This method is reached from the UI Runnable posted after
        // a detection.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        /*
         * Generate Dialog for QR Code Status
         */
        final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(context).create();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_qr_code_status, null);
        qrCodeStatusDialog.setView(dialogView);

        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) dialogView.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);

        /*
         * Close Button
         */
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        // Close Button Click Event
        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed CLOSE");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // On success it goes to the fleet fragment with no parameters. Any other outcome,
                // including network errors and failed parses, returns to the selection fragment
                // with the original parameter map, so the user can try again.
                if (washActivationSuccess) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleet", "", false, null);
                } else {
                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetQrCodeAutomatic", "", false, parametersMap);
                }
            }
        });

        // Shown before the request is queued, so the spinner is visible while the reply is
        // pending.
        qrCodeStatusDialog.show();

    }

    /*
     * Process the request permission result.
     */
    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] sPermissions, int[] iGrantResults) {
        super.onRequestPermissionsResult(iRequestCode, sPermissions, iGrantResults);
        Log.i("INFO", "Got Request Permission Result");

        switch (iRequestCode) {
            case 50000:
                // If request is cancelled, the result arrays are empty.
                if (iGrantResults.length > 0 && iGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("INFO", "Permission for CAMERA Granted");

                    // With an activity the call is posted to the UI thread; without one,
                    // configureCamera runs directly on the current thread.
                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Log.i("INFO", "Call Configure Camera on Main UI Thread");

                                configureCamera();
                            }
                        });

                    } else {
                        Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                        configureCamera();
                    }

                } else {
                    // A denial leaves the preview hidden and does not ask again; the screen's
                    // close button still works.
                    Log.i("INFO", "Permission for CAMERA Denied");
                }
                break;
        }

    }

    /*
     * Start Timer
     */
    private void startTimer() {
        Log.i("INFO", "Start Timer");
        // The null guard stops a second call from starting a second polling thread.
        if (timer == null) {
            timer = new Timer();

            TimerTask statusTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // Runs on the Timer's background thread. The first poll comes 1.5 seconds after the
            // trigger reply, and each later poll 1.5 seconds after the previous run.
            timer.schedule(statusTask, 1500, 1500);
        }
    }

    /*
     * Stop Timer
     */
    private void stopTimer() {
        Log.i("INFO", "Stop Timer");

        if (timer != null) {
            // cancel stops future runs. Clearing the field lets startTimer create a new timer
            // later.
            timer.cancel();
            timer = null;
        }
    }

    /*
     * Process Transaction Status Update
     */
    private void processTransactionStatusUpdate(JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // Skipped once the fragment has left its activity, so replies that arrive after onDetach
        // never touch the dialog views.
        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing key, so a reply without
                    // transactionComplete counts as not complete and polling continues. The
                    // message is still shown on every reply.
                    String sTransactionComplete = jsonResponse.optString("transactionComplete");
                    String sResponseMessage = jsonResponse.optString("responseMessage");

                    boolean bTransactionSuccess = jsonResponse.optString("washActivationSuccess").equals("Y");

                    responseMessage.setText(sResponseMessage);

                    /*
                     * Completed Transaction
                     */
                    if (sTransactionComplete.equals("Y")) {
                        // Only a complete reply changes washActivationSuccess. For example,
                        // transactionComplete "Y" with washActivationSuccess "N" stores false,
                        // shows the close button and stops the timer, so close returns to the
                        // selection screen.
                        washActivationSuccess = bTransactionSuccess;

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopTimer();
                    }

                }

            });
        }

    }

    /*
     * Process Automatic Wash QR Code Fleet (Synchronous)
     */
    private void processAutomaticWashQrCodeFleetSynchronous(String sQrCodeId) {
        // The single-request flow: build the dialog, post the activation parameters once, and
        // finish the dialog from that one reply.
        Log.i("INFO", "Process Automatic Wash QR Code Fleet (Synchronous)... QR Code ID [" + sQrCodeId + "]");

        /*
         * Display QR Code Status Dialog
         */
        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sSelectedProgramId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");

        String sPosType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        /*
         * Local Time
         */
        Date d = new Date();
        // localtime holds only the calendar date, in yyyy-MM-dd form, in the device's default time
        // zone.
        SimpleDateFormat sdfInputFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTimestamp = sdfInputFormat.format(d);

        // App Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Location and email fall back to empty strings when not stored and are sent that way.
        String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // User Email Address
        String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // The default endpoint for POS types that have no URL of their own. mobilepos, washddi and
        // quest each pick a different service below.
        String sUrl = "https://www.vendor-portal.example/ws/iotdevice/automaticwashactivation/processrequestfleet.php";

        if (sPosType.equals("mobilepos")) {
            sUrl = "https://www.vendor-portal.example/ws/tunneldevice/processrequestfleet.php";
        } else if (sPosType.equals("washddi")) {
            sUrl = "https://www.vendor-portal.example/ws/washddi/automaticwashactivation/processrequestfleet.php";
        } else if (sPosType.equals("quest")) {
            sUrl = "https://www.vendor-portal.example/ws/quest/automaticwashactivation/processrequestfleet.php";
        }

        /*
         * Wash Activation Request Parameters
         */
        Map<String, String> params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sUserEmailAddress);
        params.put("programid", sSelectedProgramId);
        params.put("qrcodeid", sQrCodeId);
        params.put("localtime", sLocalTimestamp);
        params.put("postype", sPosType);

        /*
         * Success Listener
         */
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Fleet (Synchronous)) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when error is missing or not a boolean, which sends
                    // control to the catch block and its generic message.
                    boolean bError = response.getBoolean("error");

                    /*
                     * Successful Activation
                     */
                    if (!bError) {

                        // Only the error flag decides success; the server's message is shown in
                        // both cases.
                        washActivationSuccess = true;

                    }

                    String sResponseMessage = response.getString("responseMessage");

                    /*
                     * Show the response message.
                     */
                    responseMessage.setText(sResponseMessage);

                    // Hiding the spinner and showing close ends the dialog's waiting state. Every
                    // path through this flow's two listeners does the same.
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException jse) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Fleet (Synchronous))... Message [" + jse.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        /*
         * Error Listener
         */
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures, timeouts and HTTP error statuses all get the same generic text
                // here. washActivationSuccess keeps its false value because this flow sets it only
                // on success.
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Fleet (Synchronous))... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        /*
         * Web Service Server Request
         */
        JsonObjectRequest request = new JsonObjectRequest(sUrl, new JSONObject(params), successListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                // The access token from AppManager is added as a custom header on each request and
                // is read when Volley builds the request's headers.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };
        // Keeps this reply out of Volley's response cache.
        request.setShouldCache(false);

        // Default timeout and no retries
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));

        // Adding to the shared queue returns at once; the listeners above run later, after this
        // method has logged and returned.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");

    }

    /*
     * Process Automatic Wash QR Code Fleet (Asynchronous)
     */
    private void processAutomaticWashQrCodeFleetAsynchronous(String sQrCodeId) {
        // The trigger-and-poll flow. The first reply only confirms the trigger and supplies a
        // transaction id; the final outcome comes later through getTransactionStatus and
        // processTransactionStatusUpdate.
        Log.i("INFO", "Process Automatic Wash QR Code Fleet (Asynchronous)... QR Code ID [" + sQrCodeId + "]");

        /*
         * Display QR Code Status Dialog
         */
        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sSelectedProgramId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");

        String sPosType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        /*
         * Local Time
         */
        Date d = new Date();
        SimpleDateFormat sdfInputFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sLocalTimestamp = sdfInputFormat.format(d);

        // App Shared Preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // User Email Address
        String sUserEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        String sUrl = "";

        // Only exacta has its own trigger endpoint. Any other type that reaches here, which the
        // dispatch limits to unitec, uses the unitec endpoint.
        if (sPosType.equals("exacta")) {
            sUrl = "https://www.vendor-portal.example/ws/exacta/washbaytriggerfleet.php";
        } else {
            sUrl = "https://www.vendor-portal.example/ws/unitec/washbaytriggerfleet.php";
        }

        /*
         * Wash Activation Request Parameters
         */
        Map<String, String> params = new HashMap();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", sLocationId);
        params.put("email", sUserEmailAddress);
        params.put("programid", sSelectedProgramId);
        params.put("qrcodeid", sQrCodeId);
        params.put("localtime", sLocalTimestamp);
        params.put("postype", sPosType);

        /*
         * Success Listener
         */
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Fleet (Asynchronous)) = [" + response.toString() + "]");
                try {
                    boolean bError = response.getBoolean("error");

                    String sResponseMessage = response.getString("responseMessage");

                    /*
                     * Show the response message.
                     */
                    responseMessage.setText(sResponseMessage);

                    /*
                     * Success
                     */
                    if (!bError) {
                        // The id must be stored before startTimer because every poll reads it. The
                        // spinner keeps turning and close stays hidden while polling runs.
                        CarWashFleetQrCodeAutomaticScanFragment.this.sTransactionId = response.getString("transactionId");

                        startTimer();
                    }

                    /*
                     * Failure
                     */
                    else {
                        // A refused trigger ends the flow at once with the server's message. No
                        // polling starts, so washActivationSuccess stays false.
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException jse) {
                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Fleet (Asynchronous))... Message [" + jse.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        /*
         * Error Listener
         */
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Fleet (Asynchronous))... Error Message [" + error.getMessage() + "]");

                // A request failure starts no polling, so the dialog's close button is the only
                // way forward.
                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        /*
         * Web Service Server Request
         */
        JsonObjectRequest request = new JsonObjectRequest(sUrl, new JSONObject(params), successListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };
        request.setShouldCache(false);

        // Default timeout and no retries
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");

    }

    /*
     * Get Transaction Status
     */
    private void getTransactionStatus() {
        // Each Timer tick calls this on the Timer thread. It only queues a request and returns, so
        // a slow reply never delays the next tick and several polls can be outstanding at once.
        Log.i("INFO", "Get Transaction Status");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String sPosType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        String sUrl = "";

        // The endpoint follows the same exacta-or-other split as the trigger, so the poll goes to
        // the service that issued the id.
        if (sPosType.equals("exacta")) {
            sUrl = "https://www.vendor-portal.example/ws/exacta/getwashbaytriggertransactionstatus.php";
        } else {
            sUrl = "https://www.vendor-portal.example/ws/unitec/gettransactionstatus.php";
        }

        /*
         * Transaction Status Request Parameters
         */
        Map<String, String> params = new HashMap();
        // The stored transaction id is the only parameter.
        params.put("id", sTransactionId);

        /*
         * Success Listener
         */
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                // Every reply, complete or not, goes to processTransactionStatusUpdate, which
                // decides whether to stop the timer.
                processTransactionStatusUpdate(response);
            }
        };

        /*
         * Error Listener
         */
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed poll is only logged. The timer keeps running, and the next tick asks
                // again.
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
            }
        };

        /*
         * Web Service Server Request
         */
        JsonObjectRequest request = new JsonObjectRequest(sUrl, new JSONObject(params), successListener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());

                return headers;
            }
        };
        request.setShouldCache(false);

        // No timeout and no retries
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        // A reply can arrive after onDetach has cancelled the timer.
        // processTransactionStatusUpdate then does nothing, because getActivity returns null.
        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + params.toString() + "]");

    }
}
