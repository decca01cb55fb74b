/*
 * Shows one selected pet-wash program and, when the member presses ACTIVATE, asks a web service to
 * start the linked Nayax machine, then follows that transaction to its end in a modal status
 * dialog. The click handler disables the button and calls notifyNayax, which opens the dialog and
 * posts the notify request. A successful reply stores the transaction id and starts a Timer whose
 * ticks call getTransactionStatus. Each poll reply goes through processTransactionStatusUpdate on
 * the UI thread, which updates the dialog and stops the timer on a final step. The dialog views,
 * timer, transaction id and exitScreen flag are fields shared by these callbacks, and onDetach
 * cancels the timer.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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
 * The arguments must hold a Serializable HashMap under BUNDLE_PARAMETERS_MAP with the program
 * name, price, program id, plan id, pet id and Nayax machine id; the map is read once when the
 * view is built and again when ACTIVATE is pressed.
 */
public class PetWashMemberClubNayaxFragment extends Fragment {

    /**
     * Host set by onAttach and cleared in onDetach; Picasso and the dialog builder use it, so both
     * must run while the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;

    Button activateMachineButton;
    Button closeDialogButton;
    /**
     * These three views, together with progressBar and closeDialogButton, are assigned only when
     * displayTransactionStatusDialog builds the dialog, and every network callback writes to them,
     * so the dialog must exist before any request is queued.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    /**
     * Null whenever no polling is running; setupStatusCheckTimer only creates a timer while this
     * is null, and stopStatusCheckTimer resets it to null, so these methods never leave two timers
     * polling.
     */
    Timer timer;
    /**
     * Empty until the notify reply supplies transactionId; each poll sends this value as its id
     * parameter.
     */
    String nayaxTransactionId = "";
    /**
     * Set to true on a final transaction step or a notify error reply; CLOSE then moves to the
     * summary screen instead of only dismissing the dialog.
     */
    boolean exitScreen = false;

    public PetWashMemberClubNayaxFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * onAttach(Context) exists only from API 23, and this Activity overload covers older releases;
     * when both run they store the same host, so the second call just assigns it again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onCreateView...");
        View fragmentView = inflater.inflate(R.layout.fragment_pet_wash_member_club_nayax, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(final View fragmentView, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onViewCreated...");

        Bundle bundle = this.getArguments();
        // The cast assumes the map was stored as a HashMap of strings; the price read below is
        // only written to the log.
        HashMap<String, String> parametersMap = (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String programName = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
        String programPrice = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_PRICE");
        String nayaxMachineId = parametersMap.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");
        Log.i("INFO", "Program Name [" + programName + "], Price [" + programPrice + "], Nayax ID [" + nayaxMachineId + "]");

        // The logo URL comes from the carwashmembership section of the shared app content; a blank
        // URL skips Picasso and leaves the image view as inflated.
        String carWashLogoUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
        ImageView appLogoImageView = (ImageView) fragmentView.findViewById(R.id.img_pet_wash_member_club_app_logo);
        if (!carWashLogoUrl.trim().isEmpty()) {
            Picasso.with(context).load(carWashLogoUrl).into(appLogoImageView);
        }

        TextView programNameTextView = (TextView) fragmentView.findViewById(R.id.text_pet_wash_member_club_program_name);
        TextView descriptionTextView = (TextView) fragmentView.findViewById(R.id.text_pet_wash_services_item_description);
        programNameTextView.setText(programName);
        // The description view also shows the program name, so both text views carry the same
        // text.
        descriptionTextView.setText(programName);

        activateMachineButton = (Button) fragmentView.findViewById(R.id.button_activate_nayax_machine);
        activateMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed ACTIVATE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The button is disabled before the request is sent so a second press cannot start
                // another notify call; nothing in this class enables it again.
                activateMachineButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
                activateMachineButton.setEnabled(false);
                notifyNayax();
            }
        });
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubNayaxFragment onDetach...");
        super.onDetach();
        // Once the timer is cancelled no new poll is queued, and any reply still in flight is
        // dropped by the getActivity check in processTransactionStatusUpdate.
        context = null;
        stopStatusCheckTimer();
    }

    private void displayTransactionStatusDialog() {
        Log.i("INFO", "Display Transaction Status Dialog");
        // Plays the click through the fragment's root view, which must exist, so this runs only
        // after onViewCreated.
        this.getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog transactionStatusDialog = builder.create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(alertLayout);
        // With cancelling and outside taps off, back presses and taps cannot dismiss the dialog;
        // only CLOSE can, and it stays hidden until a final step or an error.
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);

        // Initialize the dialog controls
        transactionStatus = (TextView) alertLayout.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar) alertLayout.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) alertLayout.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CLOSE");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();
                // Without exitScreen the dialog just closes and the member stays on this screen
                // with the ACTIVATE button still disabled.
                if (exitScreen == true) {
                    ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                }
            }
        });

        transactionStatusDialog.show();
    }

    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");

        // Start timer if not currently active
        if (timer == null) {
            // Start the timer
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; it only builds and queues the request, and the
                    // reply is moved to the UI thread by processTransactionStatusUpdate.
                    getTransactionStatus();
                }
            };
            // This polls every 1500 ms, first run 1500 ms after scheduling, until a terminal step,
            // an error answer or onDetach cancels the timer. The task runs on the Timer's own background thread,
            // not the UI thread.
            timer.schedule(task, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");

        // Cancel active timer
        if (timer != null) {
            // Timer.cancel drops every task still scheduled, though a run already in progress
            // finishes; nulling the field lets a later setup create a new timer.
            timer.cancel();
            timer = null;
        }
    }

    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");

        // After detach getActivity returns null, so a late reply is ignored instead of touching
        // views of a fragment that is gone.
        if (getActivity() != null) {
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // posts it there, because the dialog views may only be changed from that thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("INFO", "UI Thread Run Method");

                    // optString returns an empty string for a missing key, so a reply without
                    // currentStep, or with any step not listed below, matches no branch: the
                    // dialog stays as it is and polling goes on.
                    String currentStep = jsonResponse.optString("currentStep");
                    String responseMessage = jsonResponse.optString("responseMessage");

                    // NOTIFY_SENT and AUTHORIZATION_RECEIVED are progress steps: they only replace
                    // the text, using a built-in message when responseMessage is empty, and leave
                    // the timer running.
                    if (currentStep.equals("NOTIFY_SENT") == true) {
                        if (responseMessage.isEmpty() == true) {
                            responseMessage = "Contacting Machine...";
                        }

                        // Update dialog status
                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("AUTHORIZATION_RECEIVED") == true) {
                        if (responseMessage.isEmpty() == true) {
                            responseMessage = "Please refer to the machine and select your item(s)...";
                        }

                        // Update dialog status
                        transactionStatus.setText(responseMessage);
                    } else if (currentStep.equals("SETTLEMENT_RECEIVED") == true) {
                        // Update dialog status
                        exitScreen = true;
                        // Example: if the third tick, 4.5 s after scheduling, returns
                        // SETTLEMENT_RECEIVED, the spinner hides, CLOSE appears, an account
                        // balance refresh is requested, and cancelling the timer prevents the tick
                        // that would come at 6.0 s.
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Update account balance
                        ((TabsActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Turn off status check timer
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("CANCEL_RECEIVED") == true) {
                        // Update dialog status
                        exitScreen = true;
                        // Cancel and refund end polling just like settlement, but request no
                        // balance refresh.
                        transactionStatus.setText("Transaction cancelled...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Turn off status check timer
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("REFUND_RECEIVED") == true) {
                        // Update dialog status
                        exitScreen = true;
                        transactionStatus.setText("Transaction refunded...");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Turn off status check timer
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_RECEIVED") == true) {
                        // Update dialog status
                        exitScreen = true;
                        // A sale is handled the same way as a settlement, including the balance
                        // refresh.
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Update account balance
                        ((TabsActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

                        // Turn off status check timer
                        stopStatusCheckTimer();
                    } else if (currentStep.equals("SALE_END_NOTIFICATION_RECEIVED") == true) {
                        // Update dialog status
                        exitScreen = true;
                        // The sale-end notification shows the same thanks text and ends polling,
                        // but requests no balance refresh.
                        transactionStatus.setText("Thank you for stopping by today. We look forward to seeing you soon!");
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);

                        // Turn off status check timer
                        stopStatusCheckTimer();
                    }
                }
            });
        }
    }

    private void notifyNayax() {
        Log.i("INFO", "Notify Nayax");

        // The dialog is built first because the listeners below write to its views as soon as a
        // reply arrives.
        this.displayTransactionStatusDialog();

        // Get parameters in order to invoke Web Service
        Bundle bundle = this.getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>)bundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String nayaxMachineId = parametersMap.get("com.jalvator.Washlink.KEY_NAYAX_MACHINE_ID");

        String programId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String planId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        String petId = parametersMap.get("com.jalvator.Washlink.KEY_PET_ID");

        // SimpleDateFormat uses the device's default time zone, and this pattern sends only the
        // calendar day in year-month-day form, with no time of day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = format.format(new Date());

        SharedPreferences localPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing location id or email falls back to an empty string, which is sent to the
        // service unchanged.
        String locationId = localPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = localPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Invoke Web Service for Post to notify Nayax
        String url = "https://api.washservice.example/ws/nayax/notifymemberpet.php";
        Map<String, String> serviceParameters;
        serviceParameters = new HashMap<>();
        // The app id, location, user email, machine, program, plan, pet and date form the JSON
        // body of the notify request.
        serviceParameters.put("appid", AppManager.getInstance().getAppId());
        serviceParameters.put("locationid", locationId);
        serviceParameters.put("email", userEmailAddress);
        serviceParameters.put("nayaxid", nayaxMachineId);
        serviceParameters.put("programid", programId);
        serviceParameters.put("localtime", localTime);
        serviceParameters.put("planid", planId);
        serviceParameters.put("petid", petId);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Notify Nayax Pet) = [" + response.toString() + "]");
                try {
                    // getBoolean throws when error is missing or not a boolean, so such a reply
                    // takes the catch branch below.
                    boolean error = response.getBoolean("error");
                    if (error == true) {
                        String errorMessage = response.getString("errorMessage");

                        // Update dialog status
                        transactionStatus.setText(errorMessage) ;
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        // A server-reported error counts as a final state, so CLOSE returns to the
                        // summary screen.
                        exitScreen = true;
                    }
                    else {
                        // Store the Transaction ID and then set the status timer
                        // The transaction id must be stored before the timer starts, because
                        // getTransactionStatus reads this field on every tick.
                        nayaxTransactionId = response.getString("transactionId");
                        // Polling starts only while the fragment is still attached; a reply that
                        // comes back after detach stores the id but starts no timer.
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }
                } catch(JSONException e) {
                    // A malformed reply leaves exitScreen false, so CLOSE only dismisses the
                    // dialog.
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax Pet)... Message [" + e.getMessage() + "]");

                    // Update dialog status
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Notify Nayax Pet)... Error Message [" + error.getMessage() + "]");

                // Update dialog status
                transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                // A failed notify request also leaves exitScreen false and starts no polling.
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
            }
        };

        // With a non-null body, this Volley constructor sends a POST whose JSON body is built from
        // serviceParameters, and the reply is parsed as a JSONObject.
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(serviceParameters), listener, errorListener);
        request.setShouldCache(false);
        // Volley's DefaultRetryPolicy(timeout, maxRetries, backoff) with 0 retries sends the
        // notify request only once, so a slow reply is never resent and the machine is never
        // activated twice. The library's default timeout ends a stalled request so the error
        // listener can show CLOSE.
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,-1,1));
        // Requests go through the shared queue held by AppManager; the listeners above are called
        // when that queue delivers the result.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + serviceParameters.toString() + "]");
    }

    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");

        // Invoke Web Service for get Transaction ID current status
        String url = "https://api.washservice.example/ws/nayax/gettransactionstatus.php";
        Map<String, String> serviceParameters;
        serviceParameters = new HashMap<>();
        // The only parameter is the transaction id stored from the notify reply.
        serviceParameters.put("id", nayaxTransactionId);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + response.toString() + "]");

                // Process current update to status
                processTransactionStatusUpdate(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response is available when the request fails before reaching the server
                if (error.networkResponse != null) {
                    // The raw body is decoded with the platform's default charset just for the
                    // log.
                    Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]");
                    // The server answered with an error, so this transaction will not go on:
                    // polling stops and Close is offered. A poll that reached no server is
                    // retried at the next tick.
                    stopStatusCheckTimer();
                    transactionStatus.setText("An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                } else {
                    // Without a server answer the timer keeps running, so the dialog stays
                    // unchanged and the next tick tries again.
                    Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "]");
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(serviceParameters), listener, errorListener);
        request.setShouldCache(false);
        // The poll uses zero retries as well; a poll that reaches no server is simply dropped,
        // and the next timer tick 1.5 seconds later acts as the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(0,-1,1));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + serviceParameters.toString() + "]");
    }
}
