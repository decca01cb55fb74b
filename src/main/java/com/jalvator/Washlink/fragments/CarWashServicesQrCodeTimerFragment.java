/*
 * Shows the QR-code timer screen for a chosen wash program. It reads the order details passed in
 * the fragment's arguments, writes them to shared preferences, fills in the logo and program name,
 * and slides the views in. Pressing the scan button asks the hosting TabsActivity to show the scan
 * screen and passes it the same parameter map. The attached context is kept in a field from attach
 * until detach and is used for image and animation loading.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

public class CarWashServicesQrCodeTimerFragment extends Fragment {

    FrameLayout frameLayout;
    /**
     * Set by whichever attach overload runs and cleared in onDetach, so it is non-null only while
     * the fragment is attached.
     */
    Context context;

    /**
     * Both overloads store the context the same way, so it does not matter which one the platform
     * calls, or whether both run.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");

        // Passing false leaves attaching the view to the fragment manager; passing true would add
        // it to the container a second time.
        View view = inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer,
                container,
                false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");

        // The fragment must be created with arguments holding a HashMap under this key, or the
        // next lines throw a NullPointerException.
        HashMap parametersMap = (HashMap)getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        //extract the values from the parameterMap
        String orderReferenceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_ORDER_REFERENCE_ID");
        // Each value is cast to String, so a non-String value throws ClassCastException, while an
        // absent key just yields null.
        String programId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String programName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
        String transactionId = (String) parametersMap.get("com.jalvator.Washlink.KEY_TRANSACTION_ID");
        String posType = (String) parametersMap.get("com.jalvator.Washlink.KEY_POS_TYPE");

        //save the values so they can be read from other screens
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences(
            "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PROGRAM_ID", programId);
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PROGRAM_NAME", programName);
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", transactionId);
        sharedPreferencesEditor.putString("com.jalvator.Washlink.KEY_QR_CODE_TIMER_POS_TYPE", posType);
        // commit writes synchronously, so the values are stored before the user can press scan; a
        // null value passed to putString removes that key instead of storing it.
        sharedPreferencesEditor.commit();

        // optString returns an empty string when the logo key is absent, which the check below
        // treats as no logo; a missing carwashservices object would make optJSONObject return null
        // and throw here.
        String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashservices").
            optString("carWashLogoImageUrl");

        ImageView imgLogo = (ImageView)view.findViewById(R.id.img_car_wash_services_app_logo);
        // Trimming first means a URL of only spaces is also skipped, leaving the image view with
        // its layout default.
        if (!carWashLogoImageUrl.trim().isEmpty()) {
            Picasso.with(context).load(carWashLogoImageUrl).into(imgLogo);
        }

        TextView textProgramName = (TextView)view.findViewById(R.id.text_car_wash_services_program_name);
        textProgramName.setText(programName);

        Button buttonScanQrCode = (Button)view.findViewById(R.id.button_car_wash_services_scan_qr_code);
        buttonScanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashServicesQrCodeTimerScan",
                    "", false, parametersMap);
            }
        });

        //load the animations
        Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
        // One left-slide instance is started on three views below, so those views move in step on
        // a shared timeline.
        Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
        Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

        TextView textThankYou = (TextView)view.findViewById(R.id.text_car_wash_services_thank_you);
        TextView textInstructions = (TextView)view.findViewById(R.id.text_car_wash_services_instructions);

        // Animations start only after all views are looked up, so the logo, texts and button begin
        // together.
        imgLogo.startAnimation(slideInTopFadeInAnimation);
        textThankYou.startAnimation(slideInLeftFadeInAnimation);
        textProgramName.startAnimation(slideInLeftFadeInAnimation);
        textInstructions.startAnimation(slideInLeftFadeInAnimation);
        buttonScanQrCode.startAnimation(slideInBottomFadeInAnimation);
    }

    @Override
    public void onStart(){
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop(){
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");

        super.onDetach();

        //don't hold on to the reference
        context = null;
    }

}
