/*
 * Shows a rate-the-app dialog and opens the store page. checkDisplayAppStoreRatingsPrompt reads a
 * stored interaction count and a responded flag from shared preferences. It shows the dialog only
 * on nonzero multiples of five while the flag is unset. displayAppStoreRatingsPrompt can also be
 * called directly, which skips those checks. Choosing Rate Now stores the flag before launching
 * the store URL from app content, so later checks stop prompting, while Not Now stores nothing.
 */
package com.jalvator.Washlink.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * Asks the user to rate the app in the store: on request (the More menu's rate row), and every
 * fifth interaction until the user has responded.
 */
public class AppStoreReviewManager {
    /**
     * The fragment is used only to launch the store intent; the context builds the dialog.
     */
    Fragment fragment;
    Context context;

    public AppStoreReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating App Store Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayAppStoreRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int iInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_APP_STORE_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        boolean bUserResponded = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", false);

        Log.i("INFO", "Check Display App Store Ratings Prompt... Current Interaction Count [" + iInteractionCount + "], Threshold [5], User Responded [" + bUserResponded + "]");

        // Example: counts 5 and 10 prompt, while 0 and 7 do not. Once the responded flag is true,
        // no count prompts.
        if (iInteractionCount > 0 && iInteractionCount % 5 == 0 && !bUserResponded) {
            displayAppStoreRatingsPrompt();
        }
    }

    /**
     * Skips the count and flag checks, so the rate row can show the prompt at any time. The title
     * uses appName from the app object of app content.
     */
    public void displayAppStoreRatingsPrompt() {
        Log.i("INFO", "Display App Store Ratings Prompt...");
        String sAppName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Enjoying " + sAppName + "?");
        alertDialog.setMessage("Would you mind taking a moment to rate us in the Google Play Store? Thanks for your support!");
        // Not Now only dismisses the dialog and leaves the flag false, so the check prompts again
        // at the next multiple of five.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Rate Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                displayAppStorePage();
            }
        });

        alertDialog.show();
    }

    private void displayAppStorePage() {
        String sGooglePlayStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
        Log.i("INFO", "Display Google Play Store Page... URL [" + sGooglePlayStoreUrl + "]");

        // Remember that the user responded so don't prompt again...
        SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putBoolean("com.jalvator.Washlink.KEY_APP_STORE_REVIEW_PROMPT_USER_RESPONDED", true);
        // commit writes synchronously, so the flag is stored before the app hands over to the
        // store page.
        sharedPreferencesEditor.commit();

        // ACTION_VIEW with the configured URL lets the system choose the app that handles it, such
        // as the store app or a browser.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(sGooglePlayStoreUrl));
        fragment.startActivity(intent);
    }
}
