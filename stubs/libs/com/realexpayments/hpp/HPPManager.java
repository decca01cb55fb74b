// Stand-in for the Realex HPP SDK (hosted payment page): collects the payment settings and makes the
// payment fragment (HPPManagerFragment). It takes no card payments: the fragment reports a payment as
// made only after a test has called setTestPaymentResult; see HPPManagerFragment for the flow.
package com.realexpayments.hpp;

import android.app.Fragment;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class HPPManager {

    private static final AtomicReference<String> testPaymentResult = new AtomicReference<>();

    private String hppRequestProducerURL;
    private String hppResponseConsumerURL;
    private String hppURL;
    private String merchantId;
    private String account;
    private String amount;
    private String currency;
    private final Map<String, String> supplementaryData = new LinkedHashMap<>();

    public void setHppRequestProducerURL(String url) {
        hppRequestProducerURL = url;
    }

    public void setHppResponseConsumerURL(String url) {
        hppResponseConsumerURL = url;
    }

    // Kept for completeness: no card page is loaded from it.
    public void setHppURL(String url) {
        hppURL = url;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setSupplementaryData(String key, String value) {
        supplementaryData.put(key, value);
    }

    // The payment fragment, its settings in its arguments (so it can be recreated).
    public Fragment newInstance() {
        Bundle request = new Bundle();
        request.putString("MERCHANT_ID", merchantId);
        request.putString("ACCOUNT", account);
        request.putString("AMOUNT", amount);
        request.putString("CURRENCY", currency);
        for (Map.Entry<String, String> entry : supplementaryData.entrySet()) {
            request.putString(entry.getKey(), entry.getValue());
        }
        Bundle args = new Bundle();
        args.putString(HPPManagerFragment.ARG_PRODUCER_URL, hppRequestProducerURL);
        args.putString(HPPManagerFragment.ARG_CONSUMER_URL, hppResponseConsumerURL);
        args.putString(HPPManagerFragment.ARG_HPP_URL, hppURL);
        args.putBundle(HPPManagerFragment.ARG_REQUEST, request);
        Fragment fragment = new HPPManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // For tests only: the next payment submitted is answered as paid with this consumer response
    // (JSON); null clears it. Used once.
    public static void setTestPaymentResult(String consumerResponseJson) {
        testPaymentResult.set(consumerResponseJson);
    }

    static String takeTestPaymentResult() {
        return testPaymentResult.getAndSet(null);
    }
}
