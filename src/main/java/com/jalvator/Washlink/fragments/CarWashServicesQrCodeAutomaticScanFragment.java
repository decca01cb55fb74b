/*
 * Scans a QR code with the device camera and turns it into a wash activation request for the
 * purchase whose order, program and POS type arrive in the fragment's argument bundle.
 * onViewCreated builds a QR-only detector and camera source, then asks for camera permission if
 * needed; the preview starts only once the surface exists. The detector's processor runs off the
 * UI thread, strips the scanned text down to the code and posts to the UI thread. There it either
 * shows a check-in timeout alert or opens a status dialog and calls one of two flows. The
 * synchronous flow finishes with a single response; the asynchronous one gets a transaction id and
 * then polls for status on a timer until the service reports completion. Two boolean latches keep
 * repeated detections from starting more than one alert or purchase.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

//  This fragment scans a QR code located at a wash bay POS (such as Exacta or Unitec) and activates the purchased carwash program.

public class CarWashServicesQrCodeAutomaticScanFragment extends Fragment
{
	/**
	 * Preview surface for the camera; it stays invisible until displayCameraPreview runs, which
	 * happens only once camera permission is held.
	 */
	private SurfaceView 		cameraView;
	/**
	 * Detector limited to QR codes; its processor gets frames on a background thread once
	 * cameraSource has been started.
	 */
	private BarcodeDetector 	barcodeDetector;
	/**
	 * Feeds camera frames to barcodeDetector; it is started in surfaceCreated, stopped in
	 * surfaceDestroyed and released in onDetach.
	 */
	private CameraSource 		cameraSource;
	/**
	 * Status label whose text changes to a detection message when the first usable code is
	 * handled.
	 */
	TextView 					qrCodeValue;
	/**
	 * displayedModalDialog becomes true once a purchase flow starts, and nothing in this class
	 * sets it back, so later detections are ignored until the fragment is shown again.
	 * displayedTimeoutAlert does the same for the check-in timeout alert and also blocks the
	 * purchase once that alert has been shown.
	 */
	private boolean 			displayedModalDialog = false, displayedTimeoutAlert = false;
	/**
	 * Host context, stored on attach and set to null in onDetach; it also serves as the lock
	 * object in receiveDetections and builds both dialogs.
	 */
	Context 					context;
	/**
	 * progressBar, responseMessage and closeDialogButton are assigned only in
	 * displayQrCodeStatusDialog, so every network callback that writes to them needs that dialog
	 * to have been built first, which both purchase methods do as their first step.
	 */
	ProgressBar 				progressBar;
	TextView 					responseMessage;
	Button 						closeDialogButton;
	/**
	 * Final outcome of the activation; the status dialog's close button uses it to choose between
	 * moving on and going back to scan again.
	 */
	boolean						washActivationSuccess = false;
	/**
	 * Transaction id from the asynchronous purchase response; each status poll sends it, and it is
	 * empty until that response arrives.
	 */
	String                      sTransactionId = "";
	
	/**
	 * Polling timer for the asynchronous flow; null means no polling, and startTimer and stopTimer
	 * both rely on that.
	 */
	Timer timer;


    /**
     * The framework's onAttach(Context) passes on to onAttach(Activity) when the host is an
     * activity, so both overrides can run and assign the context field twice.
     */
    @Override
    public void onAttach (Context context)
    {
    	super.onAttach(context);
    	
    	Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Context)...");

    	 onAttachToContext(context);
    }


    /**
     * Older overload kept so that the context is also stored when only the Activity callback runs;
     * both lead to onAttachToContext.
     */
    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    	
    	Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onAttach(Activity)...");

    	onAttachToContext(activity);
    }


    /**
     * Only place in the class where the context field gets a non-null value.
     */
    private void onAttachToContext (Context context)
    {
		this.context = context;
    }   
    

	/**
	 * Only logs; all scanner setup waits for onViewCreated, when the layout's views exist.
	 */
	@Override
    public void onCreate (Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreate...");
    }
    
	
	/**
	 * attachToRoot is false because the fragment manager adds the returned view to the container
	 * itself.
	 */
	@Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onCreateView...");

		return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_automatic_scan, container, false);
    }
	
	
    /**
     * Steps run in a fixed order: read the arguments, wire the close button, build the detector
     * and camera source, install the frame processor, report whether the detector works, then
     * configureCamera. Frames reach the processor only after cameraSource.start in surfaceCreated,
     * so the processor is always installed before the first detection.
     */
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) 
    {
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onViewCreated...");
		
    	/**************************************/
    	/*								 	  */
    	/*  Debug Display Stored Parameters   */
    	/*								 	  */
    	/**************************************/
    	
    	final HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
		
		// The argument bundle must hold the parameters map, or the cast lookup above throws. These
		// four values are only logged here; the purchase methods read the map again on each call.
		String sOrderReferenceId = (String)parametersMap.get("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID");
		String sProgramId = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
		String sProgramName = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
		String sPosType = (String)parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

		Log.i("INFO", "Order Reference ID [" + sOrderReferenceId + "], Program ID [" + sProgramId + "], Program Name [" + sProgramName + "], POS Type [" + sPosType + "]");

		
    	/**************************/
    	/*						  */
    	/*  CLOSE Button Pressed  */
    	/*						  */
    	/**************************/
    	
        Button closeButton = view.findViewById(R.id.button_close);
        
        // Close returns to the previous QR screen with the same parameters map, so that screen can
        // start the scan again for the same order.
        closeButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick (View view1) 
            {
            	Log.i("INFO", "Pressed CLOSE...");
            	
                view1.playSoundEffect(android.view.SoundEffectConstants.CLICK);
    			
    			((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
            }
        });
    
    	/********************/
    	/*					*/
    	/*  QR Code Scan    */
    	/*					*/
    	/********************/
    	
        /*****************************************/
        /*                                       */
        /*  Check for Google Play Services       */
        /*                                       */
        /*****************************************/
        
        boolean googlePlayServicesAvailableFlag = false;
        
        // The result only sets the flag added to the log text; it does not stop the scanner setup
        // below when the check fails.
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context);

        if (googlePlayServicesAvailable == ConnectionResult.SUCCESS)
        {
        	googlePlayServicesAvailableFlag = true;
        }
        
        String logString = "Inside CarWashServicesQrCodeAutomaticScanFragment (onCreate)... Google Play Services Available [" + googlePlayServicesAvailableFlag + "]... ";

        /*****************************************/
        /*                                       */
        /*  Create Camera View                   */
        /*                                       */
        /*****************************************/
        
        this.cameraView = (SurfaceView)view.findViewById(R.id.live_camera_view);
        
        this.qrCodeValue = (TextView)view.findViewById(R.id.text_qrcodevalue);

        // An invisible SurfaceView has no surface, so the surfaceCreated callback added in
        // displayCameraPreview fires only when that method makes the view visible.
        this.cameraView.setVisibility(View.INVISIBLE);

        //  Detector limited to QR codes
        
        barcodeDetector = new BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build();

        // Display size in pixels, taken from the activity's window, sets the requested preview
        // size for the camera source built next.
        DisplayMetrics metrics = new DisplayMetrics();
        
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int realHeight = metrics.heightPixels;
        int realWidth = metrics.widthPixels;

        //  Display Camera
        
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
            .setRequestedPreviewSize(realHeight, realWidth)
            .setAutoFocusEnabled(true)
            .build();

        logString = logString + "Camera Window Height [" + realHeight + " px]... Camera Window Width [" + realWidth + " px]... ";

        /**********************************/
        /*                                */
        /*  Process Camera View/Actions   */
        /*                                */
        /**********************************/
        
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() 
        { 	// This runs in a background thread...
        	
        	// The processor holds no resources of its own, so there is nothing to free.
        	@Override
            public void release()
          	{
            }

            
            // Called on the detector's background thread for every processed frame, often many
            // times a second while a code stays in view; UI work has to be posted to the main
            // thread.
            @Override
            public void receiveDetections (Detector.Detections<Barcode> detections)
            {
                final SparseArray<Barcode> qrCodeItems = detections.getDetectedItems();
                
                // Frames with no code are ignored; when several codes are seen at once, only the
                // item at index 0 is used.
                if (qrCodeItems.size() != 0)
                {
                	// Locking on the shared context object makes detections handled at the same
                	// time run one by one while the raw value is read and trimmed.
                	synchronized (context)
                    {
                    	String qrCode = qrCodeItems.valueAt(0).rawValue;
                    	
                    	Log.i("INFO", "QR Code Detected... Value [" + qrCode  + "]");
                    	
                    	// A code that is a link carrying the marker is cut down to what follows
                    	// the marker; for example a value ending in "carwashqrcode_4711" becomes
                    	// "4711". Values without the marker are used as scanned.
                    	if (qrCode.contains("carwashqrcode_"))
                    	{
                    		String[] delimitedString = qrCode.split("carwashqrcode_");
                    		
                    		// The last split piece is the text after the final marker; because
                    		// split drops trailing empty strings, a value that ends with the
                    		// marker yields the text before it instead.
                    		qrCode = delimitedString[delimitedString.length - 1];
                    		
                    		Log.i("INFO", "Extracted Numeric QR Code from URL [" + qrCode  + "]");
                    	}
                    	
                    	// This check only filters early; many frames can queue runnables before
                    	// the flag changes, so the flag is set and checked again on the UI thread.
                    	if (getActivity() != null && displayedModalDialog == false) // Verify that the activity is still there
                    	{
	                    	final String sQrCodeValue = qrCode;
	                    	
	                    	// Views and dialogs may only be touched on the main thread, and this
	                    	// code runs on the detector's thread.
	                    	getActivity().runOnUiThread(new Runnable() // Necessary since this logic happens in a background thread and not the main UI one
	                        {
	                        	@Override
	                        	public void run()
	                        	{
	                        		Log.i("INFO", "Execute Code on Main Thread");
	                        		
	                                // A short 150 ms tone on the music stream signals that a code
	                                // was read.
	                                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);	// Emits a "beep" sound when QR code is detected
	                                    
	                                toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
	                                
	                                qrCodeValue.setText("QR Code Detected");
	                                
	                                //  Retrieve the QR Code Timeout Seconds Value Defined in the Config JSON File and Perform the Following Logic:
	                                //
	                                //  If Still Valid:
	                                //    - Submit webservice invocation
	                                //  If Timed Out:
	                                //    - Display modal alert dialog explaining timeout condition; its OK button returns users to the default View Wash and Vac view.
	                                
	                            	String sQrCodeTimeoutSeconds = AppManager.getInstance().appContent.optJSONObject("styles").optString("singleWashQrCodeTimeoutSeconds");
	                            	
	                            	// The timeout rule applies only when the config holds a
	                            	// positive number of seconds; an empty string or a value of 0
	                            	// skips the alert check and goes straight to the purchase.
	                            	if (sQrCodeTimeoutSeconds.isEmpty() == false && Double.valueOf(sQrCodeTimeoutSeconds) > 0)
	                            	{
		                                // A stored value of 0, the default and also what
		                                // resetStoredParameters writes, means no check-in time is
		                                // known, and the alert condition below then never holds.
		                                long         lCheckInTimestamp = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getLong("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);
		                                // Seconds become milliseconds, for example 300 gives
		                                // 300000; a check-in at time T then expires once the
		                                // current time passes T + 300000.
		                                long         lQrCodeTimeoutMillis = Long.valueOf(sQrCodeTimeoutSeconds) * 1000;
		                                long         lTimeoutTimestamp = lCheckInTimestamp + lQrCodeTimeoutMillis;
		                                long         lCurrentTimestamp = System.currentTimeMillis();
		                                
		                                Log.i("INFO", "QR Timeout Seconds [" + sQrCodeTimeoutSeconds + "], Check In Timestamp [" + lCheckInTimestamp + "], Timeout Threshold [" + lTimeoutTimestamp + "], Current Timestamp [" + lCurrentTimestamp + "]");
		                            	
		                                // The alert shows only when a check-in time exists, that
		                                // time plus the timeout lies in the past, and the alert
		                                // has not been shown already.
		                                if (lCheckInTimestamp > 0 && lTimeoutTimestamp < lCurrentTimestamp && displayedTimeoutAlert == false) // 2nd check to make sure alert isn't displayed twice
		                                {
		                                	// Set before the dialog is built so that runnables
		                                	// already queued by later frames see it and neither
		                                	// alert again nor start a purchase.
		                                	displayedTimeoutAlert = true;
		                                	
		                                	Log.i("INFO", "Display Timeout Alert");
		                                	
	                                		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	                                		
	                                		alertDialog.setTitle("Please Check In Again");
	                                		alertDialog.setMessage("\nSince your wash purchase happened some time ago, you will need to check in again so we can verify your location.\n\nYour unredeemed purchase is saved and can be redeemed after you check in again.");
	                                		// OK dismisses the alert and switches to the wash
	                                		// services fragment with no parameters, which ends the
	                                		// scan.
	                                		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() 
	                                		{
	                        	    			@Override
	                        	    			public void onClick (DialogInterface dialog, int which) 
	                        	    			{ 
	                        	    				dialog.dismiss();
	                        	    				
	                        	    				//  Return to view Wash and Vac
	                        	    				
	                        	    				((TabsActivity)getActivity()).displayFragment("CarWashServices", "", false, null);
	                        	    			}
	                        	    		});
	                                		
	                                		alertDialog.show();	
	                                		
	                                		// Leaves displayedModalDialog false, but
	                                		// displayedTimeoutAlert now stays true, so the check
	                                		// below blocks any purchase from later runnables.
	                                		return;
		                                }	                                    	
	                            	}
	                                	
	                                //  Only process the scan action if the timeout alert hasn't already happened
	                                
	                                if (displayedTimeoutAlert == false && displayedModalDialog == false)
	                                {
		                                // Set on the UI thread before the purchase call, so any
		                                // runnable that runs after this one falls through without
		                                // starting a second request.
		                                displayedModalDialog = true; 	// Ensure only single response per QR Code detection
		                                
		                                //  Decide which purchase flow to invoke
		                                
		                                String sPosType = (String)parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

		                                // The first two POS types use the asynchronous flow, which
		                                // submits the request and then polls for status. Every
		                                // other value, including one that matches no branch, uses
		                                // the synchronous flow, which picks its own endpoint from
		                                // the POS type.
		                                if (sPosType.equals("exacta"))
		                                {
		                                	processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
		                                }
		                                else if (sPosType.equals("unitec"))
		                                {
		                                	processAutomaticWashQrCodePurchaseAsynchronous(sQrCodeValue);
		                                }
		                                else if (sPosType.equals("washddi"))
		                                {
		                                	processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
		                                }	                                    
		                                else
		                                {
		                                	processAutomaticWashQrCodePurchaseSynchronous(sQrCodeValue);
		                                }
	                                }
	                        	}
	                        });
                        }
                    }
                }
            }
        });

        // isOperational stays false until the detector's native parts are present on the device;
        // until then frames yield no detections.
        logString = logString + "Barcode Detector Is Operational [" + barcodeDetector.isOperational() + "]... ";

        if (!barcodeDetector.isOperational()) 
        { 	// Detector dependencies have not been downloaded yet
            
        	Log.i("INFO", "Barcode Detector Dependencies Are Not Yet Available");

        	// Registering a null receiver only returns the current sticky low-storage broadcast,
        	// or null if none is set; no receiver is actually registered.
        	IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        	
        	boolean hasLowStorage = getActivity().registerReceiver(null, lowStorageFilter) != null;
        	
        	logString = logString + "Has Low Storage [" + hasLowStorage + "]... ";

            // Low storage is only reported to the user; setup goes on and configureCamera is still
            // called.
            if (hasLowStorage) 
            {
                Toast.makeText(context,"Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage", Toast.LENGTH_LONG).show();
                
                Log.i("INFO", "Barcode Detector Dependencies Cannot Be Downloaded Due to Low Device Storage");
            }
        }
        
        configureCamera();	// Requests permission to use the Camera if needed
    }


	@Override
	public void onStart()
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStart...");

		super.onStart();
	}
	
	
	/**
	 * Stopping the camera is left to surfaceDestroyed; this override only logs.
	 */
	@Override
	public void onStop()
	{
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onStop...");

        super.onStop();
	}
	
	
    /**
     * Clears the context, frees the camera source and stops polling so no timer ticks run after
     * the fragment has left its activity.
     */
    @Override
    public void onDetach()
    {
		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticScanFragment onDetach...");
		
	    super.onDetach();
	    
    	context = null;
    	
    	cameraSource.release();
     	
     	// Without this the timer thread would go on firing status requests every 1500 ms after the
     	// fragment is gone.
     	stopTimer();
	}
    
    
    /**
     * Shows the preview right away when camera permission is held, or before runtime permissions
     * existed; otherwise asks for it and lets onRequestPermissionsResult call this method again.
     */
    private void configureCamera()
    {
    	boolean permissionGranted;

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
    	{
    		permissionGranted = false;
    	}
    	else
    	{
    		permissionGranted = true;
    	}
    	
		Log.i("INFO", "Configure Camera... Camera Permission Granted [" + permissionGranted + "]");

		if (permissionGranted)
        {
			displayCameraPreview();
        } 
        else
        {
        	// The fragment form of the request sends the result to this fragment's
        	// onRequestPermissionsResult, which checks for this same request code.
        	this.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 50000);
        }    	
    }
    
    
    /**
     * Registers the surface callback before making the view visible, so the creation of the
     * surface that visibility triggers reaches the callback.
     */
    private void displayCameraPreview()
    {
		Log.i("INFO", "Display Camera Preview");
    	
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() 
        { 	// This starts the object responsible for displaying the camera view
        	
        	public void surfaceCreated (SurfaceHolder holder)
        	{
        		Log.i("INFO", "Camera Surface Created...");

        		try 
        		{
        			// Permission is checked again each time the surface is created; without it the
        			// camera is not started and the preview stays blank.
        			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(AppManager.getInstance(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) 
        			{
    					Log.i("INFO", "Camera Source Start");

    					// An IOException from start is only printed, leaving the preview blank
    					// with no message to the user.
    					cameraSource.start(cameraView.getHolder());
        			}
        		} 
        		catch (IOException ie) 
        		{
        			ie.printStackTrace();
        		}
            }

        	@Override
        	public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) 
        	{
        		
        	}

        	// Stopping here and starting in surfaceCreated keeps the camera running only while the
        	// preview surface exists.
        	@Override
        	public void surfaceDestroyed (SurfaceHolder holder) 
        	{ 
        		cameraSource.stop();
        	}
        });
        
        cameraView.setVisibility(View.VISIBLE);
    }

    
    /**
     * Builds the modal status dialog and stores its message, spinner and close button in fields
     * for the network callbacks to update. It is not cancelable by back press or outside touch, so
     * the close button is the only way out.
     */
    private void displayQrCodeStatusDialog()
    {
		Log.i("INFO", "Display QR Code Status Dialog");
    	
    	getView().playSoundEffect(android.view.SoundEffectConstants.CLICK);
		
		final AlertDialog qrCodeStatusDialog = new AlertDialog.Builder(this.context).create();
		
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_qr_code_status, null);
		
		qrCodeStatusDialog.setView(view);
		qrCodeStatusDialog.setCancelable(false);
		qrCodeStatusDialog.setCanceledOnTouchOutside(false);
	    
	    responseMessage = (TextView)view.findViewById(R.id.qr_code_status_description);
	    	    	    
	    progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner_qr_code_status);
	    // Starts in the waiting state: spinner shown and close button hidden until a callback
	    // reports a final result.
	    progressBar.setVisibility(View.VISIBLE);
	    
	    closeDialogButton = (Button) view.findViewById(R.id.button_qr_code_status_close);
	    closeDialogButton.setVisibility(View.GONE);
	    
	    // Close dismisses the dialog and navigates based on washActivationSuccess, which the
	    // response handlers set before revealing this button.
	    closeDialogButton.setOnClickListener(new View.OnClickListener() 
	    {
	    	public void onClick (View v)
	    	{
				Log.i("INFO", "Pressed CLOSE");
				
				v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
				
				qrCodeStatusDialog.dismiss();
				
				// On success the config flag chooses the next screen; on failure the user goes
				// back to the QR screen with the original parameters to try again.
				if (washActivationSuccess)
				{
					//  Check opt in flag for navigating to Wash Claim Tickets screen
					
					String sEnableNavigation = AppManager.getInstance().appContent.optJSONObject("styles").optString("enableSingleWashClaimTicketNavigation");
					
					// Only the exact value "Y" enables the claim ticket screen; any other or
					// missing value returns to the default tab.
					if (sEnableNavigation.isEmpty() == false && sEnableNavigation.equals("Y"))
					{
						((TabsActivity)getActivity()).displayFragment("CarWashClaimTickets", "", false, null);
					}
					else
					{	// Navigate users back to the default view
						
						//  Highlight the first tab and then display its view
						
						LinearLayout defaultViewLinearLayout = ((LinearLayout)((TabsActivity)getActivity()).getBottomButtonBar().getChildAt(0));
						
						// The first child of the bottom button bar carries a menu item tag whose
						// ids pick the default tab; the tab is highlighted first and then its
						// fragment is shown.
						String sFragmentId = ((TabsActivity.MenuItem)defaultViewLinearLayout.getTag()).getFragmentId();
						String sMenuItemId = ((TabsActivity.MenuItem)defaultViewLinearLayout.getTag()).getMenuItemId();
						
						((TabsActivity)getActivity()).highlightSelectedTab(sMenuItemId);
						
						((TabsActivity)getActivity()).displayFragment(sFragmentId, "", false, null);
					}
				}
				else
				{
					//  Return for another user attempt
	
					HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
					
					((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeAutomatic", "", false, parametersMap);
				}
	    	}
	    });
	    
		qrCodeStatusDialog.show();
    }
    
    
    /**
     * Blanks the stored purchase keys and sets the check-in timestamp to 0, which also turns off
     * the timeout check in receiveDetections for this purchase.
     */
    private void resetStoredParameters()
    {
		Log.i("INFO", "Reset Stored Parameters");
    	
    	//  Clear the stored QR code purchase parameters
    	
		SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
    	editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_ORDER_REFERENCE_ID", "");
    	editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PROGRAM_ID", "");
    	editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PROGRAM_NAME", "");
    	editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_POS_TYPE", "");    	
    	editor.putLong("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_PURCHASE_CHECKIN_TIMESTAMP", 0);    	
		// commit writes at once and returns only when the write is done, so the cleared values are
		// in place before navigation.
		editor.commit();    	
    }
    
    
    /**
     * Does nothing if a timer already exists, so a repeated call cannot start a second polling
     * loop. The first poll runs 1500 ms after scheduling and then every 1500 ms.
     */
    private void startTimer()
    {
    	Log.i("INFO", "Start Timer");
    	
        //  If the timer is not already created, create the timer and schedule the timer task to run every 1500 ms (1 1/2 seconds)
    	
        if (timer == null) 
        {
            timer = new Timer();
            
            TimerTask task = new TimerTask()
            {
                public void run() 
                {
                	// Runs on the Timer's own thread, not the UI thread; each tick queues one
                	// status request.
                	getTransactionStatus();
                }
            };

            timer.schedule(task, 1500, 1500);
        }
    }
    
    
    /**
     * Timer.cancel stops future ticks but does not undo a request already queued; setting the
     * field to null lets startTimer create a new timer later.
     */
    private void stopTimer()
    {
    	Log.i("INFO", "Stop Timer");
    	
        if (timer != null) 
        {
            timer.cancel();
            
            timer = null;
        }
    }    
    
    
    /**
     * Handles one poll response; it is dropped when the fragment has no activity, because the
     * update is posted through it to the UI thread.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse)
    {
		Log.i("INFO", "Process Transaction Status Update");
    	
    	if (getActivity() != null)
    	{
    		getActivity().runOnUiThread(new Runnable() 
    		{
    	    	@Override
    	    	public void run() 
    	    	{
    				Log.i("INFO", "UI Thread Run Method");
    	    		
	    	    	// optString returns an empty string for a missing key, so a response lacking
	    	    	// these fields counts as neither complete nor successful and the spinner keeps
	    	    	// running.
	    	    	String transactionComplete = jsonResponse.optString("transactionComplete");
	    	    	String sResponseMessage = jsonResponse.optString("responseMessage");
	    	    	
	    	    	boolean bWashActivationSuccess = false;
	    	    	
	    	    	String sWashActivationSuccess = jsonResponse.optString("washActivationSuccess");
	    	    	
	    	    	if (sWashActivationSuccess.equals("Y"))
	    	    	{
	    	    		bWashActivationSuccess = true;
	    	    	}
	    	    	
	    	    	// The message is shown on every poll, so intermediate progress text from the
	    	    	// service appears while the transaction is still open.
	    	    	responseMessage.setText(sResponseMessage);
	    	    	
	    			if (transactionComplete.equals("Y"))
	    			{
	    				// washActivationSuccess changes only when the transaction is complete, so
	    				// the close button always acts on the final outcome.
	    				washActivationSuccess = bWashActivationSuccess;
	    				
	    		        progressBar.setVisibility(View.GONE);
	    		        
	    				closeDialogButton.setVisibility(View.VISIBLE);
	    		        
	    		        if (washActivationSuccess)
	    		        {
            	            // Stored parameters are cleared only after a successful activation; a
            	            // failed one keeps them for another attempt.
            	            resetStoredParameters();
	    		        }
	    		        	    			        
	    		        // Polling ends only here, when the service reports the transaction
	    		        // complete.
	    		        stopTimer();	// Stop the timer since the transaction has concluded
	    			}
    	    	}
    		});
    	}
    }    
    
    
    /**
     * Handles the answer to the camera permission request made in configureCamera and calls
     * configureCamera again once access is granted.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
		Log.i("INFO", "Got Request Permission Result");
        
        if (requestCode == 50000)
        {
            // An empty results array means the request was interrupted; it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
        		Log.i("INFO", "Permission for CAMERA Granted");
        		
            	if (getActivity() != null) // Verify that the activity is still there
            	{
                	getActivity().runOnUiThread(new Runnable()
                	{
    	            	@Override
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
        		// On denial the preview stays hidden and nothing asks again; the close button
        		// still leads back.
        		Log.i("INFO", "Permission for CAMERA Denied");
            }
        }
    }
    
    
	/**
	 * One request decides the result: the response's error flag sets the final outcome shown in
	 * the status dialog.
	 */
	private void processAutomaticWashQrCodePurchaseSynchronous (String sQrCodeId)
	{
		Log.i("INFO", "Process Automatic Wash QR Code Purchase (Synchronous)... QR Code ID [" + sQrCodeId + "]");
		
		// Must run before the request is queued, because both listeners write to the dialog's
		// views through the fields this call assigns.
		displayQrCodeStatusDialog();
		
    	/*************************************/
    	/*									 */
    	/*  Invoke Portal Webservice  	 	 */
    	/*									 */
    	/*************************************/
    	
    	//  Retrieve the Order Reference ID value from the user choice screen
    	
    	HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    	
    	// Read from the argument bundle again rather than kept from onViewCreated; the three
    	// values go into the request body.
    	final String sOrderReferenceId = (String)parametersMap.get("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID");
    	final String sProgramId = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
    	final String sPosType = (String)parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

    	// Only the device's local date is sent, as year-month-day with no time of day.
    	String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    	
		// Location and email default to empty strings when nothing is stored, and are sent as they
		// are.
		final String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
		
    	final String sEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
    	
    	// Invoke Washlink Service using URL string (passing parameter values)
    	
    	final String sUrl;
    	
    	// The endpoint follows the POS type; any type that matches no branch goes to the last,
    	// default endpoint.
    	if (sPosType.equals("mobilepos"))
    	{
    		sUrl = "https://www.service-backend.example/ws/tunneldevice/processrequestpurchase.php";
    	}
    	else if (sPosType.equals("washddi"))
    	{
    		sUrl = "https://www.service-backend.example/ws/washddi/automaticwashactivation/processrequestpurchase.php";
    	}
    	else if (sPosType.equals("quest"))
    	{
    		sUrl = "https://www.service-backend.example/ws/quest/automaticwashactivation/processrequestpurchase.php";
    	}
    	else
    	{
    		sUrl = "https://www.service-backend.example/ws/iotdevice/automaticwashactivation/processrequestpurchase.php";
    	}

		// These eight keys make up the JSON request body, with qrcodeid holding the trimmed
		// scanned value.
		Map postParams = new HashMap();

		postParams.put("appid", AppManager.getInstance().getAppId());
		postParams.put("locationid", sLocationId);
		postParams.put("email", sEmailAddress);
		postParams.put("orderid", sOrderReferenceId);
		postParams.put("programid", sProgramId);
		postParams.put("qrcodeid", sQrCodeId);
		postParams.put("localtime", sLocalTime);
		postParams.put("postype", sPosType);

    	Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
        	@Override
        	public void onResponse (JSONObject response)
        	{
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Synchronous) = [" + response.toString() + "]");
				
       		 	//  Parse JSON
				
       		 	try
       		 	{
        			String sResponseMessage;
        			boolean error;
        	 	
           			// A missing or non-boolean error key throws and leads to the generic error
           			// message in the catch block.
           			error = response.getBoolean("error");

           			if (error == false)
           			{
           				// The outcome and the reset of stored parameters are set before
           				// responseMessage is read, so a success response without that key still
           				// counts as success for the close button.
           				washActivationSuccess = true;

           				//  Reset stored parameters
           				
                        resetStoredParameters();

           				/**********************************************************************************************************************************************************/
				        /*   																										                                          */
				        /*  If the purchase was successful, update the shared preferences "com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT" and      */
				        /*  "com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT" values (these are used for tracking the number of wash purchase      */
				        /*  interactions in the mobile device app -- these are used as part of Yelp and Google review pop-up logic...                                        */
				        /*     																										                                      */
				        /**********************************************************************************************************************************************************/
           				if (sProgramId.contains("vacuum") == false)
           				{	// Vacuum purchase is not included in purchase invocation count for Yelp/Google reviews
           					
           					// Both review prompt counters rise by one for each successful purchase
           					// whose program id does not contain "vacuum"; for example 3 and 5
           					// become 4 and 6.
           					SharedPreferences.Editor editor = sharedPreferences.edit();
		        		   
           					int nYelpReviewPromptInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
		        			int nGoogleReviewsPromptInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
		        		
		        			nYelpReviewPromptInteractionCount++;
		        			nGoogleReviewsPromptInteractionCount++;
		        		
		        			editor.putInt("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", nYelpReviewPromptInteractionCount);    
		        			editor.putInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", nGoogleReviewsPromptInteractionCount);   
		        			editor.commit(); 
           				}
           			}

           			// The service's message is shown for both error and success, and then the
           			// dialog moves to its final state.
           			sResponseMessage = response.getString("responseMessage");
           	    	
           			responseMessage.setText(sResponseMessage);
           			
    		        progressBar.setVisibility(View.GONE);
    				
    				closeDialogButton.setVisibility(View.VISIBLE);
       		 	}
       		 	catch (JSONException e)
       		 	{
    				Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Synchronous)... Message [" + e.getMessage() + "]");
       		 		
       		 		responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

       		        progressBar.setVisibility(View.GONE);
       		        
       				closeDialogButton.setVisibility(View.VISIBLE);
       		 	}   		 	
			}
        };
        
        // Network failures and HTTP error statuses end here; washActivationSuccess is left as it
        // was, so the close button sends the user back to scan.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
        	@Override
        	public void onErrorResponse(VolleyError error)
        	{
        		Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Synchronous)... Error Message [" + error.getMessage() + "]");
        		
   		 		responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

   		        progressBar.setVisibility(View.GONE);
   		        
   				closeDialogButton.setVisibility(View.VISIBLE);
        	}
        };
        
        // Volley sends a request with a JSON body as a POST; getHeaders is overridden to attach
        // the access token.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(postParams), successListener, errorListener) 
        {
        	// The token is read from AppManager every time headers are built, so each request
        	// carries the token current at send time.
        	@Override
        	public Map<String, String> getHeaders() throws AuthFailureError
        	{
        		Map<String, String>  headers = new HashMap<String, String>();  
        		
        		String sAuthToken = AppManager.getInstance().getAccessToken();

        		headers.put("X-Beacon-Mobile-Access-Token", sAuthToken);
        		        	        		
        		return headers;  
        	}
        };
        
        // Caching is off so a purchase response is never served from a stored copy.
        jsonObjectRequest.setShouldCache(false);	// Turn off caching
        
        //  Override timeout and retry parameters
        
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Access the RequestQueue through singleton class.
		
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
  
		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + postParams.toString() + "]");
	}
	
	
	/**
	 * Submits the purchase, keeps the returned transaction id and starts polling; the status
	 * dialog stays in its waiting state until a poll reports completion or the submit fails.
	 */
	private void processAutomaticWashQrCodePurchaseAsynchronous (String sQrCodeId)
	{
		Log.i("INFO", "Process Automatic Wash QR Code Purchase (Asynchronous)... QR Code ID [" + sQrCodeId + "]");
		
		displayQrCodeStatusDialog();
		
    	/*************************************/
    	/*									 */
    	/*  Invoke Portal Webservice  	 	 */
    	/*									 */
    	/*************************************/
    	
    	//  Retrieve the Order Reference ID value from the user choice screen
    	
    	HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    	
    	final String sOrderReferenceId = (String)parametersMap.get("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID");
    	final String sProgramId = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
    	final String sPosType = (String)parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

    	String sLocalTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    	SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    	
		final String sLocationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
		
    	final String sEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
    	
    	// Invoke Washlink Service using URL string (passing parameter values)
    	
    	String sUrl;
    	
    	// Only the first POS type gets its own endpoint; any other value that reaches this method
    	// uses the second one.
    	if (sPosType.equals("exacta"))
    	{
    		sUrl = "https://www.service-backend.example/ws/exacta/washbaytriggerpurchase.php";
    	}
    	else
    	{
    		sUrl = "https://www.service-backend.example/ws/unitec/washbaytriggerpurchase.php";
    	}

		Map postParams = new HashMap();

		postParams.put("appid", AppManager.getInstance().getAppId());
		postParams.put("locationid", sLocationId);
		postParams.put("email", sEmailAddress);
		postParams.put("orderid", sOrderReferenceId);
		postParams.put("programid", sProgramId);
		postParams.put("qrcodeid", sQrCodeId);
		postParams.put("localtime", sLocalTime);
		postParams.put("postype", sPosType);

    	Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
        	@Override
        	public void onResponse (JSONObject response)
        	{
				Log.i("INFO", "Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous) = [" + response.toString() + "]");
				
       		 	//  Parse JSON
				
       		 	try
       		 	{
        			String sResponseMessage;
        			boolean error;
        	 	
           			// An error response is final, so the dialog shows the close button at once.
           			// Otherwise the spinner stays and the timer takes over.
           			error = response.getBoolean("error");

           			sResponseMessage = response.getString("responseMessage");
           	    	
           			responseMessage.setText(sResponseMessage);
           			
           			if (error)
           			{
           	            progressBar.setVisibility(View.GONE);
           	             
           	            closeDialogButton.setVisibility(View.VISIBLE);
           			}
           			else
           			{
           				// A missing transactionId throws before startTimer, so no polling starts
           				// and the catch block shows the generic error.
           				sTransactionId = response.getString("transactionId");
           				
           				//  Start timer to retrieve status from service
           				
           				startTimer();
           			}
       		 	}
       		 	catch (JSONException e)
       		 	{
    				Log.i("INFO", "Error Parsing JSON (Process Automatic Wash QR Code Purchase Asynchronous)... Message [" + e.getMessage() + "]");
       		 		
       		 		responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

       		        progressBar.setVisibility(View.GONE);
       		        
       				closeDialogButton.setVisibility(View.VISIBLE);
       		 	}
			}
        };
        
        // A failed submit is final: the generic message and close button appear, and no timer is
        // started.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
        	@Override
        	public void onErrorResponse(VolleyError error)
        	{
        		Log.i("INFO", "Error in Web Service Response (Process Automatic Wash QR Code Purchase Asynchronous)... Error Message [" + error.getMessage() + "]");
        		
   		 		responseMessage.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

   		        progressBar.setVisibility(View.GONE);
   		        
   				closeDialogButton.setVisibility(View.VISIBLE);
        	}
        };
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(postParams), successListener, errorListener) 
        {
        	@Override
        	public Map<String, String> getHeaders() throws AuthFailureError
        	{
        		Map<String, String>  headers = new HashMap<String, String>();  
        		
        		String sAuthToken = AppManager.getInstance().getAccessToken();

        		headers.put("X-Beacon-Mobile-Access-Token", sAuthToken);
        		        	        		
        		return headers;  
        	}
        };
        
        jsonObjectRequest.setShouldCache(false);	// Turn off caching
        
        //  Override timeout and retry parameters
        
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Access the RequestQueue through singleton class.
		
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
  
		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + postParams.toString() + "]");
	}
	
	
	/**
	 * Runs on each timer tick, off the UI thread; it sends the stored transaction id and passes
	 * each response to processTransactionStatusUpdate.
	 */
	private void getTransactionStatus ()
	{
		Log.i("INFO", "Get Transaction Status");
    	
    	HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
    	
    	String sPosType = (String)parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

    	String sUrl;
    	
    	// Poll endpoints follow the same POS type split as the asynchronous submit.
    	if (sPosType.equals("exacta"))
    	{
    		sUrl = "https://www.service-backend.example/ws/exacta/getwashbaytriggertransactionstatus.php";
    	}
    	else
    	{
    		sUrl = "https://www.service-backend.example/ws/unitec/gettransactionstatus.php";
    	}
    	
		Map postParams = new HashMap();

		// The body holds only the transaction id, which is empty if polling somehow ran before the
		// submit response arrived.
		postParams.put("id", sTransactionId);

    	Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
        	@Override
        	public void onResponse (final JSONObject jsonResponse)
        	{
				Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
				
    			processTransactionStatusUpdate(jsonResponse);
			}
        };
        
        // Poll failures are only logged; the timer keeps running, so the next tick tries again.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
        	@Override
        	public void onErrorResponse(VolleyError error)
        	{
        		Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
        	}
        };
        
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(sUrl, new JSONObject(postParams), successListener, errorListener) 
        {
        	@Override
        	public Map<String, String> getHeaders() throws AuthFailureError
        	{
        		Map<String, String>  headers = new HashMap<String, String>();  
        		
        		String sAuthToken = AppManager.getInstance().getAccessToken();

        		headers.put("X-Beacon-Mobile-Access-Token", sAuthToken);
        		        	        		
        		return headers;  
        	}
        };
        
        // Caching is off so every tick fetches a fresh status instead of a stored earlier answer.
        jsonObjectRequest.setShouldCache(false);	// Turn off caching
        
        //  Override timeout and retry parameters
        
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// Access the RequestQueue through singleton class.
		
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
  
		Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + postParams.toString() + "]");		
	}
}
