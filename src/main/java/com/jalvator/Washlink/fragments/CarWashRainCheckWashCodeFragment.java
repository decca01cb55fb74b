/*
 * Shows the wash code and an optional barcode for a rain check wash. The code is either restored
 * from shared preferences or fetched once from the backend. onViewCreated first takes the rain
 * check fields from the arguments map, then lets a stored code and its stored fields override
 * them. Only when nothing is stored does it call getCarWashCode, whose success path writes all six
 * KEY_WASH_CODE_RAIN_CHECK* preferences and redraws through refreshView. resetStoredParameters
 * blanks those same preferences when the user confirms the wash is finished, so an empty
 * KEY_WASH_CODE_RAIN_CHECK makes the next visit request a new code.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
 * The wash code of a redeemed rain check wash, after CarWashMembershipWashCodeFragment. The code
 * is requested for the rain check (source=RAINCHECK) and kept in KEY_WASH_CODE_RAIN_CHECK, so
 * CarWashRainCheckFragment shows it again until the user confirms the wash is finished.
 */
public class CarWashRainCheckWashCodeFragment extends Fragment {

    /**
     * Set by the onAttach overloads and nulled in onDetach; displayWashCodeErrorAlert checks for
     * null because the Volley callbacks can arrive after the fragment is detached.
     */
    Context context;
    TextView programName;
    TextView washCodeValue;
    ImageView barcodeImageView;

    /**
     * These start empty so that refreshView and the request URL see empty strings, not null, when
     * the arguments map is null and nothing is stored.
     */
    String sRainCheckWashId = "";
    String sWashPackageName = "";
    String sBarcodeType = "";
    String sBarcodePercentWidth = "";

    /**
     * The displayed code and the barcode text; onViewCreated sets them to a placeholder and empty
     * before anything is restored or fetched.
     */
    String sWashCode;
    String sBarcodeValue;

    /**
     * Both overloads store the same context, so the field is set whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Context)...");
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_rain_check_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onViewCreated...");

        programName = (TextView) view.findViewById(R.id.text_car_wash_rain_check_wash_code_program_name);
        washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_rain_check_wash_code);
        barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_rain_check_wash_code_barcode);

        // The placeholder stays visible while the request is in flight, and the empty barcode
        // value keeps the barcode hidden until a real one arrives.
        sWashCode = ".....";
        sBarcodeValue = "";

        // CarWashRainCheckFragment opens this screen with a null map when a rain check code is already stored.
        HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        if (parametersMap != null) {
            // valueOrEmpty turns a key missing from the map into an empty string, so every field
            // stays non-null for the URL and refreshView.
            sRainCheckWashId = valueOrEmpty(parametersMap.get("com.jalvator.Washlink.KEY_RAIN_CHECK_WASH_ID"));
            sWashPackageName = valueOrEmpty(parametersMap.get("com.jalvator.Washlink.KEY_RAIN_CHECK_WASH_PACKAGE_NAME"));
            sBarcodeType = valueOrEmpty(parametersMap.get("com.jalvator.Washlink.KEY_RAIN_CHECK_BARCODE_TYPE"));
            sBarcodePercentWidth = valueOrEmpty(parametersMap.get("com.jalvator.Washlink.KEY_RAIN_CHECK_BARCODE_PERCENT_WIDTH"));
        }

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // An empty default means no code is stored; this one value decides both the restore below
        // and whether getCarWashCode runs at the end of this method.
        String storedWashCode = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK", "");

        if (!storedWashCode.isEmpty()) {
            // A returning user sees the rain check code that is still stored.
            sWashCode = storedWashCode;
            // The stored fields replace whatever the arguments carried, so the screen matches the
            // code that was actually issued rather than a newly passed rain check.
            sBarcodeValue = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE", "");
            sRainCheckWashId = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_WASH_ID", "");
            sWashPackageName = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_PACKAGE_NAME", "");
            sBarcodeType = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE_TYPE", "");
            sBarcodePercentWidth = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "");
            Log.i("INFO", "Restoring Wash Code View... Wash Code [" + sWashCode + "], Rain Check Wash ID [" + sRainCheckWashId + "], Wash Package [" + sWashPackageName + "]");
        }

        Button finishedButton = (Button) view.findViewById(R.id.button_car_wash_rain_check_wash_code_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                // The dialog is built from the attached context. Only Yes clears the stored code;
                // No leaves everything stored and the user stays on this screen.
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
                        // The preferences are blanked before navigating back, so when this screen
                        // is shown again it finds no stored code and requests a new one.
                        resetStoredParameters();
                        ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
                    }
                });
                alertDialog.show();
            }
        });

        // The view is drawn first with either the placeholder or the restored code. A fetch runs
        // only when nothing was stored, so reopening the screen never requests a second code for
        // the same rain check.
        refreshView();
        if (storedWashCode.isEmpty()) {
            getCarWashCode();
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRainCheckWashCodeFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    /**
     * Maps null to an empty string and returns any other value unchanged.
     */
    private static String valueOrEmpty(String value) {
        return (value == null ? "" : value);
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        programName.setText(sWashPackageName);
        washCodeValue.setText(sWashCode);
        // The barcode is shown only when the app content's styles flag displayWashBarcode is
        // exactly Y and a barcode value exists; otherwise only the text code appears.
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        if (displayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // The barcode is drawn in the rain check's barcode type, as wide as its share of the screen.
            String codeType = sBarcodeType.isEmpty() ? "code39" : sBarcodeType;
            String barcodeImageUrl = "https://www.mobile-backend.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=" + codeType + "&sizefactor=5";
            // A digits-only width such as 80 is used as a percentage; empty or other text, such as
            // 80% or 0.8, falls back to 100. On a 1080-pixel-wide screen, 80 gives 1080 * 80 / 100
            // = 864 pixels. Multiplying before dividing keeps the integer result exact to the
            // pixel.
            int percentWidth = sBarcodePercentWidth.matches("[0-9]+") ? Integer.parseInt(sBarcodePercentWidth) : 100;
            ViewGroup.LayoutParams layoutParams = barcodeImageView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels * percentWidth / 100;
            barcodeImageView.setLayoutParams(layoutParams);
            // Picasso loads the rendered image asynchronously into the view, using the attached
            // context.
            Picasso.with(context).load(barcodeImageUrl).into(barcodeImageView);
        }
    }

    /**
     * Writes empty strings instead of removing the keys, because every reader here treats an empty
     * value as absent. commit writes synchronously, so the cleared state is saved before the
     * navigation that follows.
     */
    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK", "");
        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE", "");
        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_WASH_ID", "");
        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_PACKAGE_NAME", "");
        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE_TYPE", "");
        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE_PERCENT_WIDTH", "");
        editor.commit();
    }

    /**
     * Requests a code for sRainCheckWashId with source=RAINCHECK. The email and location come from
     * preferences, and the date is the device's local day as four-digit year, month and day.
     */
    private void getCarWashCode() {
        Log.i("INFO", "Get Car Wash Code... Rain Check Wash ID [" + sRainCheckWashId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmail = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");
        String localTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        // Each query value is URI-encoded except the app id and the date, whose format holds only
        // digits and hyphens.
        String getCarWashCodeUrl = "https://www.mobile-backend.example/ws/mobile/getcarwashcode.php" +
                "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmail) +
                "&raincheckid=" + Uri.encode(sRainCheckWashId) + "&localtime=" + localTime + "&source=RAINCHECK";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");
                try {
                    // When error is true, the server's errorMessage is shown. A missing error,
                    // washCode or barcodeValue key throws JSONException, which is only logged and
                    // leaves the placeholder on screen.
                    if (response.getBoolean("error")) {
                        displayWashCodeErrorAlert(response.getString("errorMessage"));
                    } else {
                        sWashCode = response.getString("washCode");
                        sBarcodeValue = response.getString("barcodeValue");

                        // All six fields are stored together with the code, so a later visit can
                        // rebuild the complete screen without the arguments map.
                        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK", sWashCode);
                        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE", sBarcodeValue);
                        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_WASH_ID", sRainCheckWashId);
                        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_PACKAGE_NAME", sWashPackageName);
                        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE_TYPE", sBarcodeType);
                        editor.putString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK_BARCODE_PERCENT_WIDTH", sBarcodePercentWidth);
                        editor.commit();

                        // The response can arrive after the view is destroyed. The code is stored
                        // either way, and refreshView runs only while a view exists.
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
                // Network or HTTP failures show a fixed message instead of a server text, through
                // the same dialog as server-reported errors.
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // Passing a null body to this constructor makes Volley send a GET request.
        JsonObjectRequest request = new JsonObjectRequest(getCarWashCodeUrl, null, responseListener, errorListener);
        // Caching is turned off so each call reaches the server.
        request.setShouldCache(false);
        // Sent once, never retried: a retry could redeem the rain check twice.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // The request goes on the app-wide Volley queue, which delivers both listeners on the main
        // thread, so they can touch views directly.
        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + getCarWashCodeUrl + "]");
    }

    private void displayWashCodeErrorAlert(String alertMessageString) {
        Log.i("INFO", "Display Wash Code Error Alert [" + alertMessageString + "]");
        // context is null after onDetach, when no dialog can be shown; the message then only
        // reaches the log above.
        if (context == null) {
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(alertMessageString);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                // Cancel returns to the rain check screen. The activity check matters because the
                // fragment can be detached by the time the button is tapped.
                if (getActivity() != null) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashRainCheck", "", false, null);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                // ACTION_DIAL opens the dialer with the support number filled in and needs no call
                // permission.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:555-555-0100"));
                startActivity(intent);
            }
        });
        alertDialog.show();
    }
}
