/*
 * Shows a review-on-Yelp dialog and opens the Yelp page. checkDisplayYelpRatingsPrompt reads its
 * own interaction count and responded flag from shared preferences, under keys separate from the
 * store prompt's. It also requires a non-empty yelp.yelpUrl in app content before calling the
 * private displayYelpRatingsPrompt. Review Now stores the flag and launches the URL; Not Now only
 * dismisses the dialog.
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
 * Asks the user to review the car wash on Yelp (app content "yelp.yelpUrl") every fifth wash
 * interaction until the user has responded.
 */
public class YelpReviewManager {
    /**
     * The fragment launches the Yelp intent; the context builds the dialog.
     */
    Fragment fragment;
    Context context;

    public YelpReviewManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating Yelp Review Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayYelpRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int iInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 0);
        boolean bUserResponded = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", false);
        // optJSONObject returns null when app content has no yelp object, so that case maps to an
        // empty URL rather than a call on null.
        String sYelpUrl = AppManager.getInstance().appContent.optJSONObject("yelp") == null ? "" : AppManager.getInstance().appContent.optJSONObject("yelp").optString("yelpUrl");

        Log.i("INFO", "Check Display Yelp Ratings Prompt... Current Interaction Count [" + iInteractionCount + "], Threshold [5], User Responded [" + bUserResponded + "]");

        // Example: a count of 10 with the flag unset and a URL present prompts. The same count
        // with no yelp object does not, and no count prompts once the flag is true.
        if (iInteractionCount > 0 && iInteractionCount % 5 == 0 && !bUserResponded && !sYelpUrl.isEmpty()) {
            displayYelpRatingsPrompt(sYelpUrl);
        }
    }

    /**
     * Private, so every prompt first passes the count, flag and URL checks above. The URL is final
     * so the click listener can capture it.
     */
    private void displayYelpRatingsPrompt(final String sYelpUrl) {
        Log.i("INFO", "Display Yelp Ratings Prompt...");
        String sAppName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Enjoying " + sAppName + "?");
        alertDialog.setMessage("Would you mind taking a moment to review us on Yelp? Thanks for your support!");
        // Not Now writes nothing, so the check prompts again at the next multiple of five.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Review Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Remember that the user responded so don't prompt again...
                SharedPreferences.Editor sharedPreferencesEditor = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                sharedPreferencesEditor.putBoolean("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_USER_RESPONDED", true);
                // commit writes synchronously, so the flag is stored before the Yelp page takes
                // over.
                sharedPreferencesEditor.commit();

                Log.i("INFO", "Display Yelp Page... URL [" + sYelpUrl + "]");
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The URL was checked as non-empty before the dialog was shown, so Uri.parse
                // always receives text here.
                intent.setData(Uri.parse(sYelpUrl));
                fragment.startActivity(intent);
            }
        });

        alertDialog.show();
    }
}
