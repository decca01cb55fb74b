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

import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.RealexConsumerResponse;

import java.util.HashMap;

/**
 * The Realex hosted payment page for a balance reload: BalanceRealex passes the reload and bonus
 * amounts; after the payment the balance is refreshed and BalanceRealex is shown again.
 */
public class BalanceRealexHostedPaymentPageFragment extends Fragment {

    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_balance_realex_hosted_payment_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onViewCreated...");
        refreshView();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceRealexHostedPaymentPageFragment onDetach...");
        super.onDetach();
        context = null;
    }

    /**
     *
     * Callbacks from HPPManager (forwarded by TabsActivity)
     *
     */

    public void hppManagerCompletedWithResult(RealexConsumerResponse result) {
        Log.i("INFO", "[BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Succeeded! Response [" + result.toString() + "]");
        processSuccessfulPayment();
    }

    public void hppManagerFailedWithError(HPPError error) {
        Log.i("INFO", "[BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Failed with Error... Error [" + error.getLocalizedMessage() + "]");
        displayChargeProcessingError("Your payment failed with the following error: " + error.getLocalizedMessage() + ". Please address the error and try again.");
    }

    public void hppManagerCancelled() {
        Log.i("INFO", "[BalanceRealexHostedPaymentPageFragment] Realex HPP Operation Was Cancelled");
        displayChargeProcessingError("Payment cancelled. Please try again in order to purchase this item.");
    }

    /**
     *
     * Helper Method Implementations
     *
     */

    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        SharedPreferences userPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = userPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = userPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        String reloadAmountDollars = parametersMap.get("com.jalvator.Washlink.KEY_BALANCE_RELOAD_AMOUNT");
        String bonusAmount = parametersMap.get("com.jalvator.Washlink.KEY_BALANCE_RELOAD_BONUS_AMOUNT");

        // Minor units, e.g. "20.00" -> "2000"
        String chargeAmountCents = String.valueOf(Math.round(Double.valueOf(reloadAmountDollars) * 100));

        Log.i("INFO", "Ready to Load Realex HPP for Balance Reload Amount Dollars [" + reloadAmountDollars + "], Bonus Amount [" + bonusAmount + "], Currency Code [" + currencyCode + "]");

        HPPManager hppInstance = new HPPManager();
        hppInstance.setHppURL("https://pay.sandbox.realexpayments.com/pay");
        hppInstance.setHppRequestProducerURL("https://www.appvendor.example/ws/mobile/realexrequestproducer.php");
        hppInstance.setHppResponseConsumerURL("https://www.appvendor.example/ws/mobile/realexresponseconsumerbalance.php");
        hppInstance.setMerchantId("YOUR_MERCHANT_ID");
        hppInstance.setAccount("internet");
        hppInstance.setAmount(chargeAmountCents);
        hppInstance.setCurrency(currencyCode);
        hppInstance.setSupplementaryData("appId", AppManager.getInstance().getAppId());
        hppInstance.setSupplementaryData("locationId", locationId);
        hppInstance.setSupplementaryData("emailAddress", userEmailAddress);
        hppInstance.setSupplementaryData("bonus", bonusAmount);

        Fragment fragment = hppInstance.newInstance();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container_hpp, fragment);
        ft.commit();
    }

    private void processSuccessfulPayment() {
        Log.i("INFO", "Process Successful Payment...");

        // The response consumer has credited the balance; fetch the new balance.
        ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        AlertDialog reloadCompleteAD = new AlertDialog.Builder(context).create();
        reloadCompleteAD.setTitle("Reload Complete!");
        reloadCompleteAD.setMessage("Thank you for your purchase! Your payment was successfully processed and your balance has been reloaded.");
        reloadCompleteAD.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView();
            }
        });
        reloadCompleteAD.show();
    }

    private void displayNextView() {
        Log.i("INFO", "Display Next View...");
        ((TabsActivity) getActivity()).displayFragment("BalanceRealex", "", false, null);
    }

    private void displayChargeProcessingError(String message) {
        Log.i("INFO", "Display Charge Processing Error... Message [" + message + "]");

        AlertDialog errorAD = new AlertDialog.Builder(context).create();
        errorAD.setTitle("Error");
        errorAD.setMessage(message);
        errorAD.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                displayNextView();
            }
        });
        errorAD.show();
    }
}
