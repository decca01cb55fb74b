/*
 * Runs a card payment through the Realex hosted payment page library and, once it succeeds,
 * records the order with a web service. onViewCreated calls refreshView, which builds an
 * HPPManager from shared preferences, app content and the "BUNDLE_PARAMETERS_MAP" argument, and
 * adds the library's fragment into R.id.fragment_container_hpp. The outcome arrives through the
 * three public hppManager methods. On success, processSuccessfulPayment builds an order reference
 * and description, posts the order, updates the balance, may report a referral code, refreshes app
 * content and clears the shared cart. The context field is set on attach and cleared on detach,
 * and every dialog checks it first, so a result that arrives after detach shows nothing.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.RealexConsumerResponse;
import com.jalvator.Washlink.utilities.ShoppingCartItem;
import com.jalvator.Washlink.utilities.ShoppingCartItemOptionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutRealexHostedPaymentPageFragment extends Fragment {
    /**
     * Host context used to build alert dialogs; it is null before attach and after onDetach, and
     * both dialog methods return early in that case.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_checkout_realex_hosted_payment_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onViewCreated...");
        // The payment page is only built once the view exists, because refreshView adds a child
        // fragment into a container inside this fragment's layout.
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CheckoutRealexHostedPaymentPageFragment onDetach...");
        super.onDetach();
        // Clearing context here makes any late payment or web service callback skip its dialog
        // instead of building one on a detached host.
        context = null;
    }

    /**
     * The response is only logged; its contents are not checked before the success path runs.
     */
    public void hppManagerCompletedWithResult(RealexConsumerResponse realexConsumerResponse) {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! Response [" + realexConsumerResponse.toString() + "]");
        // processSuccessfulPayment saves the order; the completion or error dialog is shown later,
        // from the save request's callbacks.
        processSuccessfulPayment();
    }

    public void hppManagerFailedWithError(HPPError error) {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error [" + error.getLocalizedMessage() + "]");
        displayChargeProcessingError("Your payment failed with the following error: " + error.getLocalizedMessage() + ". Please address the error and try again.");
        // After the error dialog, refreshView builds and adds a fresh payment page so the user can
        // try again.
        refreshView();
    }

    public void hppManagerCancelled() {
        Log.i("INFO", "[CheckoutRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
        // As with a failure, a cancel shows a message and then reloads the payment page.
        refreshView();
    }

    /**
     * Reads the user and location from shared preferences, the currency from app content and the
     * charge amount from the fragment arguments, then configures and shows the hosted payment
     * page.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = settings.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = settings.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        // appJSONObject is dereferenced without a check, so app content must contain an "app"
        // object before this fragment is shown.
        JSONObject appJSONObject = AppManager.getInstance().appContent.optJSONObject("app");
        String currencyCode = appJSONObject.optString("currencyCode");

        Bundle fragmentArguments = getArguments();
        // The arguments must hold this serializable map, and it must contain the charge amount as
        // a numeric string.
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) fragmentArguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        String chargeAmountDollars = (String) parametersMap.get("com.jalvator.Washlink.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");
        Log.i("INFO", "Ready to Load Realex HPP for Charge Amount Dollars [" + chargeAmountDollars + "], Currency Code [" + currencyCode + "]");

        HPPManager manager = new HPPManager();
        manager.setHppURL("https://pay.sandbox.realexpayments.com/pay");
        manager.setHppRequestProducerURL("https://www.mobileservices.example/ws/mobile/realexrequestproducer.php");
        manager.setHppResponseConsumerURL("https://www.mobileservices.example/ws/mobile/realexresponseconsumer.php");

        // Converts dollars to whole cents with rounding rather than truncation: "12.34" gives
        // 12.34 * 100 = 1233.999..., which rounds to 1234 but would cast to 1233. A null or
        // non-numeric amount throws here.
        int chargeAmountCents = (int) Math.round(Double.valueOf(chargeAmountDollars) * 100);
        manager.setMerchantId("YOUR_MERCHANT_ID");
        manager.setAccount("internet");
        manager.setAmount(String.valueOf(chargeAmountCents));
        manager.setCurrency(currencyCode);

        // These values are sent with the payment request as supplementary data, alongside the
        // amount and currency.
        manager.setSupplementaryData("appId", AppManager.getInstance().getAppId());
        manager.setSupplementaryData("locationId", locationId);
        manager.setSupplementaryData("emailAddress", userEmailAddress);

        // The HPP library supplies its own fragment, which is placed in this fragment's container;
        // it is added rather than replaced each time refreshView runs.
        Fragment fragment = manager.newInstance();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container_hpp, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Runs after a successful charge. It builds the order reference and description from the
     * shared cart, saves the order, and then updates state that depends on the purchase.
     */
    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");
        AppManager.getInstance().getCurrencySymbol();

        // Generate Order Reference ID
        String orderReferenceId = UUID.randomUUID().toString();
        // A UUID string is 36 characters with 4 hyphens; removing them leaves 32 hex digits, and
        // the first 10 of those, upper-cased, form the reference shown to the user and sent to the
        // server.
        orderReferenceId = orderReferenceId.replace("-","");
        orderReferenceId = orderReferenceId.substring(0, 10);
        orderReferenceId = orderReferenceId.toUpperCase();

        // Generate Order Description from Shopping Cart Items
        List<String> orderItemsList = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            List<String> optionValuesList = new ArrayList<>();
            for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                optionValuesList.add(optionValue.getTitle());
            }
            String optionsDetailString = "";
            if(!optionValuesList.isEmpty()) {
                optionsDetailString = " (" + TextUtils.join(", ", optionValuesList) + ")";
            }
            // Each cart item becomes "quantity x title", followed by its option titles in
            // parentheses when it has any. For example, two items give "2 x Wash (Large, Wax), 1 x
            // Dry", and an empty cart gives "".
            String orderItemString = shoppingCartItem.getItemQuantity() + " x " + shoppingCartItem.getTitle() + optionsDetailString;
            orderItemsList.add(orderItemString);
        }
        String orderDescription = TextUtils.join(", ", orderItemsList);

        // Sanitize
        orderDescription = orderDescription.replace("&","and");

        // Save Order
        Bundle fragmentArguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) fragmentArguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The balance before and after the purchase, and the referral code, must be present as
        // strings. The two balances are parsed with Double.valueOf, and the code is checked with
        // isEmpty.
        String accountBalanceDollars = (String) parametersMap.get("com.jalvator.Washlink.KEY_ACCOUNT_BALANCE_DOLLARS");
        String accountBalanceDollarsUpdated = (String) parametersMap.get("com.jalvator.Washlink.KEY_ACCOUNT_BALANCE_DOLLARS_UPDATED");
        String referralCodeValue = (String) parametersMap.get("com.jalvator.Washlink.KEY_REFERRAL_CODE_VALUE");

        // This call reads shoppingCartItems synchronously to build its request, so it must run
        // before the cart is cleared at the end of this method; otherwise the order would be
        // posted with no items.
        saveOrderDetails(orderReferenceId, AppManager.getInstance().shoppingCartItems.size(), orderDescription);

        double accountBalance = Double.valueOf(accountBalanceDollars);
        double accountBalanceUpdated = Double.valueOf(accountBalanceDollarsUpdated);
        // The account balance is only pushed to the activity when the purchase changed it.
        // Locale.US keeps a period as the decimal separator, so 7.5 is passed as "7.50".
        if (accountBalance != accountBalanceUpdated) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.updateAccountBalance(String.format(Locale.US, "%.2f", accountBalanceUpdated));
        }

        // An empty referral code skips the referral request. A non-empty one is reported in a
        // request whose result is only logged.
        if (!referralCodeValue.isEmpty()) {
            processReferralCodePurchase(referralCodeValue);
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        // Asks the host activity to reload app content, tagged with a source key for the loyalty
        // points refresh. The host must be a BaseActivity, because of the cast.
        baseActivity.getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        // The shared cart is emptied right away, before the save request has answered.
        AppManager.getInstance().shoppingCartItems.clear();
    }

    /**
     * Shown only after the server confirms the saved order. Pressing OK returns to the Menu
     * screen.
     */
    private void displayOrderCompleteAlert(String orderReferenceId) {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceId + "]");
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceId + ".");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // getActivity is checked because the user may press OK after the fragment
                        // has been detached. The cast requires the host to be a TabsActivity.
                        Activity activity = getActivity();
                        if (activity != null) {
                            ((TabsActivity) activity).displayFragment("Menu", "Menu", false, null);
                        }
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows a one-button dialog for payment and order errors. It does nothing when the fragment
     * has no context.
     */
    private void displayChargeProcessingError(String errorMessage) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Reports the referral code with a GET request. Its response and any error are only logged, so
     * the purchase flow never waits for it or depends on it.
     */
    private void processReferralCodePurchase(String referralCode) {
        Log.i("INFO", "Process Referral Code Purchase [" + referralCode + "]");
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String locationId = settings.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String userEmailAddress = settings.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        // Uri.encode percent-escapes the location, email and referral code, so characters like "&"
        // or "+" in them cannot break the query string; the app id is appended without encoding.
        String webServiceUrl = "https://www.mobileservices.example/ws/mobile/processreferralcodepurchase.php?appid=" + AppManager.getInstance().getAppId() +
                "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmailAddress) + "&referralcode=" + Uri.encode(referralCode);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Process Referral Code Purchase) = [" + response.toString() + "]");
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Process Referral Code Purchase)... Error Message [" + error.getMessage() + "]");
            }
        };

        // With a null body, Volley's JsonObjectRequest sends a GET request.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                webServiceUrl,
                null,
                responseListener,
                errorListener);

        // Caching is turned off so every call reaches the server rather than being answered from
        // Volley's response cache.
        jsonRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Posts the order as a JSON body and shows either the completion dialog or an error from the
     * reply. orderReferenceId is final because the anonymous listeners below capture it.
     */
    private void saveOrderDetails(final String orderReferenceId, int itemCount, String orderDescription) {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceId + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");
        String webServiceUrl = "https://www.mobileservices.example/ws/mobile/saveorderdetails.php";

        SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = settings.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = settings.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        Bundle fragmentArguments = getArguments();
        HashMap<String, Object> parametersMap = (HashMap<String, Object>) fragmentArguments.getSerializable("BUNDLE_PARAMETERS_MAP");
        // The charge amount and the cart total are posted separately as "chargeamount" and
        // "orderamount"; both come unchanged from the fragment arguments.
        String chargeAmountDollars = (String) parametersMap.get("com.jalvator.Washlink.KEY_CREDIT_CARD_CHARGE_AMOUNT_DOLLARS");
        String shoppingCartTotalAmountDollars = (String) parametersMap.get("com.jalvator.Washlink.KEY_SHOPPING_CART_TOTAL_AMOUNT_DOLLARS");

        Map<String, String> postParams = new HashMap<>();
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("email", userEmailAddress);
        postParams.put("orderid", orderReferenceId);
        postParams.put("chargeamount", chargeAmountDollars);
        postParams.put("orderamount", shoppingCartTotalAmountDollars);
        postParams.put("itemcount", String.valueOf(itemCount));
        postParams.put("description", orderDescription);
        postParams.put("locationid", locationId);
        // The coupon and light show fields are always posted as empty strings.
        postParams.put("couponcode", "");
        postParams.put("lightshowid", "");

        // Conditionally Append Requested Pickup Time
        String pickupTimeUtc = "";
        // The requested pickup time is optional; when it is absent, "pickuptimeutc" is posted as
        // an empty string.
        if (parametersMap.get("com.jalvator.Washlink.KEY_REQUESTED_PICKUP_TIME_UTC") != null) {
            pickupTimeUtc = (String) parametersMap.get("com.jalvator.Washlink.KEY_REQUESTED_PICKUP_TIME_UTC");
        }
        postParams.put("pickuptimeutc", pickupTimeUtc);

        // Generate JSON Encoded Order Items
        JSONArray jsonOrderItems = new JSONArray();

        for (ShoppingCartItem shoppingCartItem : AppManager.getInstance().shoppingCartItems) {
            Map<String, String> mapOrderItem = new HashMap<>();
            mapOrderItem.put("itemimageurl", shoppingCartItem.getImageUrl());
            mapOrderItem.put("itemquantity", String.valueOf(shoppingCartItem.getItemQuantity()));
            mapOrderItem.put("itemtitle", shoppingCartItem.getTitle());
            mapOrderItem.put("itemcomments", shoppingCartItem.getComments());

            List<String> optionValuesList = new ArrayList<>();
            for (ShoppingCartItemOptionValue optionValue : shoppingCartItem.getOptionValues()) {
                optionValuesList.add(optionValue.getTitle());
            }
            // Unlike the order description, options are joined here without parentheses, and an
            // item with no options gets an empty "itemoptions" value.
            String optionsDetailString = TextUtils.join(", ", optionValuesList);
            mapOrderItem.put("itemoptions", optionsDetailString);

            JSONObject jsonObject = new JSONObject(mapOrderItem);
            jsonOrderItems.put(jsonObject);
        }

        // The items array is added as a JSON string inside the post map, so the body holds the
        // array as text rather than as a nested array.
        postParams.put("orderitems", jsonOrderItems.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");
                try {
                    // If Error Creating Order, Display Error Message
                    if (response.getBoolean("error")) {
                        String error = response.getString("errorMessage");
                        displayChargeProcessingError(error);
                    } else {
                        displayOrderCompleteAlert(orderReferenceId);
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + e.getMessage() + "]");
                    // The generic message includes the order reference ID, because the card has
                    // already been charged by the time this runs.
                    String error = "An unexpected error occurred when processing your payment. Please contact us at support@mobileservices.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                    displayChargeProcessingError(error);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");
                // A network or HTTP failure gets the same generic message as a reply that cannot
                // be parsed.
                String errorString = "An unexpected error occurred when processing your payment. Please contact us at support@mobileservices.example to resolve this issue and mention order reference ID " + orderReferenceId + ".";
                displayChargeProcessingError(errorString);
            }
        };

        JSONObject postParamsJsonObject = new JSONObject(postParams);
        // Volley's JsonObjectRequest sends a POST when a body is supplied, as it is here.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                webServiceUrl,
                postParamsJsonObject,
                responseListener,
                errorListener);

        jsonRequest.setShouldCache(false);
        AppManager.getInstance().httpRequestQueue.add(jsonRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParams.toString() + "]");
    }
}
