/*
 * Shows a running count-up timer for a member timer wash that has started. The start time is kept
 * in shared preferences, so leaving and coming back continues from the same moment. The tick
 * runnable redraws elapsed minutes and seconds once a second, from onStart until onStop. Finished
 * resets every KEY_MEMBER_QR_CODE_TIMER_* value, including the start timestamp, and opens the
 * member summary.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import java.util.Locale;

/**
 * A member's per-minute timer wash that has started, after CarWashServicesQrCodeTimerCountUpFragment:
 * the program and the time since the wash started, counting up until the user taps Finished,
 * which clears the stored member timer state.
 */
public class CarWashMemberClubQrCodeTimerCountUpFragment extends Fragment {

    Context context;
    TextView textElapsedTime;
    /**
     * Wall-clock milliseconds at which the wash started; a stored 0 means no start has been
     * recorded.
     */
    long startTimestamp;
    /**
     * Bound to the main looper so that tick may update the TextView.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Clamped at zero in case the clock moves back before the stored start. For example,
            // 125000 ms elapsed gives 125 s, shown as 02:05; minutes are not wrapped into hours,
            // so 75 minutes shows as 75:00.
            long seconds = Math.max(0, (System.currentTimeMillis() - startTimestamp) / 1000);
            textElapsedTime.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Reposts itself each second; onStop removes it, which is the only thing that ends the
            // loop.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onAttach(Context)...");
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onAttach(Activity)...");
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_member_club_qr_code_timer_count_up, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onViewCreated...");

        HashMap parametersMap = (HashMap) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");
        TextView textProgramName = (TextView) view.findViewById(R.id.text_car_wash_member_club_count_up_program_name);
        textProgramName.setText((String) parametersMap.get("com.jalvator.Washlink.KEY_SELECTED_PROGRAM_NAME"));

        // The wash started when this screen was first shown; a returning user sees the same start.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        startTimestamp = sharedPreferences.getLong("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_START_TIMESTAMP", 0);
        // A zero value, whether it was never set or was reset by Finished, starts a new timer now.
        if (startTimestamp == 0) {
            startTimestamp = System.currentTimeMillis();
            sharedPreferences.edit().putLong("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_START_TIMESTAMP", startTimestamp).commit();
        }

        textElapsedTime = (TextView) view.findViewById(R.id.text_car_wash_member_club_count_up_elapsed_time);

        Button finishedButton = (Button) view.findViewById(R.id.button_car_wash_member_club_count_up_finished);
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed FINISHED...");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                SharedPreferences.Editor editor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                // Values are reset to empty strings and false rather than removed, and the
                // timestamp goes back to 0, so the next count-up starts fresh.
                editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_ID", "");
                editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PROGRAM_NAME", "");
                editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_PLAN_ID", "");
                editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_VEHICLE_ID", "");
                editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_DISCOUNT_CLUB_ORDER_REFERENCE_ID", "");
                editor.putString("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_TRANSACTION_ID", "");
                editor.putBoolean("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_STARTED", false);
                editor.putLong("com.jalvator.Washlink.KEY_MEMBER_QR_CODE_TIMER_COUNT_UP_START_TIMESTAMP", 0);
                editor.commit();
                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting at once draws the elapsed time immediately instead of waiting a second.
        handler.post(tick);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the self-reposting tick so that it does not keep updating a view that is no longer
        // shown.
        handler.removeCallbacks(tick);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubQrCodeTimerCountUpFragment onDetach...");
        super.onDetach();
        this.context = null;
    }
}
