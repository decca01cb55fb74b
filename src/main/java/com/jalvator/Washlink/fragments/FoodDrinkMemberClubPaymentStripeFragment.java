/*
 * Takes payment for a member club plan through Stripe. The plan name and monthly price come from
 * the arguments map, and the pay button starts processPayment. processPayment turns the entered
 * card into a token, or falls back to the customer's saved default source. subscribeCustomer then
 * posts the app id, email, stored location, plan and a fresh transaction id to the backend
 * subscribe service. The reply leads either to processSuccessfulPayment, which confirms and moves
 * to the club screen, or to displayError, which re-enables the button. onStart asks the host
 * activity to fetch the customer; the fallback reads AppManager's stripeCustomer, which may be
 * null.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodDrinkMemberClubPaymentStripeFragment extends Fragment {

    /**
     * Set when attached and nulled in onDetach. processSuccessfulPayment and displayError check
     * it, so a reply arriving after detach shows no dialog.
     */
    Context context;

    CardInputWidget stripeCardInputWidget;
    Button payButton;

    /**
     * Id of the latest payment attempt. A new one is made on each pay press and sent with the
     * subscribe request.
     */
    String sTransactionId = "";



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i("INFO", "Inside FoodDrinkMemberClubPaymentStripeFragment onAttach(Context)...");

        onAttachToContext(context);
    }



    /**
     * On newer platform versions the Context overload's super call also reaches this method, so
     * both overloads store the same object.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside FoodDrinkMemberClubPaymentStripeFragment onAttach(Activity)...");

        onAttachToContext(activity);
    }



    private void onAttachToContext(Context context) {
        this.context = context;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside FoodDrinkMemberClubPaymentStripeFragment onCreate...");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubPaymentStripeFragment onCreateView...");

        return inflater.inflate(R.layout.fragment_food_drink_member_club_payment_stripe, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside FoodDrinkMemberClubPaymentStripeFragment onViewCreated...");

        // This same map is handed on unchanged both on back and on success, so the plan selection
        // keys travel with the user between the club screens.
        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME");
        String sPlanMonthlyPrice = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_MONTHLY_PRICE");

        ImageView backButton = (ImageView) view.findViewById(R.id.img_food_drink_member_club_payment_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed BACK");

                // Back returns to the plan selection screen with an empty title, no back arrow and
                // this same map.
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                ((TabsActivity) getActivity()).displayFragment("FoodDrinkMemberClubSelectPlan", "", false, parametersMap);
            }
        });

        ((TextView) view.findViewById(R.id.text_food_drink_member_club_plan_name)).setText(sPlanName);
        ((TextView) view.findViewById(R.id.text_food_drink_member_club_plan_monthly_price)).setText(AppManager.getInstance().getCurrencySymbol() + sPlanMonthlyPrice + " / month");

        // The card widget is read only when pay is pressed.
        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);

        payButton = (Button) view.findViewById(R.id.button_food_drink_member_club_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed PAY");

                view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                processPayment();
            }
        });
    }



    /**
     * Runs on every start, including returning to this screen, so the customer fetch is repeated
     * each time.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside FoodDrinkMemberClubPaymentStripeFragment onStart...");
        super.onStart();

        // Go fetch the Stripe Customer object from Stripe
        ((BaseActivity) getActivity()).stripeGetCustomer();
    }



    @Override
    public void onStop() {
        Log.i("INFO", "Inside FoodDrinkMemberClubPaymentStripeFragment onStop...");
        super.onStop();
    }



    @Override
    public void onDetach() {
        Log.i("INFO", "Inside FoodDrinkMemberClubPaymentStripeFragment onDetach...");
        super.onDetach();

        context = null;
    }



    private void processPayment() {
        Log.i("INFO", "Process Payment");

        // The button shows a processing label and stays disabled until displayError resets it, so
        // a second press can't start another attempt meanwhile. On success it stays disabled.
        payButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PROCESSING"));
        payButton.setEnabled(false);

        // A new id is made per attempt. After an error the button re-enables, and the next press
        // gets a different id, so two tries send two distinct transaction ids.
        sTransactionId = UUID.randomUUID().toString().toLowerCase();
        Log.i("INFO", "New Transaction ID [" + sTransactionId + "]");

        // getCard returns null when the widget's input is empty or not a valid card, which sends
        // control to the saved-source branch below.
        Card card = stripeCardInputWidget.getCard();

        if (card != null) {

            // This catch covers only exceptions thrown while starting tokenization. Failures
            // reported later arrive through onError, which wraps the library's message in a longer
            // sentence.
            try {
                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                stripe.createToken(card, new TokenCallback() {
                    public void onSuccess(Token token) {
                        Log.i("INFO", "Got Stripe Token (PAY Button)... Token ID [" + token.getId() + "]");

                        subscribeCustomer(token.getId());
                    }

                    public void onError(Exception error) {
                        displayError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                    }
                });
            } catch (Exception e) {
                displayError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
            }

        } else {

            // With no usable card, the customer's default_source is used instead. A null customer
            // or a missing field gives an empty string, which leads to the card-details prompt.
            String sDefaultSource = (AppManager.getInstance().stripeCustomer != null) ? AppManager.getInstance().stripeCustomer.optString("default_source") : "";

            if (!sDefaultSource.isEmpty()) {
                subscribeCustomer(sDefaultSource);
            } else {
                displayError("Please enter your card details to continue.");
            }

        }
    }



    private void subscribeCustomer(final String sTokenId) {
        Log.i("INFO", "Subscribe Customer... Token ID [" + sTokenId + "]");

        // Backend subscribe endpoint; the POST body is built from jsonMap below.
        String sUrl = "https://api.service-host.example/ws/mobile/stripesubscribecustomer.php";

        // Email and location come from shared preferences with empty defaults, so an unset value
        // is sent as an empty string.
        SharedPreferences pref = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sEmailAddress = pref.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String sLocationId = pref.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // Read again from the arguments, so the plan id is the one the previous screen put in the
        // map.
        HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");

        Map jsonMap = new HashMap<>();
        jsonMap.put("appid", AppManager.getInstance().getAppId());
        jsonMap.put("email", sEmailAddress);
        // Holds either a fresh card token id or the saved default source id, whichever
        // processPayment passed in.
        jsonMap.put("source", sTokenId);
        jsonMap.put("planid", sPlanId);
        jsonMap.put("locationid", sLocationId);
        jsonMap.put("transactionid", sTransactionId);
        // The billing zip code is sent empty.
        jsonMap.put("billingzipcode", "");

        // The reply's boolean error field decides the outcome: true shows errorMessage, and false
        // counts as success. A missing or non-boolean field throws JSONException and shows the
        // generic message instead.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Subscribe Customer) = [" + response.toString() + "]");

                try {
                    if (response.getBoolean("error")) {
                        displayError(response.getString("errorMessage"));
                    } else {
                        processSuccessfulPayment();
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Subscribe Customer)... Message [" + e.getMessage() + "]");

                    displayError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                }
            }
        };

        // Transport failures and non-2xx HTTP replies end up here and show the generic message.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Subscribe Customer)... Error Message [" + error.getMessage() + "]");

                displayError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
            }
        };

        // Because the body is non-null, this Volley constructor sends a POST; getHeaders adds the
        // access-token header to it.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(sUrl, new JSONObject(jsonMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };

        // Caching is off, so every attempt reaches the server.
        jsonRequest.setShouldCache(false);
        // No retries, so a slow subscribe request is never sent twice
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on AppManager's shared queue; the method returns at once, and the result arrives
        // later through the listeners above.
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + sUrl + "], Post Parameters [" + jsonMap.toString() + "]");
    }



    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment");

        // The reply can arrive after the screen is detached. Then there is no context for a
        // dialog, and the club screen is not shown either.
        if (context == null) {
            Log.i("INFO", "Fragment detached, success dialog not shown");
            return;
        }

        final HashMap<String,Object> parametersMap = (HashMap<String,Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String sPlanName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_NAME");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // For example, a plan named Gold gives "Thank you! Your Gold plan is active."
        alertDialog.setMessage("Thank you! Your " + sPlanName + " plan is active.");
        // OK moves to the club screen with the same map; on this path the pay button is never
        // re-enabled.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((TabsActivity) getActivity()).displayFragment("FoodDrinkMemberClub", "", false, parametersMap);
            }
        });
        alertDialog.show();
    }



    private void displayError(String sErrorMessage) {
        Log.i("INFO", "Display Error... Message [" + sErrorMessage + "]");

        // The button is reset before the context check, so it becomes usable again even when no
        // dialog can be shown.
        payButton.setText("Pay");
        payButton.setEnabled(true);

        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(sErrorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

}
