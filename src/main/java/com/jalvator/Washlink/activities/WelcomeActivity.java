package com.jalvator.Washlink.activities;

import android.content.Intent;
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
 * First-run greeting; Get Started leads on to choosing a favorite location.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Log.i("INFO", "Inside WelcomeActivity onCreate...");

        LinearLayout container = (LinearLayout) findViewById(R.id.activity_welcome);
        container.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

        TextView titleTextView = (TextView) findViewById(R.id.text_welcome_title);
        titleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_WELCOME"));
        TextView greetingLine1TextView = (TextView) findViewById(R.id.text_welcome_greeting_line_1);
        greetingLine1TextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_WELCOME_FRAGMENT_GREETING_LINE_1"));
        TextView greetingLine2TextView = (TextView) findViewById(R.id.text_welcome_greeting_line_2);
        greetingLine2TextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_WELCOME_FRAGMENT_GREETING_LINE_2"));

        Button getStartedButton = (Button) findViewById(R.id.button_welcome_get_started);
        getStartedButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_WELCOME_FRAGMENT_GET_STARTED"));
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed GET STARTED");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                startActivity(new Intent(WelcomeActivity.this, FavoriteLocationActivity.class));
            }
        });

        AppManager.getInstance().configureHeaderFont(this, titleTextView);
        AppManager.getInstance().configureActionButtonFont(this, getStartedButton);
    }
}
