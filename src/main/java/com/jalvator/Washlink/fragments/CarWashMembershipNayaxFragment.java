/*
 * Shows the membership program chosen on the previous screen over a background image that is
 * blurred unless turned off, and lets the user start a machine for it through a web service.
 * Tapping the activate button calls notifyNayax, which first opens a status dialog and then posts
 * the request; on success the returned transaction id is polled every 1.5 s by a Timer that calls
 * getTransactionStatus, whose replies go through processTransactionStatusUpdate. The dialog's
 * text, spinner and Close button are held in fields that every response handler writes to, so
 * displayTransactionStatusDialog must run before any request goes out. Polling stops on a final
 * step, a server error or detach, and Close then leaves for the check-in screen if exitScreen is
 * set.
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CarWashMembershipNayaxFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; used to build the status dialog and
     * load the logo.
     */
    Context context;
    /**
     * Root container whose background is replaced by the loaded, and usually blurred, background
     * image.
     */
    FrameLayout frameLayout;
    /**
     * Disabled and relabelled on tap, so a second tap cannot send a second notify while the first
     * is in progress.
     */
    Button activateMachineButton;
    /**
     * Hidden while a transaction is in progress and shown once it ends or fails; it is the only
     * way to leave the non-cancelable dialog.
     */
    Button closeDialogButton;
    /**
     * Null whenever no polling runs. setupStatusCheckTimer creates one only when it is null and
     * stopStatusCheckTimer cancels it and nulls it, so at most one poller is active at a time.
     */
    Timer timer;
    ProgressBar progressBar;
    /**
     * Points at the text view of the most recently created status dialog; both request flows write
     * progress and error text here.
     */
    TextView transactionStatus;
    /**
     * Empty until notify succeeds; each poll then sends it as "id".
     */
    String nayaxTransactionId = "";
    /**
     * Set to true by a final transaction step or a server-reported notify error. When true, Close
     * also switches to the check-in screen instead of only dismissing the dialog.
     */
    boolean exitScreen = false;

    public CarWashMembershipNayaxFragment() {

        // Required empty public constructor

    }

    /**
     * Depending on the platform version this overload, the Activity one, or both may run. Each
     * passes its argument to onAttachToContext, so context is set whichever path the framework
     * takes.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onAttach(Context)...");

        onAttachToContext(context);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onAttach(Activity)...");

        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_membership_nayax, container, false);

    }

    /**
     * Reads the program data passed in the fragment arguments, loads the background and logo,
     * fills the labels and wires the activate button. The arguments must hold a serializable
     * HashMap under "BUNDLE_PARAMETERS_MAP". The price is only logged here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onViewCreated...");

        try {

            HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            String nayaxMachineId = (String)parametersMap.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
            String programName = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
            String programPrice = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");
            Log.i("INFO", "Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + nayaxMachineId + "]");

            // getJSONObject throws if "styles" is missing, which jumps to the catch at the end;
            // the logo, labels and button listener are then never set up.
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // An off-screen ImageView is used only as a load target; once loading succeeds its
            // drawable is copied onto frameLayout as the background.
            ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_car_wash_membership_nayax_container);

            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {

                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // Blurring applies when the flag is empty or exactly "Y"; any other value uses
                    // the image as loaded.
                    String blurFlag = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (blurFlag.isEmpty() || (!blurFlag.isEmpty() && blurFlag.equals("Y"))) {

                        try {

                            Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                            // Blurring runs on a quarter-size copy and the result is scaled back
                            // up four times. For example, 1000x800 becomes 250x200, is blurred,
                            // and returns as 1000x800; a width of 1001 truncates to 250 and comes
                            // back as 1000.
                            int bitmapWidth = (int)(bitmap.getWidth() * 0.25);
                            int bitmapHeight = (int)(bitmap.getHeight() * 0.25);

                            Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
                            Bitmap blurBitmap = AppManager.getInstance().blurImage(smallBitmap);
                            blurBitmap = Bitmap.createScaledBitmap(blurBitmap, (int)(blurBitmap.getWidth() * 4.0), (int)(blurBitmap.getHeight() * 4.0), false);

                            backgroundImage.setImageBitmap(blurBitmap);
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                        catch (OutOfMemoryError error) {

                            // If memory runs out while scaling or blurring, the background falls
                            // back to the unblurred image.
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }

                    }

                    else
                        frameLayout.setBackground(backgroundImage.getDrawable());

                }

                @Override
                public void onError() {

                    // No background is set on failure, so the layout keeps its own default.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");

                }

            });

            String logoUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_car_wash_membership_app_logo);
            // The logo is loaded only when its URL is not blank, so a missing key leaves the
            // layout's default image.
            if (!logoUrl.trim().isEmpty()) {
                Picasso.with(context).load(logoUrl).into(appLogoImageView);
            }

            TextView programNameTextView = (TextView)view.findViewById(R.id.text_car_wash_membership_program_name);
            TextView descriptionTextView = (TextView)view.findViewById(R.id.text_car_wash_services_item_description);
            // The program name is written to both the title and the description views.
            programNameTextView.setText(programName); descriptionTextView.setText(programName);

            activateMachineButton = (Button)view.findViewById(R.id.button_activate_nayax_machine);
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

        catch (JSONException error) {

            Log.e("ERROR", "Exception Occurred... Message [" + error.getMessage() + "]");

        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onStart...");
        super.onStart();

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onStop...");
        super.onStop();

    }

    /**
     * Stops polling on detach so the timer no longer sends status requests once the fragment has
     * left its activity.
     */
    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMembershipNayaxFragment onDetach...");

        super.onDetach();
        context = null;

        stopStatusCheckTimer();

    }

    /**
     * Builds and shows the status dialog, rebinding the transactionStatus, progressBar and
     * closeDialogButton fields to its views. It starts with the spinner visible and Close hidden,
     * and the back button or a touch outside cannot cancel it, so the flow ends only through
     * Close.
     */
    private void displayTransactionStatusDialog() {

        Log.i("INFO", "Display Transaction Status Dialog");
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        View transactionStatusDialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);

        transactionStatusDialog.setView(transactionStatusDialogLayout);
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        transactionStatus = (TextView)transactionStatusDialogLayout.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar)transactionStatusDialogLayout.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);

        closeDialogButton = (Button)transactionStatusDialogLayout.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);

        closeDialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);

                transactionStatusDialog.dismiss();

                // Only a finished or server-rejected transaction leaves the screen; after a
                // network or parsing failure Close just dismisses the dialog.
                if (exitScreen)
                    ((TabsActivity)getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);

            }

        });

        transactionStatusDialog.show();

    }

    /**
     * Starts polling the transaction status. The null check keeps repeated calls from stacking
     * extra timers.
     */
    private void setupStatusCheckTimer() {

        Log.i("INFO", "Setup Status Check Timer");

        if (timer == null) {

            timer = new Timer();

            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    getTransactionStatus();

                }

            };

            // First poll 1500 ms after the call, then one every 1500 ms. The task runs on the
            // Timer's own background thread, not on the UI thread.
            timer.schedule(task, 1500, 1500);

        }

    }

    /**
     * Cancels any pending polls and clears the field, so a later setupStatusCheckTimer call can
     * start a fresh timer.
     */
    private void stopStatusCheckTimer() {

        Log.i("INFO", "Stop Status Check Timer");

        if (timer != null) {

            timer.cancel();
            timer = null;

        }

    }

    /**
     * Turns one status reply into dialog updates on the UI thread, and does nothing if the
     * fragment has no activity. The reply's "currentStep" decides the outcome: two steps are
     * intermediate and keep polling, while each of the others ends the flow.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {

        Log.i("INFO", "Process Transaction Status Update");

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Log.i("INFO", "UI Thread Run Method");

                    AppManager.getInstance().getCurrencySymbol();

                    // optString gives an empty string when a key is missing, so a reply with no or
                    // an unknown step changes nothing and polling continues.
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");

                    // For intermediate steps the server's responseMessage is shown when present,
                    // and a built-in default otherwise.
                    if (currentStep.equals("NOTIFY_SENT"))
                        transactionStatus.setText(responseMessage.isEmpty() ? "Contacting Machine..." : responseMessage);

                    else if (currentStep.equals("AUTHORIZATION_RECEIVED"))
                        transactionStatus.setText(responseMessage.isEmpty() ? "Please refer to the machine and select your item(s)..." : responseMessage);

                    else if (currentStep.equals("SETTLEMENT_RECEIVED")) {

                        // Every branch from here down is final: it sets exitScreen, hides the
                        // spinner, shows Close and stops the timer. Only the settlement and sale
                        // branches also ask TabsActivity to reload app content with the
                        // balance-refresh source.
                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity)getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                    }

                    else if (currentStep.equals("CANCEL_RECEIVED")) {

                        exitScreen = true;

                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    }

                    else if (currentStep.equals("REFUND_RECEIVED")) {

                        exitScreen = true;

                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        stopStatusCheckTimer();

                    }

                    else if (currentStep.equals("SALE_RECEIVED")) {

                        exitScreen = true;

                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        ((TabsActivity)getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        stopStatusCheckTimer();

                    }

                    else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {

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

    /**
     * Opens the status dialog first, because both listeners below write to its views, then posts
     * the activation request built from the fragment arguments and stored preferences.
     */
    private void notifyNayax() {

        Log.i("INFO", "Notify Nayax");

        displayTransactionStatusDialog();

        HashMap<String, Object> parametersMap = (HashMap<String, Object>)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String nayaxMachineId = (String)parametersMap.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
        String selectedServiceId = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID");
        String selectedProgramId = (String)parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");

        // Only the date is sent, as four-digit year, month and day, with no time of day, even
        // though the key is "localtime".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        String localTime = dateFormat.format(currentDate);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing location or email is sent as an empty string rather than omitted.
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String email = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        Map<String, String> postParametersMap = new HashMap<String, String>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("locationid", locationId);
        postParametersMap.put("email", email);
        postParametersMap.put("nayaxid", nayaxMachineId);
        postParametersMap.put("serviceid", selectedServiceId);
        postParametersMap.put("programid", selectedProgramId);
        postParametersMap.put("localtime", localTime);

        Response.Listener requestListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + response.toString() + "]");

                try {

                    // getBoolean throws if "error" is absent, which leads to the generic message
                    // in the catch below.
                    boolean error = response.getBoolean("error");

                    if (error) {

                        String errorMessage = response.getString("errorMessage");
                        transactionStatus.setText(errorMessage);

                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // A rejection reported by the server counts as final, so Close leaves the
                        // screen.
                        exitScreen = true;

                    }

                    else {

                        // Polling starts only with a transaction id in hand and only while still
                        // attached, so a reply that arrives after detach does not leave a timer
                        // running.
                        nayaxTransactionId = response.getString("transactionId");
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }

                    }

                }

                catch (JSONException error) {

                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + error.getMessage() + "]");

                    // A malformed reply, for example one without "transactionId", leaves
                    // exitScreen unchanged, so Close only dismisses the dialog.
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);

                }

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null when no response was received (e.g. no connection or timeout)
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");

                // exitScreen is not set here, so Close only dismisses the dialog.
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");

                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);

            }

        };

        String appUrl = "https://www.api-host.example/ws/nayax/notify.php";
        // Because a JSON body is supplied, Volley sends this request as a POST with the parameters
        // as a JSON object.
        JsonObjectRequest httpRequest = new JsonObjectRequest(appUrl, new JSONObject(postParametersMap), requestListener, errorListener);
        // Caching is off so every notify and every poll goes to the server.
        httpRequest.setShouldCache(false);
        // No retries, so a failed or slow notify is never sent a second time and the machine is
        // activated at most once per tap. The library's default timeout ends a stalled request so
        // the error listener can show the Close button.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + appUrl + "], Post Parameters [" + postParametersMap.toString() + "]");

    }

    /**
     * Called from the timer thread on each tick. It posts the stored transaction id and passes
     * every successful reply on to processTransactionStatusUpdate.
     */
    private void getTransactionStatus() {

        Log.i("INFO", "Get Transaction Status");

        Map<String, String> postParametersMap = new HashMap<String, String>();
        // Uses the id saved by the notify response; polling only starts after that id is set.
        postParametersMap.put("id", nayaxTransactionId);

        Response.Listener requestListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");
                processTransactionStatusUpdate(response);

            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : "") + "], Raw Data [" + (error.networkResponse != null && error.networkResponse.data != null ? new String(error.networkResponse.data) : "") + "]");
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

        String appUrl = "https://www.api-host.example/ws/nayax/gettransactionstatus.php";
        JsonObjectRequest httpRequest = new JsonObjectRequest(appUrl, new JSONObject(postParametersMap), requestListener, errorListener);
        httpRequest.setShouldCache(false);
        // No retries, as for notify. A lost poll is not retried here because the timer sends another
        // one 1.5 s later anyway.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + appUrl + "], Post Parameters [" + postParametersMap.toString() + "]");

    }

}
