/*
 * Shows one fleet wash program charged to a company account and runs the activation of its
 * machine. onViewCreated fills the screen from the fragment's argument map and the shared app
 * content. The Activate button calls notifyNayax, which opens a status dialog and posts the
 * activation request. When the server returns a transaction id, a Timer polls the status endpoint
 * every 1.5 seconds and processTransactionStatusUpdate rewrites the dialog until a final step
 * stops the timer and reveals Close. The dialog views, transaction id, timer and exitScreen flag
 * are fields shared by these steps, so the dialog must be built before any response arrives.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below carry state between the Activate click handler, the timer's background thread
 * and the request callbacks.
 */
public class CarWashFleetNayaxFragment extends Fragment {
    /**
     * Host stored on attach and cleared on detach; it is used to build the status dialog and to
     * load the logo.
     */
    Context context;
    ProgressBar progressBar;
    /**
     * Non-null only while polling runs; setupStatusCheckTimer checks it so at most one timer
     * exists, and stopStatusCheckTimer nulls it after cancelling.
     */
    Timer timer;
    /**
     * Set from the notify response and sent as the id of every status poll; it stays empty until a
     * notify succeeds.
     */
    String nayaxTransactionId = "";
    /**
     * Once true, pressing Close returns to the fleet check-in screen instead of only dismissing
     * the dialog; every final transaction step and a server-flagged notify error set it.
     */
    boolean exitScreen = false;
    Button activateMachineButton;
    /**
     * The label the Activate button had when the view was built, kept so error paths can put it
     * back after the processing text replaced it.
     */
    CharSequence activateMachineButtonText;
    Button closeDialogButton;
    /**
     * The status text, progressBar and closeDialogButton are assigned only in
     * displayTransactionStatusDialog, so every response handler that writes to them relies on that
     * method having run first.
     */
    TextView transactionStatus;
    FrameLayout frameLayout;

    /**
     * Both attach overloads store the host through onAttachToContext; where the platform calls
     * both, the same host is simply assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO","Inside CarWashFleetNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO","Inside CarWashFleetNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO","Inside CarWashFleetNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashFleetNayaxFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_fleet_nayax, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO","Inside CarWashServicesNayaxFragment onViewCreated...");
        try {
            // The arguments must hold a HashMap under this key; the program name, price and
            // machine id come from it, and notifyNayax reads the same map again for the ids it
            // posts.
            HashMap<String, String> bundleParameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String programName = bundleParameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
            String programPrice = bundleParameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");
            String machineNayaxId = bundleParameters.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
            String currencySymbol = AppManager.getInstance().getCurrencySymbol();
            Log.i("INFO","Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + machineNayaxId + "]");
            // getJSONObject throws when appContent has no styles object, which jumps to the catch
            // at the end and skips the logo, texts and Activate button setup. A missing URL gives
            // null here rather than an empty string.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only receives the download so its
            // drawable can become the frame's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout =  view.findViewById(R.id.fragment_car_wash_fleet_nayax_container);
            // obtain the background image from the given URL and apply to the Image View...
            Picasso
                    .with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i("INFO","Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                            // blur the background image (if specified in the appContent JSON file)
                            String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                            // optString without a default yields an empty string for a missing
                            // key, so the image is blurred when the setting is absent or exactly
                            // Y, and any other value skips the blur.
                            if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                                // blur the background image...
                                try {
                                    Bitmap originalBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    int originalWidth =  originalBitmap.getWidth();
                                    // The blur runs on a quarter-size copy, and the blurred
                                    // bitmap's own size is then multiplied by four. For a 1200 by
                                    // 800 image the copy is 300 by 200, and it comes back as 1200
                                    // by 800 when blurImage keeps the size. The int casts
                                    // truncate, so a 1001-pixel width becomes 250 and returns as
                                    // 1000.
                                    int scaledWidth = (int) (originalWidth * 0.25);
                                    int originalHeight =  originalBitmap.getHeight();
                                    int scaledHeight = (int) (originalHeight * 0.25);
                                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, false);
                                    Bitmap updatedBitmap = AppManager.getInstance().blurImage(scaledBitmap);
                                    // we get image in low resolution after blur, scale the image back to its original size
                                    int blurredWidth = updatedBitmap.getWidth();
                                    int scaledBlurWidth = (int) (blurredWidth * 4.0);
                                    int blurredHeight = updatedBitmap.getHeight();
                                    int scaledBlurHeight = (int) (blurredHeight * 4.0);
                                    backgroundImage.setImageBitmap(Bitmap.createScaledBitmap(updatedBitmap, scaledBlurWidth, scaledBlurHeight, false));
                                    // set the Image View with the blurred 'background image' as the Frame Layout's background (that is used as the parent layout)
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError ex) {
                                    // Catching OutOfMemoryError keeps a failed copy, blur or
                                    // rescale from ending the screen; the frame then takes
                                    // whatever drawable the ImageView still holds.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + ex.getMessage() + "]");
                                    // in case we can't apply the blurred version of the 'background image', just set the original 'background image' as the Frame Layout's background
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                            else {
                                // do not blur the background image; set the non-blurred version of the 'background image' as the Frame Layout's background
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                        @Override
                        public void onError() {
                            // On a failed download the frame keeps its layout background, and the
                            // rest of the setup has already run.
                            Log.i("INFO","Failed to Load Background Image with Picasso...");
                        }
                    });
            // set the car wash logo image...
            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashfleet").optString("carWashLogoImageUrl");
            ImageView nayaxLogo = view.findViewById(R.id.img_car_wash_fleet_app_logo);
            // optString gives an empty string for a missing key, so no logo request is made then;
            // a missing carwashfleet object instead throws on the line above and ends setup.
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(nayaxLogo);
            }
            // set the program UI elements...
            TextView title = (TextView) view.findViewById(R.id.text_car_wash_fleet_program_name);
            TextView description = (TextView) view.findViewById(R.id.text_car_wash_services_item_description);
            title.setText(programName);
            // The description view also shows the program name; no separate description value is
            // read from the arguments.
            description.setText(programName);
            TextView price = (TextView) view.findViewById(R.id.text_car_wash_fleet_payment_amount);
            // With symbol $ and price 9.99 this shows "$9.99 (Charged to Account)"; the price
            // string is shown as given, without number formatting.
            price.setText(currencySymbol + programPrice + " (Charged to Account)");
            // set the ACTIVATE button...
            activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
            activateMachineButtonText = activateMachineButton.getText();
            // Disabling the button before notifyNayax keeps a second tap from sending another
            // activation while one is pending; only the transport and parse error paths in
            // notifyNayax turn it back on.
            activateMachineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO","Pressed ACTIVATE");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    activateMachineButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
                    activateMachineButton.setEnabled(false);
                    notifyNayax();
                }
            });
        }
        catch (JSONException ex) {
            Log.e("ERROR","Exception Occurred... Message [" + ex.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO","Inside CarWashServicesNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO","Inside CarWashServicesNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO","Inside CarWashServicesNayaxFragment onDetach...");
        super.onDetach();
        // Clearing context and stopping the timer on detach ends polling once the fragment leaves
        // its activity, so no status requests keep running behind another screen.
        context = null;
        stopStatusCheckTimer();
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    /**
     * Must run before any notify or status response arrives, because it assigns the status text,
     * spinner and Close button fields that the response handlers write to.
     */
    private void displayTransactionStatusDialog() {
        Log.i("INFO","Display Transaction Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View transactionStatusView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        alertDialog.setView(transactionStatusView);
        // Back and outside touches cannot dismiss the dialog; Close stays hidden until a final or
        // error state, so it is the only way out and the user always sees an outcome message
        // first.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        transactionStatus = (TextView) transactionStatusView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar) transactionStatusView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        // set the CLOSE button...
        closeDialogButton = (Button) transactionStatusView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO","Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
                // After a final step or a server-flagged notify error the screen is left for fleet
                // check-in; after other errors only the dialog closes and the Activate screen
                // remains.
                if (exitScreen == true) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashFleetCheckIn", "", false, null);
                }
            }
        });
        alertDialog.show();
    }

    private void setupStatusCheckTimer() {
        Log.i("INFO","Setup Status Check Timer");
        // start the timer that calls the getTransactionStatus method to check the transaction status every 1.5 seconds...
        if (timer == null) {
            timer = new Timer();
            // The TimerTask runs on the Timer's own background thread, not the UI thread; it only
            // queues a request, and view changes happen later in the response handlers.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // check the status of the transaction...
                    getTransactionStatus();
                }
            };
            // The first poll goes out after 1.5 seconds, then one every 1.5 seconds; each tick
            // queues a new poll even if the previous one has not answered yet.
            timer.schedule(timerTask, 1500,1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO","Stop Status Check Timer");
        // stop the timer that checks the status of the transaction...
        if (timer != null) {
            // cancel discards the ticks still scheduled, and nulling the field lets
            // setupStatusCheckTimer create a fresh timer later.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Maps the server's currentStep to dialog text. NOTIFY_SENT and AUTHORIZATION_RECEIVED are
     * interim steps that leave polling on and fall back to a default message when responseMessage
     * is empty. The settlement, cancel, refund, sale and sale-end steps are final: they set
     * exitScreen, hide the spinner, show Close and stop the timer. Any other or missing step
     * changes nothing, and the next poll tries again.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO","Process Transaction Status Update");
        // When the fragment has no activity the update is dropped; otherwise the work is posted
        // through runOnUiThread, so the views are changed on the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO","UI Thread Run Method");
                    String currencySymbol = AppManager.getInstance().getCurrencySymbol();
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");
                    if (currentStep.equals("NOTIFY_SENT")) {
                        // display the Nayax response message in the transaction status UI element...
                        if (responseMessage.isEmpty()) {
                            responseMessage = "Contacting Machine...";
                        }
                        transactionStatus.setText(responseMessage);
                    }
                    else if (currentStep.equals("AUTHORIZATION_RECEIVED")) {
                        // display the Nayax response message in the transaction status UI element...
                        if (responseMessage.isEmpty()) {
                            responseMessage = "Please refer to the machine and select your item(s)...";
                        }
                        transactionStatus.setText(responseMessage);
                    }
                    else if (currentStep.equals("SETTLEMENT_RECEIVED")) {
                        // display final transaction message and change the close button visibility to visible
                        exitScreen = true;
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        // A missing amount, or one holding the text null, counts as zero. A value
                        // of 12.5 prints as 12.50, and Locale.US makes the decimal mark a point
                        // whatever the device locale.
                        if (chargeAmount.isEmpty() || chargeAmount.contains("null")) {
                            chargeAmount = "0.00";
                        }
                        responseMessage = "Thank you for your purchase! Total amount charged to your company's fleet account is " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + ".";
                        transactionStatus.setText(responseMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // reload the screen's contents (to display the updated account balance)
                        ((TabsActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        // Stopping here keeps later ticks from sending more polls for a
                        // transaction that has already finished.
                        stopStatusCheckTimer();
                    }
                    else if (currentStep.equals("CANCEL_RECEIVED")) {
                        // display final transaction message and change the close button visibility to visible
                        exitScreen = true;
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }
                    else if (currentStep.equals("REFUND_RECEIVED")) {
                        // display final transaction message and change the close button visibility to visible
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }
                    else if (currentStep.equals("SALE_RECEIVED")) {
                        // display final transaction message and change the close button visibility to visible
                        exitScreen = true;
                        // Handled like settlement: the charge amount is formatted into the
                        // thank-you message and a balance reload is requested.
                        String chargeAmount = jsonResponse.optString("chargeAmount");
                        if (chargeAmount.isEmpty() || chargeAmount.contains("null")) {
                            chargeAmount = "0.00";
                        }
                        responseMessage = "Thank you for your purchase! Total amount charged to your company's fleet account is " + currencySymbol + String.format(Locale.US,"%.2f", Double.valueOf(chargeAmount)) + ".";
                        transactionStatus.setText(responseMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // reload the screen's contents (to display the updated account balance)
                        ((TabsActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                        stopStatusCheckTimer();
                    }
                    else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                        // display final transaction message and change the close button visibility to visible
                        exitScreen = true;
                        // A final step with a fixed thank-you text and no amount or balance
                        // reload.
                        transactionStatus.setText("Thank you for your purchase!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    /**
     * Opens the status dialog first, then posts the app id, location, user email, machine id,
     * program id and local date to the notify endpoint. A success reply carries the transaction id
     * that starts polling. Each failure writes to the dialog and decides whether Activate is
     * re-enabled.
     */
    private void notifyNayax() {
        Log.i("INFO","Notify Nayax");
        // display transaction status dialog...
        displayTransactionStatusDialog();
        // get the values of the required parameters...
        HashMap<String, String> bundleParameters = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String machineNayaxId = bundleParameters.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
        String programId = bundleParameters.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only the day is sent, in year-month-day form with no time of day, even though the key is
        // named localtime.
        String currentTimeStamp = sdf.format(new Date());
        // get the values of the required shared preferences...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY",
                Context.MODE_PRIVATE);
        // Location and email fall back to empty strings when they were never saved, and are then
        // posted empty.
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        // create the post parameters...
        final String URL = "https://www.washlink-api.example/ws/nayax/notifyfleet.php";
        final Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("locationid", locationId);
        postParams.put("email", userEmailAddress);
        postParams.put("nayaxid", machineNayaxId);
        postParams.put("programid", programId);
        postParams.put("localtime", currentTimeStamp);
        // make a web service invocation to the server
        Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Notify Nayax) = [" + response.toString() + "]");
                try {
                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type, which sends the reply to the catch below.
                    final boolean isError = response.getBoolean("error");
                    // A server-flagged error shows the server's own message and leaves Activate
                    // disabled, since exitScreen makes Close leave the screen.
                    if (isError) {
                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // exit the screen when the dialog is closed...
                        exitScreen = true;
                    }
                    else {
                        nayaxTransactionId = response.getString("transactionId");
                        // start the timer to check for transaction status...
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }
                }
                catch (JSONException ex) {
                    // A malformed reply shows a generic message and restores Activate with its
                    // saved label so the user can retry; exitScreen is left as it was, so Close
                    // normally only dismisses the dialog.
                    Log.i("INFO","Error Parsing JSON (Notify Nayax)... Message [" + ex.getMessage() + "]");
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    activateMachineButton.setText(activateMachineButtonText);
                    activateMachineButton.setEnabled(true);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // there is no network response when the server could not be reached
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                // An error with no network response, such as a timeout or no connection, logs an
                // empty status and empty data; the body bytes are decoded with the platform
                // default charset.
                String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
                Log.i("INFO","Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                // Unlike the server-flagged error, a transport failure re-enables Activate and
                // leaves exitScreen unchanged, so the activation can be retried from this screen.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
                activateMachineButton.setText(activateMachineButtonText);
                activateMachineButton.setEnabled(true);
            }
        };
        // declare the JSON request...
        JsonObjectRequest request = new JsonObjectRequest(URL, new JSONObject(postParams), responseListener, errorListener) {
            // Because a JSONObject body is given, Volley sends a POST carrying the parameters as
            // JSON; getHeaders adds the access token header to the request.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        // With caching off, replies are neither served from nor stored in Volley's cache.
        request.setShouldCache(false);
        // disable automatic retries so request is not sent multiple times
        int socketTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
        // Volley's default socket timeout is passed to the connection, and a retry count of -1 is below
        // Volley's retry check, so a failed attempt is reported straight to the error listener and
        // never resent.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, -1, 1.0f);
        request.setRetryPolicy(retryPolicy);
        // invoke the web service using the HTTP queue
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO","Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParams.toString() + "]");
    }

    /**
     * Queues one status poll for the stored transaction id and is called on each timer tick.
     * Replies go to processTransactionStatusUpdate, and an error reply from the server ends
     * polling.
     */
    private void getTransactionStatus() {
        Log.i("INFO","Get Transaction Status");
        // create the post parameters...
        final String URL = "https://www.washlink-api.example/ws/nayax/gettransactionstatus.php";
        final Map<String, String> postParams = new HashMap<String, String>();
        // nayaxTransactionId is set before the timer starts, so every poll carries the id from the
        // notify reply.
        postParams.put("id", nayaxTransactionId);
        // make a web service invocation to the server
         Response.Listener responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO","Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // there is no network response when the server could not be reached
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "";
                String rawData = error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "";
                Log.i("INFO","Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + statusCode + "], Raw Data [" + rawData + "]");
                // The server answered with an error, so this transaction will not go on: polling stops
                // and Close is offered. A poll that reached no server is retried at the next tick.
                if (error.networkResponse != null) {
                    stopStatusCheckTimer();
                    // These writes reach the dialog fields assigned when notify began; exitScreen
                    // stays unchanged, so Close only dismisses the dialog.
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };
        // declare the JSON request...
        JsonObjectRequest request = new JsonObjectRequest(URL, new JSONObject(postParams), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return params;
            }
        };
        request.setShouldCache(false);
        // disable automatic retries so request is not sent multiple times
        int socketTimeout = 0;
        // As with the notify request, a retry count of -1 means Volley never resends a failed
        // poll, and the next timer tick sends a fresh one instead; unlike notify, the timeout
        // passed here is 0 rather than Volley's default.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, -1, 1.0f);
        request.setRetryPolicy(retryPolicy);
        // invoke the web service using the HTTP queue
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + URL + "], Post Parameters [" + postParams.toString() + "]");
    }
}
