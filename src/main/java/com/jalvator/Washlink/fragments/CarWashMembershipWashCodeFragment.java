/*
 * Shows a car wash membership wash code, and optionally a barcode image, after check-in. The code
 * is fetched once from a web service and kept in shared preferences, so that returning to the
 * screen restores it instead of requesting a new one. onViewCreated reads the selected program,
 * service and name from the fragment arguments, lets any stored code override them, draws the
 * screen through refreshView, and calls getCarWashCode only when nothing is stored. The response
 * listener updates the fields, redraws and persists the code with the selection, while the
 * finished button and the error alert send the user back to the check-in fragment, the finished
 * path first clearing the stored state through resetStoredParameters. onStart raises window
 * brightness for barcode display, and onStop puts back the value captured in onStart.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CarWashMembershipWashCodeFragment extends Fragment {
    // This is the Fragment for viewing the wash code generated when checking in for the Car Wash Membership program.

    // Class Variables
    Context context;
    /**
     * These views are looked up in onViewCreated and must be assigned before refreshView first
     * runs, because refreshView writes to programName, washCodeValue and barcodeImageView
     * directly.
     */
    TextView programName;
    TextView washCodeValue;
    ImageView barcodeImageView;
    Button finishedButton;

    /**
     * Selected service, program and name come from the fragment arguments and are replaced by
     * stored values when an earlier code exists. They are written back to preferences on a
     * successful response, and the program ID decides whether the finished button asks for
     * confirmation.
     */
    String sCarWashProgramId;
    String sCarWashServiceId;
    String sCarWashProgramName;

    /**
     * Window brightness captured in onStart and put back in onStop. A negative platform value
     * means no override, so restoring it returns control to the system setting.
     */
    float currentScreenBrightness;
    /**
     * Holds a dots placeholder until the server replies, or the stored code when one exists.
     */
    String sWashCode;
    /**
     * An empty value means no barcode is drawn, since refreshView requires a non-empty value.
     */
    String sBarcodeValue;
    /**
     * Receives the downloaded background image. It is assigned before the image request starts so
     * the Picasso callback can use it.
     */
    FrameLayout frameLayout;

    /**
     * Depending on platform level, either overload or both may be called for one attach. Both
     * route through onAttachToContext, so the stored context ends up the same.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    /**
     * Kept until onDetach clears it. Dialogs and animations created in this fragment use it.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_car_wash_membership_wash_code, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onViewCreated...");
        // All setup below sits in one try block, so a JSONException from a missing styles or
        // carwashmembership object ends the remaining steps, including the button listener and the
        // wash code request.
        try {
            // Set the view background image...
            String viewBackgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout. It only receives Picasso's bitmap,
            // whose drawable is then set as the container background.
            final ImageView backgroundImageView = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_car_wash_membership_wash_code_container);

            Picasso.with(view.getContext()).load(viewBackgroundImageUrl).into(backgroundImageView, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + viewBackgroundImageUrl + "]");
                    String viewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blur is applied when the setting is absent or equals "Y". Any other value
                    // uses the sharp image.
                    if (viewBackgroundImageBlur.isEmpty() || (!viewBackgroundImageBlur.isEmpty() && viewBackgroundImageBlur.equals("Y"))) {
                        // Blur a downscaled copy of the image, then scale it back up; fall back to the plain image when memory runs out...
                        try {
                            Bitmap originalBitmap = ((BitmapDrawable) backgroundImageView.getDrawable()).getBitmap();
                            // Blurring a quarter-size copy costs less work and memory. For
                            // example, 1080×1920 shrinks to 270×480, is blurred, and is scaled ×4
                            // back to 1080×1920. Truncation can lose a pixel: a width of 1081
                            // becomes 270 and then 1080.
                            Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() * 0.25), (int) (originalBitmap.getHeight() * 0.25), false);
                            Bitmap blurredBitmap = AppManager.getInstance().blurImage(resizedBitmap);
                            Bitmap regularBitmap = Bitmap.createScaledBitmap(blurredBitmap, (int) (blurredBitmap.getWidth() * 4.0), (int) (blurredBitmap.getHeight() * 4.0), false);
                            backgroundImageView.setImageBitmap(regularBitmap);
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }catch (OutOfMemoryError error) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + error.getMessage() + "]");
                            frameLayout.setBackground(backgroundImageView.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImageView.getDrawable());
                    }
                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });

            String carWashLogoImageUrl = AppManager.getInstance().appContent.getJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            ImageView carWashLogoImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_app_logo);
            // optString returns an empty string for a missing key, so the logo request is skipped
            // when no URL is configured.
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(carWashLogoImageView);
            }

            programName = (TextView) view.findViewById(R.id.text_car_wash_membership_program_name);
            // Placeholder shown by the first refreshView until a code arrives. The barcode stays
            // blank while its value is empty.
            sWashCode = ".....";
            sBarcodeValue = "";

            // Get the value(s) passed through the Bundle by the Activity that instantiated this Fragment...
            HashMap<String, String> parametersMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
            if (parametersMap != null) {
                sCarWashServiceId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID");
                sCarWashProgramId = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
                sCarWashProgramName = parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
            }

            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            String storedWashCode = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE","");
            String storedWashBarcode = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_BARCODE","");
            String storedServiceId = sharedPreferences.getString("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID","");
            String storedProgramId = sharedPreferences.getString("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID","");
            String storedProgramName = sharedPreferences.getString("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME","");

            // A stored code means a check-in is still open. Its saved selection takes precedence
            // over the new arguments, so the same code and program are shown again.
            if (!storedWashCode.isEmpty()) {
                // If user has previously checked in but is viewing this screen again, restore the stored parameters...
                Log.i("INFO", "Restoring Wash Code View... Wash Code [" + storedWashCode + "], Program ID [" + storedProgramId + "], Program Name [" + storedProgramName +"]");
                sWashCode = storedWashCode;
                sBarcodeValue = storedWashBarcode;
                sCarWashServiceId = storedServiceId;
                sCarWashProgramId = storedProgramId;
                sCarWashProgramName = storedProgramName;
            }

            washCodeValue = (TextView) view.findViewById(R.id.text_car_wash_membership_wash_code);
            barcodeImageView = (ImageView) view.findViewById(R.id.img_car_wash_membership_barcode);

            finishedButton = (Button) view.findViewById(R.id.button_car_wash_membership_finished);
            finishedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed FINISHED...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    // The vacuum program returns to check-in at once. Every other program first
                    // asks whether the code was used.
                    if (sCarWashProgramId.equals("vacuum")) {
                        resetStoredParameters();
                        ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                    } else {
                        // "No" only dismisses, leaving the stored code so the screen shows it
                        // again later. "Yes" clears the stored values and then navigates.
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
                                // Clearing before navigating ensures the next visit to this screen
                                // requests a fresh code instead of restoring this one.
                                resetStoredParameters();

                                // Display the "Car Wash Membership Check-In" Fragment...
                                ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                            }
                        });
                        alertDialog.show();
                    }
                }
            });

            // Draws the placeholder or the restored code immediately. The response listener calls
            // refreshView again when a new code arrives.
            refreshView();
            // Requests a code only when none was stored, so reopening the screen never asks the
            // server for a second code.
            if (storedWashCode.isEmpty()) {
                getCarWashCode(sCarWashProgramId, sCarWashServiceId);
            }

            TextView thankYouTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_thank_you);
            TextView instructionsTextView = (TextView) view.findViewById(R.id.text_car_wash_membership_instructions);

            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            String carWashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");

            // Colors are applied only when the string contains "rgb". AppManager.getColorWithRGB
            // turns it into a color int for the four text views.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                thankYouTextView.setTextColor(textColor);
                programName.setTextColor(textColor);
                instructionsTextView.setTextColor(textColor);
                washCodeValue.setTextColor(textColor);
            }

            if (!carWashMembershipButtonColor.isEmpty() && carWashMembershipButtonColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(carWashMembershipButtonColor);
                GradientDrawable oGradientDrawable = new GradientDrawable();
                // An 8dp corner radius converted to pixels by AppManager, on a solid rectangle
                // filled with the configured button color.
                oGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                oGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                oGradientDrawable.setColor(buttonColor);
                finishedButton.setBackground(oGradientDrawable);
            }

            // The left animation instance is shared by three text views, so they slide in
            // together.
            Animation topAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation leftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            carWashLogoImageView.startAnimation(topAnimation);
            thankYouTextView.startAnimation(leftAnimation);
            programName.startAnimation(leftAnimation);
            instructionsTextView.startAnimation(leftAnimation);

            finishedButton.startAnimation(bottomAnimation);
        } catch (JSONException e) {
            // Logged only. Views already configured before the failing step keep their state.
            Log.e("ERROR", "Exception [" + e.getClass().getSimpleName() + "] Occurred... Message [" + e.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStart...");
        super.onStart();

        // Retrieve the current screen brightness...
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        this.currentScreenBrightness = layoutParams.screenBrightness;

        JSONObject styles = AppManager.getInstance().appContent.optJSONObject("styles");
        // Missing styles or setting means no brightness change.
        String displayWashBarcode = styles != null ? styles.optString("displayWashBarcode") : "";
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y")) {
            // Set the screen brightness to 100%...
            layoutParams.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onStop...");
        super.onStop();

        // Restore the screen brightness to what it was prior to the view being displayed...
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Runs whether or not onStart raised brightness. Without an override it just writes back
        // the same value.
        layoutParams.screenBrightness = this.currentScreenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMembershipWashCodeFragment onDetach...");
        super.onDetach();
        // This is why displayWashCodeErrorAlert checks context for null before building its
        // dialog.
        this.context = null;
    }

    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        // A null program name shows as empty text.
        programName.setText(sCarWashProgramName);
        washCodeValue.setText(sWashCode);
        String displayWashBarcode = AppManager.getInstance().appContent.optJSONObject("styles").optString("displayWashBarcode");
        // The barcode needs the display setting "Y" and a non-empty value, so the placeholder
        // state never requests an image. The value is appended to a Code 39 image service URL
        // along with size and orientation parameters.
        if (!displayWashBarcode.isEmpty() && displayWashBarcode.equals("Y") && !sBarcodeValue.isEmpty()) {
            // Use the barcode conversion service to construct an image from the barcode value and render in the ImageView...
            String barcodeImageUrl = "https://www.mobile-backend.example/lib/barcode/barcode.php?text=" + sBarcodeValue + "&size=100&orientation=horizontal&codetype=code39&sizefactor=5";
            // When the condition fails, the ImageView keeps whatever it already showed.
            Picasso.with(barcodeImageView.getContext()).load(barcodeImageUrl).into(barcodeImageView);
        }
        Log.i("INFO", "Display Barcode [" + displayWashBarcode + "], Barcode Value [" + sBarcodeValue + "]");
    }

    private void resetStoredParameters() {
        Log.i("INFO", "Reset Stored Parameters");
        // Empty strings are written rather than keys removed. Readers default to "" and test
        // isEmpty, so both mean "no open check-in". commit writes synchronously, so the cleared
        // values are in place before the caller navigates away.
        SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_WASH_CODE","");
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_WASH_BARCODE","");
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID","");
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID","");
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME","");
        sharedPreferencesEditor.commit();
    }

    @SuppressWarnings("deprecation")
    private void displayWashCodeErrorAlert(String alertMessageString) {
        Log.i("INFO", "Display Wash Code Error Alert [" + alertMessageString + "]");

        // The response can arrive after onDetach has cleared context. The dialog then falls back
        // to the Activity, and is skipped when neither is available.
        Context alertContext = null;
        if (context != null) {
            alertContext = context;
        } else if (getActivity() != null) {
            alertContext = getActivity();
        } else {
            return;
        }

        // Both buttons leave preferences untouched. Neither error path persists anything, so there
        // is no stored code to clear.
        final AlertDialog alertDialog = new AlertDialog.Builder(alertContext).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage(alertMessageString);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();

                // Display the "Car Wash Membership Check-In" Fragment...
                if (getActivity() != null) {
                    ((TabsActivity) getActivity()).displayFragment("CarWashMembershipCheckIn", "", false, null);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call Support", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                // Opens the phone dialer after the dialog closes.
                callSupport();
            }
        });
        alertDialog.show();
    }

    private void callSupport() {
        Log.i("INFO", "Call Support...");
        // ACTION_DIAL only opens the dialer with the number filled in. The user places the call,
        // and no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:555-555-0100"));
        startActivity(intent);
    }

    private void getCarWashCode(String selectedProgramId, String selectedServiceId) {
        Log.i("INFO", "Get Car Wash Code... Program ID [" + selectedProgramId + "], Service ID [" + selectedServiceId + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Both default to an empty string if never saved and are then sent as empty parameters.
        String userEmail = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS","");
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID","");

        // Only the device's local date is sent, formatted in its default time zone as
        // "yyyy-MM-dd", for example "2024-03-05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String localTime = simpleDateFormat.format(new Date());

        // Uri.encode protects the user-supplied values. For example, "a b&c" becomes "a%20b%26c",
        // so it cannot break the query string.
        String getCarWashCodeUrl = "https://www.mobile-backend.example/ws/mobile/getcarwashcode.php" +
                "?appid=" + AppManager.getInstance().getAppId() + "&locationid=" + Uri.encode(locationId) + "&email=" + Uri.encode(userEmail) +
                "&programid=" + Uri.encode(selectedProgramId) + "&serviceid=" + Uri.encode(selectedServiceId) + "&localtime=" + localTime;

        Response.Listener<JSONObject> getCarWashCodeResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Get Car Wash Code) = [" + response.toString() + "]");

                try {
                    // A missing "error", "errorMessage", "washCode" or "barcodeValue" key throws
                    // JSONException. The catch below only logs it, so no alert is shown and
                    // nothing is persisted.
                    boolean error = response.getBoolean("error");
                    if (error) {
                        String errorMessage = response.getString("errorMessage");
                        displayWashCodeErrorAlert(errorMessage);
                    } else {
                        final String washCode = response.getString("washCode");
                        final String barcodeValue = response.getString("barcodeValue");

                        // While attached, the update runs through the activity's UI thread. After
                        // detach it writes the fields directly, and refreshView still uses the
                        // view references from onViewCreated.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                                    sWashCode = washCode;
                                    sBarcodeValue = barcodeValue;
                                    refreshView();
                                }
                            });
                        } else {
                            Log.i("INFO", "Update Wash Code Value [" + washCode + "], Barcode Value [" + barcodeValue + "]");
                            sWashCode = washCode;
                            sBarcodeValue = barcodeValue;
                            refreshView();
                        }

                        // Persist the wash code value and selected service and program, then use the program ID to increment the Yelp
                        // review prompt user interaction count value if the Vacuum only service was not selected...
                        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_WASH_CODE", washCode);
                        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_WASH_BARCODE", barcodeValue);
                        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_SELECTED_SERVICE_ID", sCarWashServiceId);
                        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID", sCarWashProgramId);
                        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME", sCarWashProgramName);
                        // Each non-vacuum code raises the review-prompt count by one, starting
                        // from 0 when unset. For example, a stored 2 becomes 3.
                        if (!sCarWashProgramId.equals("vacuum")) {
                            int yelpReviewPromptInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",0);
                            yelpReviewPromptInteractionCount = yelpReviewPromptInteractionCount + 1;
                            sharedPreferencesEditor.putInt("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT",yelpReviewPromptInteractionCount);
                        }
                        sharedPreferencesEditor.commit();
                    }
                } catch (JSONException e){
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                }
            }
        };

        // Network or HTTP failures show one generic message, with the same Cancel and Call Support
        // choices as a server-reported error.
        Response.ErrorListener getCarWashCodeErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Car Wash Code)... Error Message [" + error.getMessage() + "]");
                displayWashCodeErrorAlert("An unexpected error occurred when retrieving your wash code. Please confirm you have an active Internet connection and try again or contact our support if the error persists.");
            }
        };

        // A null body makes Volley send a GET with the query string built above.
        JsonObjectRequest getCarWashCodeJsonObjectRequest = new JsonObjectRequest(getCarWashCodeUrl, null, getCarWashCodeResponseListener, getCarWashCodeErrorListener);
        // Caching is off, so each call reaches the server instead of reusing an earlier response.
        getCarWashCodeJsonObjectRequest.setShouldCache(false);
        getCarWashCodeJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
        // Returns at once. The listeners above run later when Volley delivers the result.
        AppManager.getInstance().httpRequestQueue.add(getCarWashCodeJsonObjectRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + getCarWashCodeUrl + "]");
    }
}
