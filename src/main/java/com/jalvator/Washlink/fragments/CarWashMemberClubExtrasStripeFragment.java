/*
 * Charges a member for the paid extras they picked and records the order. onViewCreated sums each
 * extra's price and sales tax into three shared dollar fields and shows the names and total. Pay
 * disables itself and calls executePayment, which either turns the entered card into a token or
 * falls back to the customer's default source. executeCharge then posts the amount in cents, and
 * on success saveOrderDetails posts the order; once the order is saved, displayNextView picks the
 * activation screen. Failures before a successful charge enable Pay again, while failures after it
 * leave Pay disabled and show the order reference instead.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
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
import com.jalvator.Washlink.utilities.CarWashExtraItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card payment for the paid extras a member chose for a member wash, after
 * CarWashServicesPaymentStripeFragment: charges the extras' total to the entered card (or the
 * Stripe customer's default card), saves the order, then opens the activation screen.
 */
public class CarWashMemberClubExtrasStripeFragment extends Fragment {

    /**
     * Set in either onAttach overload and cleared in onDetach; displayError checks it for null, so
     * a network reply that arrives after the fragment has left builds no dialog.
     */
    Context context;
    CardInputWidget stripeCardInputWidget;
    Button payButton;

    /**
     * Filled from the arguments in onViewCreated and read again by saveOrderDetails for the ids
     * and names; it stays empty when no extras string was passed.
     */
    ArrayList<CarWashExtraItem> carWashExtras = new ArrayList<CarWashExtraItem>();
    /**
     * The three dollar totals are shared by the display, the charge and the saved order;
     * onViewCreated resets them before summing, so a recreated view does not add to old totals.
     */
    double extrasPriceDollars = 0;
    double salesTaxDollars = 0;
    double chargeAmountDollars = 0;

    /**
     * The Activity overload below is the one called on platform versions before API 23, so both
     * overloads keep the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubExtrasStripeFragment onAttach(Context)...");
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubExtrasStripeFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubExtrasStripeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_extras_stripe, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubExtrasStripeFragment onViewCreated...");

        // The arguments must hold BUNDLE_PARAMETERS_MAP; saveOrderDetails reads the same map again
        // later for the program and vehicle ids.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String selectedProgramExtras = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_EXTRAS");

        ArrayList<String> carWashExtraNameArrayList = new ArrayList<String>();
        extrasPriceDollars = 0;
        salesTaxDollars = 0;
        // With no extras string, the lists stay empty, the total is 0.00 and the description is
        // blank.
        if (selectedProgramExtras != null) {
            carWashExtras = AppManager.getInstance().deserializeCarWashExtras(selectedProgramExtras);
            for (CarWashExtraItem carWashExtraItem : carWashExtras) {
                carWashExtraNameArrayList.add(carWashExtraItem.getExtraName());
                // Price and tax arrive as strings and are parsed per extra; a value that is not a
                // number throws here and stops the view setup.
                extrasPriceDollars += Double.valueOf(carWashExtraItem.getPrice());
                salesTaxDollars += Double.valueOf(carWashExtraItem.getSalesTaxAmount());
            }
        }
        // The charged total includes tax, e.g. extras at 3.00 and 2.50 with 0.44 tax in all give
        // 5.50 + 0.44 = 5.94.
        chargeAmountDollars = extrasPriceDollars + salesTaxDollars;

        TextView extrasDescription = (TextView) view.findViewById(R.id.text_car_wash_member_club_extras_description);
        extrasDescription.setText(TextUtils.join(", ", carWashExtraNameArrayList));

        TextView extrasAmount = (TextView) view.findViewById(R.id.text_car_wash_member_club_extras_amount);
        // US formatting keeps a dot as the decimal separator at two places, e.g. 5.94 shows as the
        // currency symbol followed by 5.94.
        extrasAmount.setText(AppManager.getInstance().getCurrencySymbol() + String.format(Locale.US, "%.2f", chargeAmountDollars));

        stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);

        payButton = (Button) view.findViewById(R.id.button_car_wash_member_club_extras_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Pay");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // Disabled before the asynchronous payment starts so a second tap cannot start
                // another charge; each failure path that comes before a successful charge enables
                // it again.
                payButton.setEnabled(false);
                executePayment();
            }
        });
    }

    /**
     * Each start calls the activity's stripeGetCustomer; executePayment reads
     * AppManager.stripeCustomer, and while that is null no default card is used.
     */
    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMemberClubExtrasStripeFragment onStart...");
        super.onStart();
        ((BaseActivity) getActivity()).stripeGetCustomer();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubExtrasStripeFragment onDetach...");
        super.onDetach();
        context = null;
    }

    private void executePayment() {
        Log.i("INFO", "Execute Payment...");

        // CardInputWidget.getCard returns null when no complete, valid card has been entered,
        // which selects the default-card path.
        if (stripeCardInputWidget.getCard() == null) {
            // Without an entered card, the Stripe customer's default card is charged.
            String defaultStripeCardSourceId = (AppManager.getInstance().stripeCustomer != null ? AppManager.getInstance().stripeCustomer.optString("default_source") : "");
            // optString yields an empty string when default_source is absent, so a missing
            // customer and a customer without a default card both end here with Pay enabled again.
            if (defaultStripeCardSourceId.isEmpty()) {
                displayError("Error", "Please enter your card details to pay for your extras.");
                payButton.setEnabled(true);
            } else {
                executeCharge(defaultStripeCardSourceId);
            }
            // This return keeps the token path below from also running after the default-card
            // charge has been started.
            return;
        }

        try {
            // The card is exchanged with the publishable key for a token, and only the token id is
            // passed on to executeCharge.
            Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
            stripe.createToken(stripeCardInputWidget.getCard(), new TokenCallback() {
                public void onSuccess(Token token) {
                    Log.i("INFO", "Got Stripe Token (Pay Button)... Token ID [" + token.getId() + "]");
                    executeCharge(token.getId());
                }

                public void onError(Exception error) {
                    displayError("Error", "The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                    payButton.setEnabled(true);
                }
            });
        } catch (Exception e) {
            // This catches only exceptions thrown while building the client or starting token
            // creation; failures during tokenization arrive in onError instead.
            displayError("Error", "An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
            payButton.setEnabled(true);
        }
    }

    /**
     * token is either a card token id or the customer's default source id, and both are sent in
     * the same source field.
     */
    private void executeCharge(String token) {
        Log.i("INFO", "Execute Charge... Token ID [" + token + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String url = "https://www.app-backend.example/ws/mobile/stripechargecustomer.php";

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", ""));
        postParametersMap.put("source", token);
        // The amount is sent in cents and rounded rather than cast, because 0.29 * 100 is
        // 28.999999999999996 in double arithmetic, which a plain cast would turn into 28; rounding
        // gives 29.
        postParametersMap.put("amount", String.valueOf((int) Math.round(chargeAmountDollars * 100)));
        // This needs appContent to hold an app object; the currency code is sent as an empty
        // string when that object lacks it.
        postParametersMap.put("currencycode", AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode"));
        postParametersMap.put("locationid", sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                Log.i("INFO", "Web Service Response (Execute Charge) = [" + result.toString() + "]");
                try {
                    // When error is true, the server's errorMessage is shown as it is and Pay is
                    // enabled for another try.
                    if (result.getBoolean("error")) {
                        displayError("Error", result.getString("errorMessage"));
                        payButton.setEnabled(true);
                    } else {
                        // Only a successful charge leads to saving the order; a reply without both
                        // Stripe ids throws JSONException and is reported as a failed payment,
                        // even though error was false.
                        saveOrderDetails(result.getString("stripeChargeId"), result.getString("stripeBalanceTransactionId"));
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge)... Message [" + e.getMessage() + "]");
                    displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    payButton.setEnabled(true);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures of the charge call end here; the message is generic
                // and Pay is enabled again.
                Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "]");
                displayError("Error", "An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                payButton.setEnabled(true);
            }
        };

        addRequest(url, postParametersMap, responseListener, errorListener);
    }

    private void saveOrderDetails(String stripeChargeId, String stripeBalanceTransactionId) {
        // The order reference comes from a random UUID: the first hyphen is dropped, ten
        // characters are kept and upper-cased. For example, 3f2a9c1e-7b4d-... becomes 3F2A9C1E7B,
        // and because the first group has eight hex characters, all ten are hex.
        final String orderId = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        ArrayList<String> carWashExtraIdArrayList = new ArrayList<String>();
        ArrayList<String> carWashExtraNameArrayList = new ArrayList<String>();
        for (CarWashExtraItem carWashExtraItem : carWashExtras) {
            carWashExtraIdArrayList.add(carWashExtraItem.getExtraId());
            carWashExtraNameArrayList.add(carWashExtraItem.getExtraName());
        }
        // Only the ids are sorted, case-insensitively, so extraids does not depend on selection
        // order; the names keep selection order for the description.
        Collections.sort(carWashExtraIdArrayList, String.CASE_INSENSITIVE_ORDER);

        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderId + "], Stripe Charge ID [" + stripeChargeId + "], Stripe Balance Transaction ID [" + stripeBalanceTransactionId + "]");

        // This is the same map that onViewCreated read; it is final because the response listener
        // adds the order reference to it and then hands it to the next screen.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String vehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String url = "https://www.app-backend.example/ws/mobile/saveorderdetails.php";

        Map<String, String> postParametersMap = new HashMap<>();
        postParametersMap.put("appid", AppManager.getInstance().getAppId());
        postParametersMap.put("email", sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", ""));
        postParametersMap.put("orderid", orderId);
        // chargeamount is price plus tax while orderamount is the price alone, both as two-decimal
        // strings, e.g. 5.94 and 5.50 with salestaxamount 0.44.
        postParametersMap.put("chargeamount", String.format(Locale.US, "%.2f", chargeAmountDollars));
        postParametersMap.put("orderamount", String.format(Locale.US, "%.2f", extrasPriceDollars));
        // The item count, coupon and balance fields are sent as fixed values for an extras order.
        postParametersMap.put("itemcount", "1");
        postParametersMap.put("description", "Extras: " + TextUtils.join(", ", carWashExtraNameArrayList));
        postParametersMap.put("locationid", sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));
        postParametersMap.put("programid", (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID"));
        postParametersMap.put("extraids", TextUtils.join(",", carWashExtraIdArrayList));
        postParametersMap.put("salestaxamount", String.format(Locale.US, "%.2f", salesTaxDollars));
        postParametersMap.put("couponamount", "0.00");
        postParametersMap.put("couponcode", "");
        postParametersMap.put("balanceamount", "0.00");
        postParametersMap.put("balanceamountupdated", "0.00");
        // A missing vehicle id is sent as an empty string rather than omitted.
        postParametersMap.put("vehicleid", (vehicleId == null ? "" : vehicleId));
        postParametersMap.put("stripechargeid", stripeChargeId);
        postParametersMap.put("stripebalancetransactionid", stripeBalanceTransactionId);
        postParametersMap.put("source", "MEMBER");

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + result.toString() + "]");
                try {
                    if (result.getBoolean("error")) {
                        displayError("Error", result.getString("errorMessage"));
                    } else {
                        // The reference is kept in preferences and also added to the map that the
                        // activation screen receives.
                        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                        editor.putString("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", orderId);
                        // commit writes synchronously, so the reference is stored before the
                        // screen changes.
                        editor.commit();
                        parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", orderId);
                        displayNextView(parametersMap);
                    }
                } catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
                    // The charge has already succeeded at this point, so the message gives the
                    // order reference for support instead of asking the user to retry, and Pay
                    // stays disabled.
                    displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@app-backend.example to resolve this issue and mention order reference ID " + orderId + ".");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                // Like the parse failure above, this runs after a successful charge, so it reports
                // the reference and leaves Pay disabled.
                displayError("Error", "An unexpected error occurred when processing your payment. Please contact us at support@app-backend.example to resolve this issue and mention order reference ID " + orderId + ".");
            }
        };

        addRequest(url, postParametersMap, responseListener, errorListener);
    }

    /**
     * Both web calls go through here: the map becomes the JSON body, each request carries the app
     * access token header, responses are not cached, and the request is added to the shared queue.
     */
    private void addRequest(String url, Map<String, String> postParametersMap, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, new JSONObject(postParametersMap), responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerParams = new HashMap<String, String>();
                headerParams.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headerParams;
            }
        };
        jsonObjectRequest.setShouldCache(false);
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(jsonObjectRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + url + "], Post Parameters [" + postParametersMap.toString() + "]");
    }

    /**
     * The activation method chooses the next screen; any value other than the three named ones,
     * including an empty string, goes to the wash-code screen.
     */
    private void displayNextView(HashMap<String, Object> parametersMap) {
        String activationMethod = (String) parametersMap.get("com.jalvator.Washlink.KEY_ACTIVATION_METHOD");
        Log.i("INFO", "Display Next View... Activation Method [" + activationMethod + "]");

        TabsActivity tabsActivity = (TabsActivity) getActivity();
        // Nothing is shown when the reply arrives after the fragment has left its activity.
        if (tabsActivity == null) {
            return;
        }
        if (activationMethod.equals("qrcodeautomatic")) {
            tabsActivity.displayFragment("CarWashMemberClubQrCodeAutomatic", "", false, parametersMap);
        } else if (activationMethod.equals("qrcodetimer")) {
            tabsActivity.displayFragment("CarWashMemberClubQrCodeTimer", "", false, parametersMap);
        } else if (activationMethod.equals("attendant")) {
            tabsActivity.displayFragment("CarWashScanQrCode", "", false, parametersMap);
        } else {
            tabsActivity.displayFragment("CarWashMemberClubWashCode", "", false, parametersMap);
        }
    }

    /**
     * Every error is logged, but a dialog is shown only while the fragment is attached; the OK
     * button just dismisses it.
     */
    private void displayError(String title, String message) {
        Log.i("INFO", "Display Error... Title [" + title + "], Message [" + message + "]");
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
