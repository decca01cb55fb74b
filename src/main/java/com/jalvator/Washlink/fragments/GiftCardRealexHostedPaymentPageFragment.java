/*
 * Runs a gift card purchase through the Realex hosted payment page and then records the order with
 * a web service. When the view is created, refreshView gathers the inputs and adds the
 * HPPManager's fragment into the HPP container. To build the request, it reads the user's email
 * and location from shared preferences and the amount, bonus and recipient from the fragment
 * arguments. The payment result comes back through the three public callback methods. On success
 * an order reference is generated and the order details are posted through the shared Volley
 * queue, whose response chooses between the order-complete alert and an error dialog. On failure
 * or cancellation an error is shown and the payment page is loaded again.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.RealexConsumerResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardRealexHostedPaymentPageFragment extends Fragment {

    /**
     * Set on attach and cleared on detach; both dialog helpers return without showing anything
     * while it is null, so a result arriving after detach produces no dialog.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Both onAttach overloads pass into onAttachToContext, so the context is captured whichever
     * version the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_gift_card_realex_hosted_payment_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onViewCreated...");
        // Building the payment page here, once the view exists, means R.id.fragment_container_hpp
        // is in the hierarchy when the HPP fragment is added to it.
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GiftCardRealexHostedPaymentPageFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     *
     * Callbacks from HPPManager
     *
     */

    public void hppManagerCompletedWithResult(RealexConsumerResponse result) {
        // Success path: the result is only logged, and the order is then recorded through
        // processSuccessfulPayment and saveOrderDetails.
        Log.i("INFO", "[GiftCardRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! Response [" + result.toString() + "]");
        processSuccessfulPayment();
    }

    public void hppManagerFailedWithError(HPPError error) {
        Log.i("INFO", "[GiftCardRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error [" + error.getLocalizedMessage() + "]");
        displayChargeProcessingError("Your payment failed with the following error: " + error.getLocalizedMessage() + ". Please address the error and try again.");
        // Reloading puts a new payment page in the container so the user can retry without leaving
        // this screen.
        refreshView();
    }

    public void hppManagerCancelled() {
        Log.i("INFO", "[GiftCardRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
        refreshView();
    }

    /**
     *
     * Helper Method Implementations
     *
     */

    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Missing preference values fall back to empty strings, which are still sent with the
        // payment request.
        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = userPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = userPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        Bundle parameters = this.getArguments();
        // The arguments must hold a serializable HashMap under BUNDLE_PARAMETERS_MAP; with no
        // arguments, or no such entry, this line or the lookups below throw a
        // NullPointerException.
        HashMap<String, String> parametersMap = (HashMap<String, String>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String amountDollars = parametersMap.get("com.jalvator.Washlink.KEY_GIFT_CARD_AMOUNT");
        String bonusAmount = parametersMap.get("com.jalvator.Washlink.KEY_GIFT_CARD_BONUS_AMOUNT");
        String recipientEmailAddress = parametersMap.get("com.jalvator.Washlink.KEY_GIFT_CARD_RECIPIENT_EMAIL_ADDRESS");

        String chargeAmountCents;
        // Converts the dollar string to minor units by text alone: "25.00" loses its dot and
        // becomes "2500", while "25" has "00" appended and also becomes "2500".
        if (amountDollars.contains(".")) {
            chargeAmountCents = amountDollars.replace(".", "");
        } else {
            chargeAmountCents = amountDollars + "00";
        }

        Log.i("INFO", "Ready to Load Realex HPP for Gift Card Amount Dollars [" + amountDollars + "], Currency Code [" + currencyCode + "]");

        // Each setter fills one field of the payment request; the amount is the minor-unit string
        // computed above, and the currency comes from the app section of the app content.
        HPPManager hppInstance = new HPPManager();
        hppInstance.setHppURL("https://pay.sandbox.realexpayments.com/pay");
        hppInstance.setHppRequestProducerURL("https://www.appvendor.example/ws/mobile/realexrequestproducer.php");
        hppInstance.setHppResponseConsumerURL("https://www.appvendor.example/ws/mobile/realexresponseconsumergiftcard.php");
        hppInstance.setMerchantId("YOUR_MERCHANT_ID");
        hppInstance.setAccount("internet");
        hppInstance.setAmount(chargeAmountCents);
        hppInstance.setCurrency(currencyCode);
        hppInstance.setSupplementaryData("appId", AppManager.getInstance().getAppId());
        hppInstance.setSupplementaryData("locationId", locationId);
        hppInstance.setSupplementaryData("emailAddress", userEmailAddress);
        hppInstance.setSupplementaryData("bonus", bonusAmount);
        hppInstance.setSupplementaryData("recipient", recipientEmailAddress);

        // The HPP fragment is added rather than replaced, so each call of this method adds another
        // one to the container.
        Fragment fragment = hppInstance.newInstance();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container_hpp, fragment);
        ft.commit();
    }

    private void processSuccessfulPayment() {

        Log.i("INFO", "Process Successful Payment...");

        // Generate Order Reference ID
        UUID uuid = UUID.randomUUID();
        // Removes only the first hyphen and keeps ten characters, which are the first eight hex
        // digits plus two from the second group: 1b4e28ba-2fa1-... becomes 1B4E28BA2F.
        String uuidString = uuid.toString().replaceFirst("-", "").substring(0, 10).toUpperCase();
        // Final so the save-order listeners can capture it; it is generated locally and its
        // uniqueness is not checked here.
        final String orderReferenceId = uuidString;

        // Save Order Details
        saveOrderDetails(orderReferenceId, 1, "Purchase eGift Card");
    }

    /**
     * Shown only after the order service reports success; navigation to the next view waits until
     * the user presses OK.
     */
    private void displayOrderCompleteAlert(final String orderReferenceId) {

        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");

        if (context == null) {
            return;
        }
        AlertDialog orderCompleteAD = new AlertDialog.Builder(context).create();
        orderCompleteAD.setTitle("Order Complete!");
        orderCompleteAD.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        orderCompleteAD.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView(orderReferenceId);
            }
        });
        orderCompleteAD.show();
    }

    /**
     * The reference ID is not used here. The host activity must be a TabsActivity, and it is asked
     * to show the GiftCardRealex screen with an empty second argument and no extras.
     */
    private void displayNextView(String orderReferenceId) {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity)getActivity()).displayFragment("GiftCardRealex", "", false, null);
    }

    /**
     * Shared by HPP failure, cancellation and order-save failures; pressing OK only closes the
     * dialog and starts no retry.
     */
    private void displayChargeProcessingError(String message) {

        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");

        if (context == null) {
            return;
        }
        AlertDialog errorAD = new AlertDialog.Builder(context).create();
        errorAD.setTitle("Error");
        errorAD.setMessage(message);
        errorAD.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorAD.show();
    }

    /**
     * Posts the order to the order service after a successful charge. chargeamount is the original
     * dollar string from the arguments, not the cents value sent to the payment page. itemCount
     * feeds both the top-level count and the single order item.
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, final String orderDescription) {

        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        String userEmailAddress = userPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = userPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        Bundle parameters = this.getArguments();
        HashMap<String, String> parametersMap = (HashMap<String, String>)parameters.getSerializable("BUNDLE_PARAMETERS_MAP");
        String amountDollars = parametersMap.get("com.jalvator.Washlink.KEY_GIFT_CARD_AMOUNT");

        Map<String, String> wsParameters = new HashMap<>();
        wsParameters.put("appid", AppManager.getInstance().getAppId());
        wsParameters.put("email", userEmailAddress);
        wsParameters.put("orderid", orderReferenceId);
        wsParameters.put("chargeamount", amountDollars);
        wsParameters.put("orderamount", "0.00");
        wsParameters.put("itemcount", String.valueOf(itemCount));
        wsParameters.put("description", orderDescription);
        wsParameters.put("locationid", locationId);
        wsParameters.put("couponcode", "");
        wsParameters.put("lightshowid", "");

        // orderitems is a JSON array turned into a string, so the service receives it as one text
        // value inside the JSON body. In this call it holds one object, with itemquantity "1" and
        // itemtitle "Purchase eGift Card".
        JSONArray orderItemsJSON = new JSONArray();
        Map<String,String> orderItemsJSONItem = new HashMap<>();
        orderItemsJSONItem.put("itemquantity", String.valueOf(itemCount));
        orderItemsJSONItem.put("itemtitle", orderDescription);
        orderItemsJSON.put(new JSONObject(orderItemsJSONItem));
        wsParameters.put("orderitems", orderItemsJSON.toString());

        Response.Listener<JSONObject> wsSaveOrderDetailsListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject wsResponse) {

                Log.i("INFO", "Web Service Response (Save Order Details) = [" + wsResponse.toString() + "]");

                try {
                    // getBoolean throws if error is missing or not a boolean, and getString throws
                    // if an error response has no errorMessage. Both cases reach the catch below,
                    // which shows the generic message containing the order reference.
                    boolean isError = wsResponse.getBoolean("error");
                    if (isError) {
                        String errorMessage = wsResponse.getString("errorMessage");
                        displayChargeProcessingError(errorMessage);
                    } else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                } catch (JSONException ex) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + ex.getMessage() + "]");
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@appvendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
                }
            }
        };

        // Network failures and HTTP error statuses arrive here. The charge has already succeeded
        // by this point, so the message includes the order reference for the user to quote.
        Response.ErrorListener wsSaveOrderDetailsErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@appvendor.example to resolve this issue and mention order reference ID " + orderReferenceId + ".");
            }
        };

        String wsSaveOrderDetailsURL = "https://www.appvendor.example/ws/mobile/saveorderdetails.php";
        // The parameter map becomes the JSON request body. A response that is not a JSON object is
        // reported by Volley to the error listener as a parse error.
        JsonObjectRequest wsSaveOrderDetailsRequest = new JsonObjectRequest(
                wsSaveOrderDetailsURL,
                new JSONObject(wsParameters),
                wsSaveOrderDetailsListener,
                wsSaveOrderDetailsErrorListener
        );

        // Turning off caching stops Volley from answering this save with a stored response.
        wsSaveOrderDetailsRequest.setShouldCache(false);
        // The request runs asynchronously on the app-wide queue, so the log line below is written
        // before any response arrives.
        AppManager.getInstance().httpRequestQueue.add(wsSaveOrderDetailsRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + wsSaveOrderDetailsURL + "], Post Parameters [" + wsParameters.toString() + "]");
    }
}
