/*
 * Shows the wash code and an optional barcode for a single-wash purchase, keeping the whole
 * purchase as one JSON string in KEY_WASH_CODE_PURCHASE. onViewCreated builds washCodePurchase
 * either from that stored string or from the arguments map with a placeholder code, then draws it
 * with refreshView. It calls getCarWashCode only in the second case. A successful response writes
 * the code and barcode into the same object and stores it, which makes a later visit restore
 * instead of fetch. Answering Yes in the Finished dialog blanks the key.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wash code of a single-wash purchase whose program is activated by a code, after
 * CarWashMembershipWashCodeFragment. The code is kept in KEY_WASH_CODE_PURCHASE, so
 * CarWashServicesFragment shows it again until the user confirms the wash is finished.
 */
public class CarWashServicesWashCodeFragment extends Fragment {

    Context context;
    TextView programName;
    TextView washCodeValue;
    ImageView barcodeImageView;

    /**
     * Holds the purchase fields plus washCode and barcodeValue, and its toString is the stored
     * form. The key names must therefore match across the builder in onViewCreated, refreshView
     * and getCarWashCode.
     */
    JSONObject washCodePurchase;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Context)...");
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_services_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onViewCreated...");

        programName = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code_program_name);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_services_wash_code);
        barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_services_wash_code_barcode);

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty value means no purchase with a code is stored, which decides both the branch
        // below and whether a fetch runs.
        String storedPurchase = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_PURCHASE", "");

        try {
            if (!storedPurchase.isEmpty()) {
                // A returning user sees the code of the purchase that is still stored.
                washCodePurchase = new JSONObject(storedPurchase);
            } else {
                // This branch is reached only when nothing is stored, and the arguments map must
                // then be present.
                HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
                washCodePurchase = new JSONObject();
                // put with a null value removes the key, and the later optString calls then read
                // that key as an empty string.
                washCodePurchase.put("orderReferenceId", parametersMap.get("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID"));
                washCodePurchase.put("transactionId", parametersMap.get("com.jalvator.Washlink.KEY_TRANSACTION_ID"));
                washCodePurchase.put("serviceId", parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID"));
                washCodePurchase.put("programId", parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID"));
                washCodePurchase.put("programName", parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME"));
                washCodePurchase.put("barcodeType", parametersMap.get("com.jalvator.Washlink.KEY_BARCODE_TYPE"));
                washCodePurchase.put("barcodePercentWidth", parametersMap.get("com.jalvator.Washlink.KEY_BARCODE_PERCENT_WIDTH"));
                // The placeholder code and empty barcode value are shown until the response
                // arrives; the empty value keeps the barcode hidden.
                washCodePurchase.put("washCode", ".....");
                washCodePurchase.put("barcodeValue", "");
            }
        } catch (JSONException e) {
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
            // If the stored string is not valid JSON, the method stops here, before the Finished
            // button is wired and before the view is drawn.
            return;
        }

        Button finishedButton = (Button) view.findViewById(R.id.button_car_wash_services_wash_code_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle("Finished Your Wash?");
                alertDialog.setMessage("Have you already entered your wash code into the teller? Tap \"Yes\" if your wash is complete and you have used your code.");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        // Blanking the key makes the next visit build a new purchase from the
                        // arguments and request a new code.
                        AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE)
                                .edit().putString("com.jalvator.Washlink.KEY_WASH_CODE_PURCHASE", "").commit();
                        ((TabsActivity) getActivity()).displayFragment("CarWashServices", "", false, null);
                    }
                });
                alertDialog.show();
            }
        });

        // The screen is drawn first with the placeholder or the restored code. Only a purchase
        // that was not already stored triggers a request.
        refreshView();
        if (storedPurchase.isEmpty()) {
            getCarWashCode();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesWashCodeFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    private void refreshView() {
        // optString returns an empty string for a missing key, so absent fields show as blank
        // text.
        programName.setText(washCodePurchase.optString("programName"));
        washCodeValue.setText(washCodePurchase.optString("washCode"));
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        String barcodeValue = washCodePurchase.optString("barcodeValue");
        // The barcode appears only when the app content's styles flag is exactly Y and the
        // purchase has a barcode value.
        if (displayWashBarcode.equals("Y") && !barcodeValue.isEmpty()) {
            // The barcode is drawn in the purchase's barcode type, as wide as its share of the screen.
            String barcodeImageUrl = "https://www.mobile-backend.example/lib/barcode/barcode.php?text=" + barcodeValue + "&size=100&orientation=horizontal&codetype=" + washCodePurchase.optString("barcodeType") + "&sizefactor=5";
            // A digits-only width such as 50 gives half the screen width, and anything else falls
            // back to 100. On a 1080-pixel-wide screen, 50 gives 1080 * 50 / 100 = 540 pixels.
            int percentWidth = washCodePurchase.optString("barcodePercentWidth").matches("[0-9]+") ? Integer.parseInt(washCodePurchase.optString("barcodePercentWidth")) : 100;
            barcodeImageView.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels * percentWidth / 100;
            // Picasso loads the rendered image asynchronously into the view, using the attached
            // context.
            Picasso.with(context).load(barcodeImageUrl).into(barcodeImageView);
        }
    }

    /**
     * Requests the code for the stored purchase using its program, service, order and transaction
     * ids, plus the user's email, location and local date from preferences.
     */
    private void getCarWashCode() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // The ids are URI-encoded, and any missing id is sent as an empty parameter through
        // optString.
        String getCarWashCodeUrl = "https://www.mobile-backend.example/ws/mobile/getcarwashcode.php" +
                "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmail) +
                "&programid=" + Uri.encode(washCodePurchase.optString("programId")) + "&serviceid=" + Uri.encode(washCodePurchase.optString("serviceId")) +
                "&orderid=" + Uri.encode(washCodePurchase.optString("orderReferenceId")) + "&transactionid=" + Uri.encode(washCodePurchase.optString("transactionId")) +
                "&localtime=" + localTime;

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");
                try {
                    if (response.getBoolean("error")) {
                        displayWashCodeErrorAlert(response.getString("errorMessage"));
                    } else {
                        // put replaces the placeholder values in the same object. The whole
                        // object, original purchase fields included, is then stored as one string.
                        washCodePurchase.put("washCode", response.getString("washCode"));
                        washCodePurchase.put("barcodeValue", response.getString("barcodeValue"));
                        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_PURCHASE", washCodePurchase.toString());
                        editor.commit();
                        // The response can arrive after the view is destroyed. The purchase is
                        // stored either way, and refreshView runs only while a view exists.
                        if (getView() != null) {
                            refreshView();
                        }
                    }
                } catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(getCarWashCodeUrl, null, responseListener, errorListener);
        request.setShouldCache(false);
        // An initial timeout of 0 with a maximum retry count of -1 gives Volley no second attempt,
        // so the code request reaches the server at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + getCarWashCodeUrl + "]");
    }

    /**
     * The only button here dismisses the dialog, so the user stays on this screen with the
     * placeholder code instead of being sent back.
     */
    private void displayWashCodeErrorAlert(String alertMessageString) {
        // context is null after onDetach, so a response arriving after detachment shows nothing.
        if (context == null) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(alertMessageString);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
}
