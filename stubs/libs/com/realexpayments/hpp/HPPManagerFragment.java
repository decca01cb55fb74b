// Stand-in for the Realex HPP SDK: the payment page fragment that HPPManager.newInstance() returns.
// On create it POSTs the payment request (JSON: MERCHANT_ID, ACCOUNT, AMOUNT, CURRENCY and the
// supplementary data) to the request-producer URL on a background thread, then shows a plain page
// (amount, a "Pay" button tagged "hpp_pay", a "Cancel" button tagged "hpp_cancel"). The outcome is
// reported to the hosting activity (an HPPManagerListener) on the main thread when the user taps:
//  - Cancel: hppManagerCancelled().
//  - Pay, after a test called HPPManager.setTestPaymentResult(json): that JSON is POSTed to the
//    response-consumer URL and, if the consumer answers 2xx, hppManagerCompletedWithResult(parsed)
//    with the JSON parsed by Gson into the listener's type argument.
//  - Pay otherwise (no test result, or a server call failed): hppManagerFailedWithError, with
//    "Payment not completed" or the failed call's message and cause.
// Waiting for the tap keeps an app that opens a new payment page after each failure from looping.
// The fragment removes itself once it has reported.
package com.realexpayments.hpp;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HPPManagerFragment extends Fragment {

    static final String ARG_PRODUCER_URL = "producerUrl";
    static final String ARG_CONSUMER_URL = "consumerUrl";
    static final String ARG_HPP_URL = "hppUrl";
    static final String ARG_REQUEST = "request";
    private static final String TAG = "HPPManager";

    private boolean pageLoaded;
    private IOException loadError;
    private TextView statusView;
    private Button payButton;
    private Button cancelButton;

    public HPPManagerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle request = getArguments().getBundle(ARG_REQUEST);
        JSONObject body = new JSONObject();
        try {
            for (String key : request.keySet()) {
                body.put(key, request.getString(key));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String producerUrl = getArguments().getString(ARG_PRODUCER_URL);
        new Thread(() -> {
            IOException error = null;
            try {
                post(producerUrl, body.toString());
            } catch (IOException e) {
                error = e;
            }
            IOException result = error;
            onMainThread(() -> {
                pageLoaded = true;
                loadError = result;
                showState();
            });
        }, "hpp-request-producer").start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(activity);
        payButton = new Button(activity);
        payButton.setText("Pay");
        payButton.setTag("hpp_pay");
        payButton.setOnClickListener(v -> pay());
        cancelButton = new Button(activity);
        cancelButton.setText("Cancel");
        cancelButton.setTag("hpp_cancel");
        cancelButton.setOnClickListener(v -> finish(listener -> listener.hppManagerCancelled()));
        page.addView(statusView);
        page.addView(payButton);
        page.addView(cancelButton);
        showState();
        return page;
    }

    private void showState() {
        if (statusView == null) {
            return;
        }
        Bundle request = getArguments().getBundle(ARG_REQUEST);
        String amount = "Amount " + request.getString("AMOUNT") + " " + request.getString("CURRENCY")
                + " (minor units). Stand-in for " + getArguments().getString(ARG_HPP_URL) + ": no card payments are taken.";
        if (!pageLoaded) {
            statusView.setText("Loading payment page...");
        } else if (loadError != null) {
            statusView.setText("Payment page could not be loaded: " + loadError.getMessage());
        } else {
            statusView.setText(amount);
        }
        payButton.setEnabled(pageLoaded);
        cancelButton.setEnabled(pageLoaded);
    }

    private void pay() {
        payButton.setEnabled(false);
        cancelButton.setEnabled(false);
        if (loadError != null) {
            fail("Payment page could not be loaded", loadError);
            return;
        }
        String paidResponse = HPPManager.takeTestPaymentResult();
        if (paidResponse == null) {
            fail("Payment not completed", null);
            return;
        }
        String consumerUrl = getArguments().getString(ARG_CONSUMER_URL);
        Type resultType = resultType(getActivity());
        new Thread(() -> {
            try {
                Object result = new Gson().fromJson(paidResponse, resultType);
                post(consumerUrl, paidResponse);
                onMainThread(() -> finish(listener -> listener.hppManagerCompletedWithResult(result)));
            } catch (Exception e) {
                onMainThread(() -> fail("Payment response could not be delivered", e));
            }
        }, "hpp-response-consumer").start();
    }

    private void fail(String message, Throwable cause) {
        finish(listener -> listener.hppManagerFailedWithError(new HPPError(message, cause)));
    }

    private interface Report {
        void to(HPPManagerListener<Object> listener);
    }

    // Removes this page, then reports to the hosting activity (if the page is still shown).
    @SuppressWarnings("unchecked")
    private void finish(Report report) {
        Activity activity = getActivity();
        if (!isAdded() || !(activity instanceof HPPManagerListener)) {
            Log.w(TAG, "No HPPManagerListener to report to");
            return;
        }
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        report.to((HPPManagerListener<Object>) activity);
    }

    // The T of the HPPManagerListener<T> the activity's class implements (Object if not found).
    private static Type resultType(Object listener) {
        for (Class<?> c = listener == null ? null : listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType
                        && ((ParameterizedType) type).getRawType() == HPPManagerListener.class) {
                    Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                    return argument instanceof TypeVariable ? Object.class : argument;
                }
            }
        }
        return Object.class;
    }

    // POSTs the JSON; anything but a 2xx answer is an IOException.
    private static void post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
