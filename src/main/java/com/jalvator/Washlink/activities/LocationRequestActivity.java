package com.jalvator.Washlink.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

/**
 * Last onboarding step: explains why the app uses the location and asks for the permission.
 * Whatever the answer, onboarding is then complete and the tabs are shown.
 */
public class LocationRequestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_request);
        Log.i("INFO", "Inside LocationRequestActivity onCreate...");

        LinearLayout container = (LinearLayout) findViewById(R.id.activity_location_request);
        container.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        TextView titleTextView = (TextView) findViewById(R.id.text_location_request_title);
        titleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE"));
        TextView descriptionTextView = (TextView) findViewById(R.id.text_location_request_description);
        descriptionTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION"));

        Button noButton = (Button) findViewById(R.id.button_location_request_no);
        noButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO"));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed NO THANKS");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                completeOnboarding();
            }
        });

        Button yesButton = (Button) findViewById(R.id.button_location_request_yes);
        yesButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES"));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed CONFIRM MY LOCATION");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10000);
            }
        });

        AppManager.getInstance().configureHeaderFont(this, titleTextView);
        AppManager.getInstance().configureActionButtonFont(this, noButton);
        AppManager.getInstance().configureActionButtonFont(this, yesButton);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Location Permission Request Answered... Request Code [" + requestCode + "]");
        if (requestCode == 10000) {
            completeOnboarding();
        }
    }

    private void completeOnboarding() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_ONBOARDING", true);
        editor.commit();
        startActivity(new Intent(this, TabsActivity.class));
        finish();
    }
}
