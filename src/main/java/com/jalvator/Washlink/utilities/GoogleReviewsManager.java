/*
 * Runs a two-step rating prompt for a Fragment and keeps its state in the app's shared
 * preferences: an interaction count and a flag saying the user already responded.
 * checkDisplayGoogleReviewsRatingsPrompt shows the first dialog only on a positive multiple of
 * five while that flag is unset. The first dialog bumps the count, then branches either to a
 * positive dialog that opens the review page or to a negative dialog that opens a feedback URL or
 * an email chooser. Dialogs are built on the stored Context, while activities are started through
 * the Fragment, so both must still be live when a button is pressed.
 */
package com.jalvator.Washlink.utilities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class GoogleReviewsManager {
    /**
     * Used only to start activities (browser, email chooser); every dialog is built on context
     * instead.
     */
    Fragment fragment;
    Context context;

    public GoogleReviewsManager(Fragment fragment, Context context) {
        Log.i("INFO", "Creating Google Reviews Manager...");
        this.fragment = fragment;
        this.context = context;
    }

    public void checkDisplayGoogleReviewsRatingsPrompt() {
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        int iInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
        boolean bUserResponded = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", false);

        Log.i("INFO", "Check Display Google Reviews Ratings Prompt... Current Interaction Count [" + iInteractionCount + "], Threshold [5], User Responded [" + bUserResponded + "]");

        // For example, a count of 5 or 10 shows the prompt, 0 or 7 does not, and a set responded
        // flag suppresses it whatever the count.
        if (iInteractionCount > 0 && iInteractionCount % 5 == 0 && !bUserResponded) {
            displayGoogleReviewsRatingsPrompt();
        }
    }

    public void displayGoogleReviewsRatingsPrompt() {
        Log.i("INFO", "Display Google Reviews Ratings Prompt...");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserFirstName = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
        // A stored first name is inserted before the question mark; an empty one gives the plain
        // question.
        String sDialogTitle = sUserFirstName.isEmpty() ? "How has your experience been so far?"  : "How has your experience been so far, " + sUserFirstName + "?";

        // Increment interaction count
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        int iInteractionCount = sharedPreferences.getInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0);
        // Pre-increment stores the new value, so a count of 5 becomes 6 and a later check passes
        // again only once the count reaches 10; this runs on each display, before any button is
        // chosen.
        sharedPreferencesEditor.putInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", ++iInteractionCount);
        // commit writes synchronously, so the new count is saved before the dialog appears.
        sharedPreferencesEditor.commit();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(sDialogTitle);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "It's OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                displayNegativeRatingPrompt();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "It's Great!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                displayPositiveRatingPrompt();
            }
        });

        alertDialog.show();
    }

    private void displayNegativeRatingPrompt() {
        Log.i("INFO", "Display Negative Rating Prompt...");
        // optString yields an empty string when the key is absent, but a missing styles object
        // makes optJSONObject return null, so app content must hold one.
        String sGoogleReviewsFeedbackUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("googleReviewsFeedbackUrl");
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("We'd love to hear more");
        alertDialog.setMessage("Sorry to hear we're not quite meeting your expectations. Would you mind telling us how we can serve you better?");
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Feedback", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // A URL is taken if it is non-empty and contains http anywhere, e.g. any https
                // address; anything else falls back to the email chooser. This path leaves the
                // responded flag unset, unlike the email and review-page paths.
                if (!sGoogleReviewsFeedbackUrl.isEmpty() && sGoogleReviewsFeedbackUrl.indexOf("http") >= 0) {
                    openWebAddressExternally(sGoogleReviewsFeedbackUrl);
                }
                else {
                    displayFeedbackEmail();
                }
            }
        });

        alertDialog.show();
    }

    private void displayPositiveRatingPrompt() {
        Log.i("INFO", "Display Positive Rating Prompt...");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String sUserFirstName = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
        String sDialogMessage = sUserFirstName.isEmpty()
                ? "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on Google Reviews?\n\nYour positive feedback is really important and helps us to serve you better."
                : "So glad you've had a great experience so far, " + sUserFirstName + "!\n\nWould you mind doing us a small favor and rate us on Google Reviews?\n\nYour positive feedback is really important and helps us to serve you better.";

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Excellent!");
        alertDialog.setMessage(sDialogMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Give Rating", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                displayGoogleReviewsPage();
            }
        });

        alertDialog.show();
    }

    /**
     * The responded flag is set before the chooser launches, so prompts stop even if the user then
     * cancels the email.
     */
    private void displayFeedbackEmail() {
        Log.i("INFO", "Display Feedback Email...");

        // Remember that the user provided feedback so don't prompt again...
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", true);
        sharedPreferencesEditor.commit();

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support-desk.example"});
        // The body starts with blank lines for the user's own text, then a separator line and the
        // device maker, model and Android release.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
        fragment.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; the string is parsed as given, without
     * the http prefixing done for the review page.
     */
    private void openWebAddressExternally(String sUrl) {
        Log.i("INFO", "Open Web Address [" + sUrl +"]");
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(sUrl));
        fragment.startActivity(intent);
    }

    public void displayGoogleReviewsPage() {
        Log.i("INFO", "Display Google Reviews Page...");
        // Reads googleReviewsUrl from the googlereviews object of app content; an empty value
        // makes this method do nothing and leaves the flag unset.
        String sGoogleReviewsUrl = AppManager.getInstance().appContent.optJSONObject("googlereviews").optString("googleReviewsUrl");

        if (!sGoogleReviewsUrl.isEmpty()) {
            // Remember that the user provided feedback so don't prompt again...
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_USER_RESPONDED", true);
            sharedPreferencesEditor.commit();

            if (!sGoogleReviewsUrl.startsWith("http"))
                sGoogleReviewsUrl = "http://" + sGoogleReviewsUrl;

            Log.i("INFO", "Open Browser to Web Address [" + sGoogleReviewsUrl + "]");
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(sGoogleReviewsUrl));
            fragment.startActivity(intent);
        }
    }
}
