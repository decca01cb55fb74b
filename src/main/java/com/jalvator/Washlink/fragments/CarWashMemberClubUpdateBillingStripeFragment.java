/*
 * Lets a member switch to another membership plan and pay for it through Stripe. onViewCreated
 * fills the screen from the argument map. onStart asks the host activity for the Stripe customer,
 * which processUpdate later reads from AppManager. Pressing Update runs processUpdate, which
 * either turns the typed card into a token or falls back to a source already on the customer.
 * updateSubscription then posts that source to the backend with the plan, location and vehicle ids
 * and a fresh transaction id. A response with error false ends in processSuccessfulUpdate, which
 * refreshes app content and leads back to the summary; every failure path goes through
 * displayError, which re-enables the button.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMemberClubUpdateBillingStripeFragment extends Fragment {

    /**
     * Host context, set by both onAttach overloads and cleared in onDetach. displayError and
     * processSuccessfulUpdate return early while it is null, so a Stripe or network reply that
     * arrives after detach shows no dialog.
     */
    Context context;

    CardInputWidget stripeCardInputWidget;
    Button updateButton;

    /**
     * Sent as transactionid with the update request. processUpdate replaces it with a new
     * lowercase random UUID on each press, so every attempt carries its own value.
     */
    String sTransactionId = "";



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }



    /**
     * On newer platforms the framework's onAttach(Context) calls this overload as well, so both
     * run and store the same host; older platforms call only this one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }



    private void onAttachToContext(Context context) {
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreate...");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_car_wash_member_club_update_billing_stripe, container, false);

        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onViewCreated...");

        Bundle argBundle = this.getArguments();

        // The arguments must hold a serializable HashMap under BUNDLE_PARAMETERS_MAP, or this
        // throws a NullPointerException. updateSubscription reads the same map again for the ids
        // it sends.
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME");
        String sUpdatedPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_UPDATED_PLAN_NAME");
        String sUpdatedPlanMonthlyPrice = (String) parametersMap.get("com.jalvator.Washlink.KEY_UPDATED_PLAN_MONTHLY_PRICE");

        // For example "Basic Wash -> Ultimate Wash" and "$29.99 per month".
        TextView plansTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_update_billing_plans);
        plansTextView.setText(sPlanName + " -> " + sUpdatedPlanName);

        TextView amountTextView = (TextView) view.findViewById(R.id.text_car_wash_member_club_update_billing_amount);
        // The price string is placed right after the currency symbol with no formatting of its
        // own, so the map must already carry it in the form it should be shown.
        amountTextView.setText(String.format("%s%s per month", AppManager.getInstance().getCurrencySymbol(), sUpdatedPlanMonthlyPrice));

        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);

        updateButton = (Button) view.findViewById(R.id.button_car_wash_member_club_update_billing_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed UPDATE");

                processUpdate();
            }
        });

    }



    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStart...");
        // Runs on every start, so returning to this screen asks for the customer again, and the
        // host must be a BaseActivity or the cast below fails. If AppManager's stripeCustomer is
        // still null when Update is pressed, only a typed card can be used.
        super.onStart();

        // Go fetch the Stripe Customer object from Stripe; its default source is used when no
        // card is typed in.
        ((BaseActivity) getActivity()).stripeGetCustomer();

    }


    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onStop...");
        super.onStop();
    }



    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubUpdateBillingStripeFragment onDetach...");
        super.onDetach();

        context = null;

    }



    private void processUpdate() {
        Log.i("INFO", "Process Update");

        // The button is relabelled and disabled before any work, so a second tap cannot start a
        // second token or request. Each failure path re-enables it through displayError; on
        // success it stays disabled until the screen changes.
        updateButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
        updateButton.setEnabled(false);

        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");


        // CardInputWidget returns null from getCard when the typed details do not form a valid
        // card, including when nothing was typed, so this branch falls back to a saved source.
        if (stripeCardInputWidget.getCard() == null) {

            String sDefaultSource = "";

            if (AppManager.getInstance().stripeCustomer != null) {

                // optString gives an empty string when the customer has no default_source key.
                sDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // When the customer has no default source, the last source in the list is used.
                if (sDefaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {

                    JSONArray jsonArray = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");

                    // Each pass overwrites the id, so the loop ends with the last entry: sources
                    // [a, b] give b, and an empty data array leaves the string empty.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        sDefaultSource = jsonArray.optJSONObject(i).optString("id");
                    }
                }
            }

            // With neither a typed card nor a saved source, no request is sent and the user is
            // asked for card details.
            if (sDefaultSource.isEmpty()) {
                displayError("Oops!", "Please enter your card details.");
            } else {
                updateSubscription(sDefaultSource);
            }

        } else {

            try {

                // createToken works asynchronously and reports through the callback. Only the
                // token id is passed on to updateSubscription as the source.
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                stripe.createToken(
                        stripeCardInputWidget.getCard(),
                        new TokenCallback() {
                            public void onSuccess(Token token) {

                                String sStripeTokenId = token.getId();

                                Log.i("INFO", "Got Stripe Token (UPDATE Button)... Token ID [" + sStripeTokenId + "]");

                                updateSubscription(sStripeTokenId);
                            }

                            public void onError(Exception error) {

                                // Token failures reach this callback, not the catch below, and
                                // show the exception's own message.
                                displayError("Oops!", "The following error occurred when processing your card: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");

                            }
                        }
                );

            } catch (Exception e) {

                // Catches exceptions thrown while the Stripe client is built or the token request
                // is started.
                displayError("Oops!", "An unexpected error occurred when processing your request. Please try again or contact support if the error continues.");

            }

        }

    }



    /**
     * Shows the error and puts the Update button back so the user can try again.
     */
    private void displayError(String sErrorTitle, String sErrorMessage) {
        Log.i("INFO", "Display Error... Title [" + sErrorTitle + "], Message [" + sErrorMessage + "]");

        // The button is restored before the context check, so it is usable again even when no
        // dialog can be shown.
        updateButton.setText("Update");
        updateButton.setEnabled(true);

        if (context == null || getActivity() == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sErrorTitle);
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }



    private void processSuccessfulUpdate(String sUpdatedPlanName) {
        Log.i("INFO", "Process Successful Update... Updated Plan Name [" + sUpdatedPlanName + "]");

        // Without a context or a host activity, neither the refresh nor the dialog runs.
        if (context == null || getActivity() == null) {
            return;
        }

        // Refresh the app content so the summary shows the new plan
        ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_CAR_WASH_MEMBERSHIP_PURCHASED");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Success!");
        alertDialog.setMessage("Your plan was changed to " + sUpdatedPlanName + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The host is checked again when OK is tapped, since that can happen later than
                // the response. The host must be a TabsActivity.
                if (getActivity() != null) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                }
            }
        });
        alertDialog.show();

    }



    /**
     * sSource is either a fresh card token or an existing Stripe source id, sent as "source".
     */
    private void updateSubscription(String sSource) {
        Log.i("INFO", "Update Subscription... Source [" + sSource + "]");


        //--------- Construct URL ---------//
        String sUrl = "https://api.service-host.example/ws/mobile/stripeupdatesubscription.php";


        //--------- Construct Post Parameters ---------//
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty string is sent when no email address is stored.
        String sEmailAddress = pref.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        Bundle argBundle = this.getArguments();
        // The ids come from the same argument map that onViewCreated read. sUpdatedPlanName is
        // final so the response listener can hand it to the success dialog.
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) argBundle.getSerializable("BUNDLE_PARAMETERS_MAP");
        String sLocationId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_LOCATION_ID");
        String sPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        String sUpdatedPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_UPDATED_PLAN_ID");
        String sVehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        final String sUpdatedPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_UPDATED_PLAN_NAME");


        Map jsonMap = new HashMap<>();
        jsonMap.put("appid", AppManager.getInstance().getAppId());
        jsonMap.put("email", sEmailAddress);
        jsonMap.put("locationid", sLocationId);
        jsonMap.put("source", sSource);
        jsonMap.put("planid", sPlanId);
        jsonMap.put("newplanid", sUpdatedPlanId);
        // A missing vehicle id is sent as an empty string, so the key is present in the body.
        jsonMap.put("vehicleid", (sVehicleId != null ? sVehicleId : ""));
        jsonMap.put("transactionid", sTransactionId);


        //--------- Construct URL Request ---------//
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Subscription) = [" + response.toString() + "]");

                try {
                    //--------- Check the Error Value ---------//
                    boolean bError = response.getBoolean("error");

                    if (bError) {
                        // optString yields an empty message when errorMessage is absent.
                        displayError("Oops!", response.optString("errorMessage"));
                    } else {
                        processSuccessfulUpdate(sUpdatedPlanName);
                    }

                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Subscription)... Message [" + e.getMessage() + "]");

                    displayError("Oops!", "An unexpected error occurred when updating your plan. Please try again or contact support if the error continues.");
                }
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Subscription)... Error Message [" + error.getMessage() + "]");

                displayError("Oops!", "An unexpected error occurred when updating your plan. Please try again or contact support if the error continues.");
            }

        };

        // Passing a non-null JSON body makes this Volley constructor send a POST. getHeaders adds
        // the stored access token to the request.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(jsonMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off, so each update goes to the server.
        jsonRequest.setShouldCache(false);
        // No retries, so a slow update is never resent and the plan is not changed twice.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs on the shared queue held by AppManager. Exactly one of the two
        // listeners above handles its outcome.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + jsonMap.toString() + "]");

    }

}
