/*
 * Records the chosen member timer program and offers the QR scan step. onViewCreated reads the
 * program, plan, vehicle and discount-club order reference from the arguments and commits them to
 * preferences before drawing anything. The scan button then passes the same arguments map on
 * unchanged.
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
import android.widget.Button;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

/**
 * A member's per-minute timer wash, after CarWashServicesQrCodeTimerFragment: stores the program
 * in the KEY_MEMBER_QR_CODE_TIMER_* preferences so CarWashMemberClubPostCheckInFragment can resume
 * it, shows the program, and hands the same parameters to the QR scan screen.
 */
public class CarWashMemberClubQrCodeTimerFragment extends Fragment {

    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Context)...");
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onViewCreated...");

        // The map is final because the scan button's listener hands this same map object to the
        // scan screen.
        final HashMap<String, Object> parametersMap = (HashMap<String, Object>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        String programId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_ID");
        String programName = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME");
        String planId = (String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PLAN_ID");
        String vehicleId = (String) parametersMap.get("com.jalvator.Washlink.KEY_VEHICLE_ID");
        String discountClubOrderReferenceId = (String) parametersMap.get("com.jalvator.Washlink.KEY_CAR_WASH_MEMBER_DISCOUNT_CLUB_ORDER_REFERENCE_ID");

        // Saved so CarWashMemberClubPostCheckInFragment resumes this timer wash; a missing value is stored as "".
        SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", programId == null ? "" : programId);
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", programName == null ? "" : programName);
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", planId == null ? "" : planId);
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", vehicleId == null ? "" : vehicleId);
        editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", discountClubOrderReferenceId == null ? "" : discountClubOrderReferenceId);
        // commit writes synchronously, so the values are stored before the user can reach the scan
        // step.
        editor.commit();

        TextView textProgramName = (TextView) view.findViewById(R.id.text_car_wash_member_club_program_name);
        // The program name comes from the arguments and may be null, which leaves the text empty,
        // while the stored copy is an empty string.
        textProgramName.setText(programName);

        Button buttonScanQrCode = (Button) view.findViewById(R.id.button_car_wash_member_club_scan_qr_code);
        // The scan screen receives the same map object, not a copy, with all keys intact.
        buttonScanQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed SCAN QR CODE...");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubQrCodeTimerScan", "", false, parametersMap);
            }
        });
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerFragment onDetach...");
        super.onDetach();
        context = null;
    }
}
