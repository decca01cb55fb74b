/*
 * Scans a member's QR code with the camera and asks the backend to activate a car wash for it.
 * onViewCreated builds a QR-only detector and camera source, then configureCamera either starts
 * the preview or requests the camera permission, and a granted result calls configureCamera again.
 * The first code detected opens a status dialog and, depending on the POS type in the fragment
 * arguments, sends either one activation request whose reply fills the dialog, or a trigger
 * request followed by a Timer that polls the transaction status every 1.5 s until the server
 * reports completion. The dialog views, washActivationSuccess and sTransactionId are shared by
 * these callbacks; the dialog's close button goes to the summary screen after success or back to
 * the QR code menu otherwise. onDetach releases the camera and stops the timer.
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

public class CarWashMemberClubQrCodeAutomaticScanFragment extends Fragment {

    /**
     * Status dialog views, assigned each time displayQrCodeStatusDialog runs and then updated by
     * the network callbacks, so that method must run before any response arrives.
     */
    TextView responseMessage;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Host context, set by either onAttach overload and cleared in onDetach; the detector builder,
     * camera builder, toast and dialog builder all use it, and it is also the lock object for
     * detections.
     */
    Context context;

    /**
     * The surface the camera preview draws into; it stays invisible until displayCameraPreview
     * shows it.
     */
    private SurfaceView cameraView;
    TextView qrCodeValue;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Becomes true at the first detection that is handled, so that later frames do not start a
     * second activation.
     */
    private boolean displayedModalDialog = false;

    /**
     * Read by the dialog's close button to choose the next screen; the synchronous success path
     * sets it to true, and the polling path sets it from the final status.
     */
    boolean washActivationSuccess = false;

    /**
     * Transaction id returned by the asynchronous trigger request and sent by every status poll,
     * so it must be set before startTimer is called.
     */
    String sTransactionId = "";

    /**
     * Polling timer; null means that no polling is running, and startTimer and stopTimer both rely
     * on that.
     */
    Timer timer;

    /**
     * Plays a short pip at maximum music-stream volume each time a frame contains a QR code.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);

    public CarWashMemberClubQrCodeAutomaticScanFragment() {
    }

    /**
     * Both onAttach overloads pass their argument to onAttachToContext, so context is set
     * whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context mContext){
        context = mContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic_scan, container, false);
    }

    /**
     * Reads the parameters bundle, wires the Close button, builds the QR-only detector and the
     * camera source, installs the detection processor, checks whether the detector's dependencies
     * are ready, and finally starts the preview or the permission request.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onViewCreated...");

        // The arguments must hold a HashMap under BUNDLE_PARAMETERS_MAP; the close handler and the
        // detection callback both capture this map, and it supplies the POS type that picks the
        // request flow.
        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        // Handle the Close button (located within the Fragment layout)...

        Button closeButton = (Button) view.findViewById(R.id.button_close);
        // Returns to the QR code menu fragment with the same parameter map, so the menu keeps the
        // program, plan and vehicle that were selected before.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE...");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Go back to the QR code menu fragment with the same parameters...

                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);

            }
        });

        // Configure...

        int mGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        String sProcessInstructionLog = "";

        sProcessInstructionLog = "Inside CarWashMemberClubQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + (mGooglePlayServicesAvailable == ConnectionResult.SUCCESS) + "]... ";

        cameraView = (SurfaceView) view.findViewById(R.id.live_camera_view);
        qrCodeValue = (TextView) view.findViewById(R.id.text_qrcodevalue);

        // An invisible SurfaceView has no surface, so surfaceCreated cannot start the camera until
        // displayCameraPreview makes the view visible after the callback is registered.
        cameraView.setVisibility(View.INVISIBLE);

        // Restricting the detector to QR_CODE means that other barcode formats in view never reach
        // receiveDetections.
        barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // The display's pixel size is passed as the requested preview size; the camera source then
        // picks a supported size near it.
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        int deviceWindowHeight = outMetrics.heightPixels;
        int deviceWindowWidth = outMetrics.widthPixels;

        // The camera source feeds preview frames to barcodeDetector and refocuses automatically;
        // frames only flow once start() is called in surfaceCreated.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(deviceWindowHeight, deviceWindowWidth)
                .setAutoFocusEnabled(true)
                .build();

        sProcessInstructionLog = sProcessInstructionLog + "Camera Window Height [" + deviceWindowHeight + " px]... Camera Window Width [" + deviceWindowWidth + " px]... ";

        // The processor is called for every frame the camera source hands to the detector, on a
        // background thread, which is why all UI work below is posted with runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Frames without a code give an empty array and are ignored; frames with a code
                // always beep, even after a code has been handled.
                if (barcodes.size() != 0) {

                    synchronized (context) {

                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150);

                        // When a frame contains several codes, only the first entry of the array
                        // is used.
                        String sDetectedQrCodeValue = barcodes.valueAt(0).rawValue;

                        Log.i("INFO", "QR Code Detected... Value [" + sDetectedQrCodeValue + "]");

                        // If the URL is in a format like "http://localhost/carwashqrcode_12345...", we need to extract out "12345" as the actual QR Code value to pass...

                        if (sDetectedQrCodeValue.contains("carwashqrcode_")) {

                            String[] sArrQrCodeValueParts = sDetectedQrCodeValue.split("carwashqrcode_");

                            sDetectedQrCodeValue = sArrQrCodeValueParts[sArrQrCodeValueParts.length - 1];

                            Log.i("INFO", "Extracted Numeric QR Code from URL [" + sDetectedQrCodeValue + "]");

                        }

                        final String sQrCodeValue = sDetectedQrCodeValue;

                        // displayedModalDialog is set before the UI runnable below is posted, so
                        // only one runnable is posted. Once it is true,
                        // later detections only beep and log. It is never reset here, so only one
                        // code is handled per fragment instance.
                        if (getActivity() != null && !displayedModalDialog) {

                            displayedModalDialog = true;

                            // Runs on the main thread because the handler sets a TextView and the
                            // process methods build and show a dialog.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Log.i("INFO", "Execute Code on Main Thread");

                                    qrCodeValue.setText("QR Code Detected");

                                    displayedModalDialog = true;

                                    // The POS type selects the flow: exacta and unitec use the
                                    // trigger-and-poll flow, while washddi and every other value
                                    // use the single synchronous request.
                                    String posType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

                                    if (posType.equals("exacta")) {

                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);

                                    }
                                    else if (posType.equals("unitec")) {

                                        processAutomaticWashQrCodeMemberAsynchronous(sQrCodeValue);

                                    }
                                    else if (posType.equals("washddi")) {

                                        processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);

                                    }
                                    else {
                                        processAutomaticWashQrCodeMemberSynchronous(sQrCodeValue);
                                    }

                                }
                            });

                        }

                    }
                }
            }
        });

        sProcessInstructionLog = sProcessInstructionLog + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        // While the detector's dependencies are not operational, frames yield no detections; the
        // low-storage check only adds a toast telling the user why they cannot be fetched yet.
        if (!barcodeDetector.isOperational()) {

            Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);

            // Registering a null receiver for a sticky broadcast returns the last sticky Intent
            // without subscribing; a non-null result means that the device-storage-low state is
            // currently in effect.
            boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;

            sProcessInstructionLog = sProcessInstructionLog + "Has Low Storage [" + hasLowStorage + "]... ";

            if (hasLowStorage) {

                Toast.makeText(context, "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();

                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");

            }

        }

        // Set up the camera preview or display the permissions request...

        configureCamera();

    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onStop...");
        super.onStop();
    }

    /**
     * Clears context, releases the camera source and stops any polling, so no further status
     * requests are queued once the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticScanFragment onDetach...");
        super.onDetach();
        context = null;
        cameraSource.release();
        stopTimer();
    }

    /**
     * Starts the preview when the camera permission is held; otherwise it asks for the permission,
     * and onRequestPermissionsResult calls this method again on a grant.
     */
    private void configureCamera() {

        boolean cameraPermissionGranted = true;

        // Runtime permissions exist only from API 23; on older versions the permission is granted
        // at install, so the flag stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraPermissionGranted = ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        Log.i("INFO", "Configure Camera... Camera Permission Granted [" + cameraPermissionGranted + "]");

        if (cameraPermissionGranted) {
            displayCameraPreview();
        }
        else {
            String permissions[] = {android.Manifest.permission.CAMERA};
            // Request code 50000 must match the case in onRequestPermissionsResult, otherwise a
            // grant would never start the preview.
            requestPermissions(permissions, 50000);
        }

    }

    /**
     * Registers the surface callbacks before making the view visible, so the callback is in place
     * when the surface is created and the camera can start on it.
     */
    private void displayCameraPreview() {

        Log.i("INFO", "Display Camera Preview");

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Log.i("INFO", "Camera Surface Created...");

                try {
                    // The permission is checked again because the camera source may only be
                    // started while the CAMERA permission is held; if it is missing, the surface
                    // stays empty and no detections occur.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("INFO", "Camera Surface Changed...");
            }

            // Stopping the camera when the surface goes away keeps it from drawing into a surface
            // that no longer exists; the camera starts again if a new surface is created.
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("INFO", "Camera Surface Destroyed...");
                cameraSource.stop();
            }
        });

        cameraView.setVisibility(View.VISIBLE);

    }

    /**
     * Builds and shows a dialog with a spinner and a hidden close button; the request callbacks
     * later set the text, hide the spinner and reveal the button, so the dialog stays open until a
     * final result or error arrives.
     */
    private void displayQrCodeStatusDialog() {

        Log.i("INFO", "Display QR Code Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // The dialog views are stored in fields so that callbacks running after this method
        // returns can update them.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog qrCodeStatusDialog = builder.create();
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);

        qrCodeStatusDialog.setView(view);

        // Because back presses and outside touches cannot dismiss it, the close button, shown only
        // after an outcome, is the only exit, and it also chooses the next fragment.
        qrCodeStatusDialog.setCancelable(false);
        qrCodeStatusDialog.setCanceledOnTouchOutside(false);

        responseMessage = (TextView) view.findViewById(R.id.qr_code_status_description);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner_qr_code_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) view.findViewById(R.id.button_qr_code_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("INFO", "Pressed CLOSE");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                qrCodeStatusDialog.dismiss();

                // On success the summary screen opens without parameters; otherwise the menu
                // reopens with the original parameter map, so the user can scan again.
                if (washActivationSuccess) {

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);

                }
                else {

                    HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);

                }
            }
        });

        qrCodeStatusDialog.show();

    }

    /**
     * Blanks the stored QR-code automatic discount-club and extras values after a successful
     * activation; the keys are kept and set to empty strings rather than removed.
     */
    private void resetStoredParameters() {

        Log.i("INFO", "Reset Stored Parameters");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", "");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", "");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", "");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", "");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", "");
        editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", "");

        // commit writes synchronously, so the reset values are on disk before the next screen
        // reads them.
        editor.commit();

    }

    private void startTimer() {

        Log.i("INFO", "Start Timer");

        // The null check keeps a second start from creating a second timer; only stopTimer sets
        // the field back to null.
        if (timer == null) {

            timer = new Timer();

            // Each run only queues a status request and does not wait for its reply, so with a
            // slow server several polls can be in flight at once; the first run comes after 1.5 s,
            // then one every 1.5 s.
            TimerTask scanningScheduleTimer = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };

            // Define the timer delay and interval

            timer.schedule(scanningScheduleTimer, 1500, 1500);

        }

    }

    /**
     * Cancelling and clearing the timer stops future polls; requests that are already queued can
     * still deliver a response.
     */
    private void stopTimer() {

        Log.i("INFO", "Stop Timer");

        if (timer != null) {

            timer.cancel();
            timer = null;

        }

    }

    /**
     * Called from a poll's success listener; it returns without any UI work when the fragment has
     * no activity, and otherwise applies the reply on the main thread.
     */
    private void processTransactionStatusUpdate(final JSONObject response) {

        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing key, so a reply without
                    // these fields counts as not complete and not successful.
                    String transactionComplete = response.optString("transactionComplete");
                    String responseMessageStr = response.optString("responseMessage");
                    String washActivationSuccessString = response.optString("washActivationSuccess");

                    // If we get success as "Y", set it to true, otherwise false...

                    boolean success = washActivationSuccessString.equals("Y");

                    // The message is shown on every poll, so the user sees progress text while the
                    // transaction is still running.
                    responseMessage.setText(responseMessageStr);

                    // Only a reply with transactionComplete "Y" ends polling; e.g.
                    // {"transactionComplete":"N","responseMessage":"Waiting"} only updates the
                    // text, and the timer keeps polling.
                    if (transactionComplete.equals("Y")) {

                        // The final outcome is stored before the close button appears, so the
                        // button's handler reads the result of this transaction.
                        washActivationSuccess = success;

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        if (washActivationSuccess) {
                            resetStoredParameters();
                        }

                        stopTimer();

                    }

                }
            });

        }
    }

    /**
     * A grant for request 50000 calls configureCamera again, which now finds the permission and
     * starts the preview; a denial is only logged, and the camera view stays invisible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i("INFO", "Got Request Permission Result");

        switch (requestCode) {
            case 50000:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.i("INFO", "Permission for CAMERA Granted");

                    // Posts to the main thread when an activity exists; without one,
                    // configureCamera is called directly on the current thread.
                    if (getActivity() != null) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Log.i("INFO", "Call Configure Camera on Main UI Thread");

                                configureCamera();

                            }
                        });

                    }
                    else {

                        Log.i("INFO", "Call Configure Camera on NOT on Main UI Thread");

                        configureCamera();
                    }
                }
                else {
                    Log.i("INFO", "Permission for CAMERA Denied");
                }
                break;
        }

    }

    /**
     * Opens the status dialog, builds the activation parameters from the fragment arguments and
     * shared preferences, and sends one POST whose reply is final, with no polling.
     */
    private void processAutomaticWashQrCodeMemberSynchronous(String qrCodeId) {

        Log.i("INFO", "Process Automatic Wash QR Code Member (Synchronous)... QR Code ID [" + qrCodeId + "]");

        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        final String sCarWashProgramId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        final String planId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        final String vehiclePlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_PLAN_ID");
        final String vehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");

        final String vehiclePlanEmail = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_PLAN_EMAIL_ADDRESS");

        String carWashMemberDiscountClub = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");

        // The two order reference ids default to an empty string when absent from the map; the
        // other map values are read as they are.
        String carWashMemberDiscountClubOrderReferenceId = "";

        if (parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null) {

            carWashMemberDiscountClubOrderReferenceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        }

        String posType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        String carWashMemberExtrasClubOrderReferenceId = "";

        if (parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) {

            carWashMemberExtrasClubOrderReferenceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");

        }

        // Sends only the device's local date in yyyy-MM-dd form, with no time of day.
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Location and user email come from the shared preferences file, with an empty string when
        // not stored.
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String userEmail = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // A missing or empty washClubLinkedAccountsEnabled style value counts as "N", which turns
        // off the email override below.
        String linkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        if (linkedAccountsEnabled.isEmpty()) {
            linkedAccountsEnabled = "N";
        }
        else {
            linkedAccountsEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubLinkedAccountsEnabled");
        }

        // With linked accounts enabled, the activation is sent under the vehicle plan's email
        // instead of the signed-in user's, as long as that email is non-empty.
        if (linkedAccountsEnabled.equals("Y") && vehiclePlanEmail != null && !vehiclePlanEmail.isEmpty()) {

            userEmail = vehiclePlanEmail;

        }

        // The endpoint is chosen by POS type: mobilepos, washddi and quest each have their own
        // path, and every other type goes to the iotdevice path.
        String url;
        if (posType.equals("mobilepos")) {
            url = "https://api.backend-service.example/ws/tunneldevice/processrequestmember.php";
        }
        else if (posType.equals("washddi")) {
            url = "https://api.backend-service.example/ws/washddi/automaticwashactivation/processrequestmember.php";
        }
        else if (posType.equals("quest")) {
            url = "https://api.backend-service.example/ws/quest/automaticwashactivation/processrequestmember.php";
        }
        else {
            url = "https://api.backend-service.example/ws/iotdevice/automaticwashactivation/processrequestmember.php";
        }

        // Create a Map<> object that can hold our parameters...

        Map<String, String> params = new HashMap<String, String>();

        // Unlike the asynchronous flow, this request also carries extrasorderid.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", userEmail);
        params.put("programid", sCarWashProgramId);
        params.put("qrcodeid", qrCodeId);
        params.put("localtime", localTime);
        params.put("planid", planId);
        params.put("vehicleid", vehicleId);
        params.put("discountclub", carWashMemberDiscountClub);
        params.put("discountcluborderid", carWashMemberDiscountClubOrderReferenceId);
        params.put("vehicleplanid", vehiclePlanId);
        params.put("postype", posType);
        params.put("extrasorderid", carWashMemberExtrasClubOrderReferenceId);

        // Volley delivers this on the main thread, so the dialog views can be updated directly.
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Synchronous)) = [" + response.toString() + "]");

                try {

                    // A missing error field throws JSONException, and the catch block then shows
                    // the generic error text.
                    boolean isError = response.getBoolean("error");

                    if (!isError) {

                        // When the automatic wash is successfully activated...
                        // 1.)	Reset "KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID"
                        // 2.)	Reset "KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME"
                        // 3.)	Reset "KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID"
                        // 4.)	Reset "KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID"
                        // 5.)	Update values:
                        //        a.)	Increment "KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT" (+1)
                        //        b.)	Increment "KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT" (+1)

                        washActivationSuccess = true;

                        // Success sets washActivationSuccess, so the close button opens the
                        // summary, and clears the stored QR-code values.
                        resetStoredParameters();

                        // The two review-prompt counters go up by one for each successful
                        // activation whose program id does not contain "vacuum"; a stored count of
                        // 3 becomes 4.
                        if (!sCarWashProgramId.contains("vacuum")) {

                            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            int yelpInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
                            yelpInteractionCount++;
                            editor.putInt("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", yelpInteractionCount);

                            int googleInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
                            googleInteractionCount++;
                            editor.putInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", googleInteractionCount);

                            editor.commit();

                        }

                    }

                    // The server's message is shown whether or not error was true; an error only
                    // skips the success steps above.
                    String responseMessageString = response.getString("responseMessage");

                    responseMessage.setText(responseMessageString);

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Synchronous))... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }

            }
        };

        // Network, timeout and HTTP errors all show the same generic message and reveal the close
        // button; washActivationSuccess keeps its value, so closing returns to the menu.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Synchronous))... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

            }
        };

        // A non-null JSON body makes this a POST carrying the parameters as a JSON object.
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(params), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                // getHeaders is called when the request is sent, so the access token in use at
                // that moment is attached.
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        // With caching disabled, every activation and poll reaches the server instead of being
        // answered from Volley's cache.
        request.setShouldCache(false);

        // In Volley's DefaultRetryPolicy the arguments are timeout, retries and backoff. A maximum
        // of -1 retries means the first failure goes straight to the error listener, so an
        // activation request is never resent automatically. The library's default timeout ends a
        // stalled request.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

    /**
     * Opens the status dialog and sends a trigger request; a successful reply carries a
     * transaction id, and the outcome then comes from polling getTransactionStatus.
     */
    private void processAutomaticWashQrCodeMemberAsynchronous(String qrCodeId) {

        Log.i("INFO", "Process Automatic Wash QR Code Member (Asynchronous)... QR Code ID [" + qrCodeId + "]");

        displayQrCodeStatusDialog();

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String carWashProgramId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String planId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        String vehiclePlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");

        String carWashMemberDiscountClub = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");

        String carWashMemberDiscountClubOrderReferenceId = "";

        if (parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID") != null) {

            carWashMemberDiscountClubOrderReferenceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        }

        String posType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        String userEmail = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // exacta uses its own trigger endpoint; every other type that reaches this method uses the
        // unitec one.
        String url = "";

        if (posType.equals("exacta")) {

            url = "https://api.backend-service.example/ws/exacta/washbaytriggermember.php";

        }
        else {

            url = "https://api.backend-service.example/ws/unitec/washbaytriggermember.php";

        }

        // Create a Map<> object that can hold our parameters...

        Map<String, String> params = new HashMap<String, String>();

        params.put("appid", AppManager.getInstance().getAppId());
        params.put("locationid", locationId);
        params.put("email", userEmail);
        params.put("programid", carWashProgramId);
        params.put("qrcodeid", qrCodeId);
        params.put("localtime", localTime);
        params.put("planid", planId);
        params.put("vehicleid", vehicleId);
        params.put("discountclub", carWashMemberDiscountClub);
        params.put("discountcluborderid", carWashMemberDiscountClubOrderReferenceId);
        params.put("vehicleplanid", vehiclePlanId);
        params.put("postype", posType);

        // Shows the server message first; an error ends the flow at once, while success leaves the
        // spinner running and starts polling.
        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Member (Asynchronous)) = [" + response.toString() + "]");

                try {

                    // A missing error, responseMessage or transactionId field throws JSONException
                    // and ends the flow with the generic error text.
                    boolean error = response.getBoolean("error");

                    String message = response.getString("responseMessage");

                    responseMessage.setText(message);

                    if (error) {

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                    }
                    else {

                        // The id is stored before startTimer runs, because every poll sends this
                        // field.
                        sTransactionId = response.getString("transactionId");

                        startTimer();

                    }

                } catch (JSONException e) {

                    Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Member (Asynchronous))... Message [" + e.getMessage() + "]");

                    responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Member (Asynchronous))... Error Message [" + error.getMessage() + "]");

                responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

            }
        };

        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(params), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        request.setShouldCache(false);

        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

    /**
     * Runs on the Timer's thread once per tick; it only queues a request, and the reply is handled
     * by processTransactionStatusUpdate.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String posType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        String url = "";

        // The status endpoint mirrors the trigger choice: exacta polls its own path, and every
        // other type polls the unitec path.
        if (posType.equals("exacta")) {

            url = "https://api.backend-service.example/ws/exacta/getwashbaytriggertransactionstatus.php";

        }
        else {

            url = "https://api.backend-service.example/ws/unitec/gettransactionstatus.php";

        }

        // Create a Map<> object that can hold our parameters...

        Map<String, String> params = new HashMap<String, String>();

        // The only parameter is the transaction id taken from the trigger reply.
        params.put("id", sTransactionId);

        Response.Listener successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                processTransactionStatusUpdate(response);

            }
        };

        // A failed poll is only logged; the dialog is unchanged, and the next tick tries again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");

                // No error is shown here; the timer sends the next status request...

            }
        };

        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(params), successListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };

        request.setShouldCache(false);

        // Each status request is sent only once; a failed poll is left to the next timer tick
        // rather than resent by Volley.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0F));

        AppManager.getInstance().httpRequestQueue.add(request);

        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + params.toString() + "]");

    }

}
