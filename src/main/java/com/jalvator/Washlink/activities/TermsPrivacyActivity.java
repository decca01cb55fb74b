package com.jalvator.Washlink.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;

import org.json.JSONObject;

/**
 * The operator's terms of use and privacy policy (app content "termsprivacy"), opened from the
 * sign-up screen; back returns to it.
 */
public class TermsPrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_privacy);
        Log.i("INFO", "Inside TermsPrivacyActivity onCreate...");

        JSONObject termsPrivacy = AppManager.getInstance().appContent.optJSONObject("termsprivacy");
        TextView titleTextView = (TextView) findViewById(R.id.text_terms_privacy_title);
        TextView bodyTextView = (TextView) findViewById(R.id.text_terms_privacy_body);
        if (termsPrivacy != null) {
            titleTextView.setText(termsPrivacy.optString("title"));
            bodyTextView.setText(termsPrivacy.optString("body"));
        }

        ImageView backButton = (ImageView) findViewById(R.id.img_terms_privacy_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                finish();
            }
        });

        AppManager.getInstance().configureHeaderFont(this, titleTextView);
    }
}
