/*
 * Shows a signed-in user a personalised welcome and the RFID instructions text taken from app
 * content, and sends a signed-out user to the account overview screen instead. onViewCreated reads
 * the login flag and the user's first name from shared preferences, plus the pre-login navigation
 * arguments. It then either builds a string map of the return target and the sign-up and sign-in
 * texts for AccountOverview, or wires the back button to CarWashMemberClubSummary and fills the
 * two text views. The context captured on attach is used only for the back button image and is
 * cleared on detach.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

public class CarWashRfidInstructionsFragment extends Fragment {

    /**
     * Set by either attach overload and cleared in onDetach.
     */
    Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_car_wash_rfid_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onViewCreated...");
        // Check if user has logged in
        SharedPreferences settings = AppManager.getInstance().getSharedPreferences(
                "com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A login flag that was never written reads as false, so such users see the account
        // overview.
        boolean userLoggedIn = settings.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

        // Save the last fragment viewed before the Sign In page.
        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (userLoggedIn == false) {

            // Go to Account Overview page
            HashMap<String, String> fragmentParams = new HashMap();
            fragmentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            fragmentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The boolean is stored as "Y" or "N" because the map carries only strings, and it
            // lets the overview screen restore this screen's back button afterwards.
            fragmentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON",
                    (preLoginIncludeBackButton == true) ? "Y" : "N");
            // Unlike the rain check screen's direct sign-in, this route supplies a title and texts
            // for both the sign-up and the sign-in screens, and it passes the back-button flag to
            // displayFragment as it was received.
            fragmentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            fragmentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION",
                    "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            fragmentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE",
                    "Account Sign Up");
            fragmentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION",
                    "Just enter your info below so you\ncan start making in-app purchases.");
            fragmentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION",
                    "Just enter your login info below\nto access your account.");
            ((TabsActivity) getActivity()).displayFragment("AccountOverview",
                    "Welcome", preLoginIncludeBackButton, fragmentParams);
        } else {

            // Configure the back button in the toolbar to navigate back to a menu page.
            ImageView backButton = (ImageView) view.findViewById(R.id.img_car_wash_rfid_back_button);
            // Back always returns to the member club summary screen with no params.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary",
                            "", false, null);
                }
            });
            AppManager.getInstance().configureBackButtonImage(context, backButton);

            // Welcome Message
            String firstName = settings.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
            // With no stored first name the greeting is plain; a stored name X gives "Welcome,
            // X!".
            String welcomeMsg = firstName.isEmpty() ? "Welcome!" : "Welcome, " + firstName + "!";
            TextView welcome = (TextView) view.findViewById(
                    R.id.text_car_wash_rfid_instructions_welcome);
            welcome.setText(welcomeMsg);

            // RFID Instructions
            String rfidInstructions = AppManager.getInstance().appContent.
                    optJSONObject("carwashmembership").optString("carWashRfidInstructions");
            // appContent must contain a "carwashmembership" object, because its optJSONObject
            // result is used without a null check.
            TextView instructions = (TextView) view.findViewById(
                    R.id.text_car_wash_rfid_instructions_description);
            instructions.setText(rfidInstructions);
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStart...");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashRfidInstructionsFragment onDetach...");
        super.onDetach();
        // The context is cleared on detach, so it is usable only between attach and detach.
        context = null;
    }
}
