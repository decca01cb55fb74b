/*
 * Shows the member-club QR activation screen. It reads a serializable parameter map from the
 * fragment's arguments and saves the discount-club details and any extras order reference id to
 * shared preferences. It then fills in the logo, program name, instructions and scan button using
 * the app content JSON held by AppManager. The scan button sends the same map, now carrying the
 * stored extras order reference id, to TabsActivity so it can show the scan fragment. The context
 * saved at attach is used for Picasso and for loading animations, and it is cleared on detach.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

/**
 * The platform Fragment class and onAttach(Activity) are deprecated on newer API levels, so the
 * warnings are silenced for the whole class.
 */
@SuppressWarnings("deprecation")
public class CarWashMemberClubQrCodeAutomaticFragment extends Fragment {

    /**
     * Host context, set by both onAttach overloads and set back to null in onDetach; view setup
     * reads it for image loading and animations.
     */
    Context context;
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Context)...");
        onAttachToContext(context);

    }

    /**
     * Before API 23 only this overload exists, so it is what sets the context there; on later
     * levels the base onAttach(Context) may also call it, assigning the same host twice.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onAttach(Activity)...");
        onAttachToContext(activity);

    }

    private void onAttachToContext(Context context) {

        //Pass context to field member to use in other methods
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreate...");

    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_automatic, container, false);

    }

    // Fill in the views, store the program data and style the scan button
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        String programId, programName, planId, vehicleId, orderReferenceId, discountClub;
        String posType, extrasOrderReferenceId;

        final HashMap<String, Object> parametersMap;

        ImageView imageLogo;
        TextView textProgramName;
        Button button;
        GradientDrawable gradientDrawable;

        SharedPreferences.Editor editor;

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onViewCreated...");

        //Get the parameterMap from calling activity through arguments
        parametersMap = (HashMap<String, Object>) this.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        //Get shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        //Collect all data received from calling activity
        programId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        // Each value is cast to String, so a non-String entry throws ClassCastException here.
        programName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
        planId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        vehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        orderReferenceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");
        discountClub = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB");
        posType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        // The extras id is optional; an empty string stands for none, so the isEmpty check below
        // can skip the save.
        if(parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID") != null) {

            extrasOrderReferenceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID");

        }
        else {

            extrasOrderReferenceId = "";

        }

        // If Discount Club is enabled, save all the discount club required parameters into shared preferences
        if(discountClub.equals("Y")) {

            // Runs only for the exact text "Y", and discountClub must not be null. commit writes
            // synchronously, so the values are stored before the scan button can be pressed.
            editor = sharedPreferences.edit();

            editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_ID", programId);
            editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PROGRAM_NAME", programName);
            editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_PLAN_ID", planId);
            editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_VEHICLE_ID", vehicleId);
            editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_ORDER_REFERENCE_ID", orderReferenceId);
            editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_DISCOUNT_CLUB_POS_TYPE", posType);
            editor.commit();

        }

        // An empty id leaves any earlier stored id in place. Example: a visit with "A" stores A; a
        // later visit with no extras id stores nothing, and the map is still given "A" from
        // preferences.
        if(!extrasOrderReferenceId.isEmpty()) {

            // If an Extras Order Reference Id was received, save it locally into shared preferences
            editor = sharedPreferences.edit();
            editor.putString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", extrasOrderReferenceId);
            editor.commit();

        }

        // Always fetch the Extras Order Reference Id from local shared preferences
        parametersMap.put("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_EXTRAS_ORDER_REFERENCE_ID", sharedPreferences.getString("com.jalvator.Washlink.KEY_QR_CODE_AUTOMATIC_MEMBER_EXTRAS_ORDER_REFERENCE_ID", ""));

        //Get parameters from appContent
        String carWashLogoImageUrl;
        String colorStart, colorEnd;
        int colorStartInt, colorEndInt;
        boolean validColorStart, validColorEnd;

        // optJSONObject returns null when "carwashmembership" is missing, which would throw on
        // optString; a missing URL key gives an empty string.
        carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");

        //Update imageImageLogo src
        imageLogo = (ImageView) view.findViewById(R.id.img_car_wash_member_club_app_logo);
        // Blank or whitespace-only URLs skip Picasso, so the layout's own image stays.
        if(!carWashLogoImageUrl.trim().isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(imageLogo);
        }

        //Update pagesubtitle
        textProgramName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        textProgramName.setText(programName);

        //Get scan QR Code button and define onClickListener
        button = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        // The listener captures the final parametersMap, including the extras id written just
        // above.
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The host is cast to TabsActivity, so this fragment only works inside
                        // that activity; the map goes to the scan fragment unchanged.
                        Log.i("INFO", "Pressed SCAN QR CODE...");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeAutomaticScan", "", false, parametersMap);

                    }
                }
        );

        //Get button colors from appContent styles
        colorStart = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        // Both colors come from the "styles" object, which must exist or optJSONObject returns
        // null and optString throws.
        colorEnd = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        //Are colorStart and colorEnd valid rgb values?
        validColorStart = (colorStart != null && !"null".equals(colorStart) && !colorStart.isEmpty() &&
                (colorStart.indexOf("rgb") >= 0));

        validColorEnd = (colorEnd != null && !"null".equals(colorEnd) && !colorEnd.isEmpty() &&
                (colorEnd.indexOf("rgb") >= 0));

        // A color counts only if it is non-empty, is not the text "null" (what optString gives for
        // a JSON null) and contains "rgb". Example: "rgb(0,120,255)" passes while "#0078FF" fails;
        // if either color fails, the layout's button background is kept.
        if (validColorStart == true && validColorEnd == true) {

            colorStartInt = AppManager.getInstance().getColorWithRGB(colorStart);

            colorEndInt = AppManager.getInstance().getColorWithRGB(colorEnd);

            int[] gradientColors = {colorStartInt, colorEndInt};

            // TOP_BOTTOM runs the gradient vertically, start color at the top and end color at the
            // bottom.
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
            // The corner radius is given in dp and converted to pixels so it looks the same across
            // screen densities.
            gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);

            button.setBackground(gradientDrawable);

        }

        //Reference all animation styles to use with Views
        Animation animationIn, animationInLeft, animationInBottom;

        TextView textViewThankYou;
        TextView textViewInstructionsQrCodeActivation;

        // These loads use the context saved at attach, which is still set while the view is being
        // created.
        animationIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        animationInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        animationInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        textViewThankYou = (TextView) view.findViewById(R.id.text_car_wash_member_club_thank_you);
        textViewInstructionsQrCodeActivation = (TextView) view.findViewById(R.id.text_car_wash_member_club_instructions);

        String qrCodeActivationInstructionsWashClub = AppManager.getInstance().appContent.optJSONObject("styles").optString("qrCodeActivationInstructionsWashClub");
        // An empty styles value falls back to these built-in English instructions.
        if(qrCodeActivationInstructionsWashClub.isEmpty()) {
            qrCodeActivationInstructionsWashClub = "Ready to start your wash?\n\n" +
                    "Just press the button below\n" +
                    "when the wash is available\n" +
                    "and scan the QR code\n" +
                    "on the payment kiosk";
        }
        textViewInstructionsQrCodeActivation.setText(qrCodeActivationInstructionsWashClub);

        // animationInLeft is one Animation object started on three views, so those views slide in
        // together.
        imageLogo.startAnimation(animationIn);
        textViewThankYou.startAnimation(animationInLeft);
        textProgramName.startAnimation(animationInLeft);
        textViewInstructionsQrCodeActivation.startAnimation(animationInLeft);

        button.startAnimation(animationInBottom);

        String speakTextMemberWashRedemptionQrCodeAutomatic = AppManager.getInstance().appContent.optJSONObject("styles").optString("speakTextMemberWashRedemptionQrCodeAutomatic");
        // Speech runs only when text is configured, and it runs again each time the view is
        // recreated.
        if(!speakTextMemberWashRedemptionQrCodeAutomatic.isEmpty()) {
            AppManager.getInstance().speakText(speakTextMemberWashRedemptionQrCodeAutomatic);
        }

    }

    @Override
    public void onStart() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStart...");

        // onStart and onStop only log and defer to the base class.
        super.onStart();

    }

    @Override
    public void onStop() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onStop...");

        super.onStop();

    }

    @Override
    public void onDetach() {

        Log.i("INFO", "Inside CarWashMemberClubQrCodeAutomaticFragment onDetach...");

        super.onDetach();

        // Clears the host reference so the detached fragment no longer holds the activity; any
        // later use of context would get null.
        context = null;

    }

}
