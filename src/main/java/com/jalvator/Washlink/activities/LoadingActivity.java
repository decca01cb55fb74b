/*
 * Shows a donut progress meter while application content loads, then opens the tabs screen or the
 * welcome screen depending on a stored onboarding flag. onStart registers an inner receiver for
 * three content-received broadcasts and, on the first start only, calls applicationDidBecomeActive
 * with a loading source tag. Each broadcast adds to the shared percentage, clears its in-progress
 * flag and calls checkLoadingCompletion, which moves on once AppManager holds both app content and
 * menu items. The receiver is unregistered in onStop, so a later onStart rechecks completion
 * instead of loading again. NFC Text records from the launching intent or a new intent are decoded
 * and passed to AppManager.
 */
package com.jalvator.Washlink.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {

    /**
     * Percentage drawn on the meter, capped at 100 by the receiver: app content and menu items add
     * 50 each, and network app content adds 100. For example, app content then menu items gives 0,
     * then 50, then 100.
     */
    int loadingPercentComplete;
    BroadcastReceiver broadcastReceiver;
    DonutProgress donutProgressMeter;

    /**
     * In-progress flags cleared by the receiver when the matching broadcast arrives. onStart sets
     * the app content and menu item flags together and starts a load only when both are false.
     */
    boolean loadingNetworkAppContent = false;
    boolean loadingAppContent = false;
    boolean loadingMenuItems = false;

    // ---------------------------------------------------------------------------------------------
    /**
     * Initialize the LoadingActivity.
     * @param savedInstanceState Bundle
     */
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        Log.i("INFO", "Inside LoadingActivity onCreate...");

        loadingPercentComplete = 0;
        // The meter starts at zero, and both strokes are 8dp, converted to pixels for this view's
        // resources.
        donutProgressMeter = (DonutProgress) findViewById(R.id.donut_progress_loading);
        donutProgressMeter.setProgress(loadingPercentComplete);
        donutProgressMeter.setFinishedStrokeColor(Constants.LOADING_PROGRESS_COLOR);
        donutProgressMeter.setUnfinishedStrokeColor(Color.rgb(100, 100, 100));
        donutProgressMeter.setFinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setUnfinishedStrokeWidth(Utils.dp2px(donutProgressMeter.getResources(), 8));
        donutProgressMeter.setTextColor(Color.rgb(135, 135, 135));

        // NFC availability is only logged here; tag handling in onResume and onNewIntent does not
        // depend on it.
        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if ((mNfcAdapter == null) || (!mNfcAdapter.isEnabled())) {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is NOT Enabled!");
            Log.i("INFO", "----------------------");
        } else {
            Log.i("INFO", "----------------------");
            Log.i("INFO", "NFC Is Enabled!");
            Log.i("INFO", "----------------------");
        }

        // The powered-by text and logo are hidden and dimmed to 20% opacity, and no code in this
        // activity makes them visible again.
        TextView txtViewPoweredby = (TextView) findViewById(R.id.text_poweredby);
        ImageView imageViewLogo = (ImageView) findViewById(R.id.img_beaconmobilelogo);

        txtViewPoweredby.setVisibility(View.GONE);
        imageViewLogo.setVisibility(View.GONE);
        txtViewPoweredby.setAlpha(0.2f);
        imageViewLogo.setAlpha(0.2f);
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Start the LoadingActivity and broadcast receiver.
     */
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        Log.i("INFO", "Inside LoadingActivity onStart...");

        // Create an intent filter to listen for the web service content broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_MENU_ITEMS_RECEIVED");
        // A new receiver is built on every start. It holds this activity so it can update the
        // meter and flags directly.
        broadcastReceiver = new LoadingActivityReceiver(this);

        // Register the broadcast receiver with the intent filter object
        registerReceiver(broadcastReceiver, intentFilter);

        // Only the first start triggers a load. On a restart while loading is still pending, the
        // broadcasts that arrived during the stopped period were missed, so completion is checked
        // directly against AppManager instead.
        if ((!loadingAppContent) && (!loadingMenuItems) ) {
            loadingAppContent = true;
            loadingMenuItems = true;
            applicationDidBecomeActive("com.jalvator.Washlink.SOURCE_LOADING");
        } else {
            // Completion broadcasts may have been sent while the receiver was unregistered.
            checkLoadingCompletion();
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Handle any stored NFC intents.
     */
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("INFO", "Inside LoadingActivity onResume...");
        // The launching intent is re-read on every resume; its NFC action is cleared once handled
        // so a tag that started the activity is processed only once.
        Intent intent = getIntent();
        handleNfcIntent(intent);
        if ((intent != null) && (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))) {
            intent.setAction(null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Unregister the broadcast receiver.
     */
    // ---------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        Log.i("INFO", "Inside LoadingActivity onStop...");
        // Pairs with the registration in onStart. Without it the receiver would leak, and a second
        // registration would happen on the next start.
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Receive a new intent (e.g. from NFC tag) and call handleNfcIntent()
     */
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("INFO", "Inside LoadingActivity onNewIntent...");
        handleNfcIntent(intent);
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Handle any NFC intent that may have been received.
     * @param intent Intent
     */
    // ---------------------------------------------------------------------------------------------
    private void handleNfcIntent(Intent intent) {
        Log.i("INFO", "Handle NFC Intent");

        // Only NDEF_DISCOVERED intents are handled. Each message in the extra is scanned for NFC
        // Forum Text records.
        if ((intent != null) && (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))) {
            Log.i("INFO", "Got NFC NDEF_DISCOVERED Intent!");
            Parcelable[] parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (parcelables != null) {
                for (int outerLoop = 0; outerLoop < parcelables.length; outerLoop++) {
                    NdefMessage ndefMessage = (NdefMessage) parcelables[outerLoop];
                    NdefRecord[] ndefRecords = ndefMessage.getRecords();
                    for (NdefRecord ndefRecord : ndefRecords) {
                        byte[] payload = ndefRecord.getPayload();
                        // Skips records that are not well-known Text records, empty payloads, and
                        // payloads whose status byte gives a language code length that reaches
                        // past the end. Those checks keep the String constructors below within
                        // bounds.
                        if ((ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN)
                                || (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT))
                                || (payload.length == 0) || ((payload[0] & 0x3f) >= payload.length)) {
                            continue;
                        }
                        // In the status byte, bit 7 chooses UTF-16 over UTF-8, and the low six
                        // bits hold the language code length. For a payload of 0x02 followed by
                        // "enHi", the encoding is UTF-8, the code length is 2, the language is
                        // "en", and the text is read from index 3 for 2 bytes, giving "Hi".
                        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                        int languageCodeLength = payload[0] & 0x3f;
                        try {
                            String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
                            String storedText = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                            Log.i("INFO", "NDEF Payload [" + new String(payload) + "], Language Code [" + languageCode + "], NDEF Stored Text [" + storedText + "]");
                            // An empty text is ignored, and the search moves on to the next
                            // record.
                            if (!storedText.isEmpty()) {
                                AppManager.getInstance().processNfcTag(storedText);
                                // This break leaves only the record loop, so the outer loop still
                                // scans the remaining messages. One text per message can therefore
                                // reach processNfcTag.
                                break;
                            }
                        } catch (UnsupportedEncodingException unsupportedEncodingException) {
                            // A record that fails to decode is only logged, and the loop continues
                            // with the next record.
                            Log.i("ERROR", "Error Parsing NFC NDEF Payload... Message [" + unsupportedEncodingException.getMessage() + "]");
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Check loading completion.
     */
    // ---------------------------------------------------------------------------------------------
    private void checkLoadingCompletion() {
        Log.i("INFO", "Check Loading Completion for LoadingActivity...");
        JSONObject networkAppContent = AppManager.getInstance().networkAppContent;
        // Completion is judged only by AppManager's fields being non-null. The percentage and the
        // in-progress flags play no part, so data already loaded elsewhere also lets the activity
        // move on.
        boolean appContentLoaded = (AppManager.getInstance().appContent == null) ? false : true;
        boolean menuItemsLoaded = (AppManager.getInstance().menuItems == null) ? false : true;

        // Once the next view is shown this activity is finishing, so a later broadcast of the same
        // load does not open the next view a second time.
        if ( (appContentLoaded) && (menuItemsLoaded) && (!isFinishing()) ) {
            // Go to the next view.
            displayNextView();
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * Display the next activity or view (e.g. TabsActivity).
     */
    // ---------------------------------------------------------------------------------------------
    private void displayNextView() {
        Log.i("INFO", "Display Next View for LoadingActivity...");

        // The onboarding flag defaults to false when it has never been stored, so a first run goes
        // to the welcome screen.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userCompletedOnboarding = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_ONBOARDING", false);

        // If user completed onboarding, go directly to the TabsActivity, otherwise go to the WelcomeActivity
        if (userCompletedOnboarding) {
            Log.i("INFO", "Onboarding Completed");
            Intent intent = new Intent(this, TabsActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack and makes isFinishing true, which
            // keeps checkLoadingCompletion from starting the next view again.
            finish();
        } else {
            Log.i("INFO", "Onboarding Not Completed");
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            // Same finish as above, so back navigation from the welcome screen does not return
            // here.
            finish();
        }
    }

    // ---------------------------------------------------------------------------------------------
    /**
     * LoadingActivityReceiver class to receive broadcasts when application content is received.
     */
    // ---------------------------------------------------------------------------------------------
    public class LoadingActivityReceiver extends BroadcastReceiver {

        /**
         * Set once in the constructor. Every update in onReceive goes through this reference
         * rather than through the context argument.
         */
        private LoadingActivity activity = null;


        // -----------------------------------------------------------------------------------------
        /**
         * Initialize the LoadingActivityReceiver.
         * @param loadingActivity LoadingActivity object
         */
        // -----------------------------------------------------------------------------------------
        public LoadingActivityReceiver(LoadingActivity loadingActivity) {
            activity = loadingActivity;
        }

        // -----------------------------------------------------------------------------------------
        /**
         * Receive broadcasts and update the loading progress.
         * @param context Context
         * @param intent Intent
         */
        // -----------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three action checks are independent ifs. Each one adds its share, clamps to 100,
            // redraws the meter, clears its flag and rechecks completion.
            Log.i("INFO", "LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "], Source [" + intent.getStringExtra("com.jalvator.Washlink.SOURCE") + "]");

            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED")) {
                // Network app content alone fills the meter. With app content already at 50, the
                // sum is 150 and the clamp below reduces it to 100.
                activity.loadingPercentComplete += 100;
                activity.loadingPercentComplete = (activity.loadingPercentComplete > 100) ? 100 : activity.loadingPercentComplete;

                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");

                // This flag is cleared here, but onStart does not consult it when deciding whether
                // to start a load.
                activity.loadingNetworkAppContent = false;

                activity.checkLoadingCompletion();
            }

            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                // Half of the meter belongs to app content, so app content and menu items together
                // reach exactly 100.
                activity.loadingPercentComplete += 50;
                activity.loadingPercentComplete = (activity.loadingPercentComplete > 100) ? 100 : activity.loadingPercentComplete;

                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");

                // Clearing this flag, together with the menu items flag, lets a later onStart
                // begin a fresh load if AppManager still lacks the data.
                activity.loadingAppContent = false;

                activity.checkLoadingCompletion();
            }

            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_MENU_ITEMS_RECEIVED")) {
                // The other half of the meter. Arriving before app content gives 50, and the later
                // app content broadcast brings the total to 100.
                activity.loadingPercentComplete += 50;
                activity.loadingPercentComplete = (activity.loadingPercentComplete > 100) ? 100 : activity.loadingPercentComplete;

                activity.donutProgressMeter.setProgress(activity.loadingPercentComplete);
                Log.i("INFO", "Current Loading Progress [" + activity.loadingPercentComplete + "%]");

                activity.loadingMenuItems = false;

                // Whichever of app content or menu items arrives last is the one that triggers
                // displayNextView.
                activity.checkLoadingCompletion();
            }
        }
    }
}
