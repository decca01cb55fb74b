/*
 * Acts as the entry point of the car wash membership flow and routes the user by state. A
 * logged-out user goes to the account overview, carrying this screen's details so they can return
 * after signing in. A saved wash code leads to the wash code screen, and a purchased or linked
 * membership leads to the summary. Otherwise it shows the invitation with continue disabled and
 * requests fresh app content. A receiver, registered between onStart and onStop, calls
 * checkPurchasedStatus when content arrives for that request; that method either moves to the
 * summary or enables continue. Continue then leads to the disclaimer, the RFID question or plan
 * selection.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;

import java.util.HashMap;

public class CarWashMemberClubFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; Picasso uses it to load the logo.
     */
    Context context;
    FrameLayout frameLayout;
    Button continueButton;
    /**
     * A new receiver is created and registered in each onStart, and this field keeps the latest
     * one so that onStop unregisters that same instance.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads store the context the same way, so the platform may call either one or both.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside CarWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStart...");
        // Only the app-content-received action is accepted here; the receiver further filters on
        // the request's source extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new CarWashMemberClubFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside CarWashMemberClubFragment onStop...");
        // Must stay paired with the registration in onStart, or the receiver would stay registered
        // on the activity after the fragment stops.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onCreateView...");
        View v = inflater.inflate(R.layout.fragment_car_wash_member_club, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside CarWashMemberClubFragment onViewCreated...");
        // The login flag and the saved wash code both come from this same private preferences
        // file.
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
        // The caller must supply these arguments; getBoolean gives false when INCLUDE_BACK_BUTTON
        // is absent.
        final String fragmentId = getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        // Records this screen's id, title and back-button choice so the login flow can bring the
        // user back here. Because the map holds only strings, the boolean is stored as "Y" or "N";
        // true becomes "Y". The early return skips all remaining setup.
        if (!userLoggedIn) {
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            parametersMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            parametersMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            parametersMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", !includeBackButton ? "N" : "Y");
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_YOUR_MEMBERSHIP_AWAITS"));
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MEMBER_SIGN_UP"));
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB"));
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, parametersMap);
            return;
        }
        // Looked up before the routing checks because the not-purchased branch and
        // checkPurchasedStatus both rely on this field.
        continueButton = (Button)view.findViewById(R.id.button_car_wash_member_club_continue);
        String washCode = sharedPreferences.getString("com.jalvator.Washlink.KEY_WASH_CODE", "");
        // Any non-empty saved wash code takes precedence over the membership status in app
        // content.
        if (!washCode.isEmpty()) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubWashCode", "", false, null);
            return;
        }
        // Missing keys come back as empty strings and the comparisons are exact, so an absent
        // value or "y" counts as not purchased. The app content must contain "carwashmembership"
        // and "settings" objects.
        final String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        final String linkedAccountStatus = AppManager.getInstance().appContent.optJSONObject("settings").optString("linkedAccountStatus");
        Log.i("INFO", "Car Wash Membership Purchased [" + purchased + "]");
        if (purchased.equals("Y") || linkedAccountStatus.equals("LINKED")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        } else {
            // Stays disabled until refreshed app content confirms the membership status
            continueButton.setEnabled(false);
            ((BaseActivity)getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH");
            String carWashLogoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
            ImageView imageView = (ImageView)view.findViewById(R.id.img_car_wash_member_club_app_logo);
            // A blank or whitespace-only URL leaves the layout's default image in place.
            if (!carWashLogoImageUrl.trim().isEmpty()) {
                Picasso.with(context).load(carWashLogoImageUrl).into(imageView);
            }
            String text = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubOverviewTitle");
            // Used when the styles object has no overview title.
            if (text.isEmpty()) {
                text = "Wash Club Member Program";
            }
            TextView titleTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_title);
            titleTextView.setText(text);
            String carWashMemberClubOverviewString = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashMemberClubInvitationText");
            TextView overviewTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_overview);
            overviewTextView.setText(carWashMemberClubOverviewString);
            // The map tells the next screen to come back here on back. It also marks the plans as
            // not discounted and starts with no RFID tag number.
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CONTINUE...");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    if (purchased.equals("Y") || linkedAccountStatus.equals("LINKED")) {
                        ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
                    } else {
                        HashMap<String, String> parametersMap = new HashMap<String, String>();
                        parametersMap.put("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID", "CarWashMemberClub");
                        parametersMap.put("com.jalvator.Washlink.KEY_DISCOUNTED_PLANS", "N");
                        parametersMap.put("com.jalvator.Washlink.KEY_RFID_TAG_NUMBER", "");
                        String disclaimerEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubDisclaimerEnabled");
                        String rfidQuestionEnabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("washClubRfidQuestionEnabled");
                        // If both flags are "Y", the disclaimer wins and the RFID question is
                        // skipped, since the disclaimer's continue goes straight to plan
                        // selection.
                        if (!disclaimerEnabled.isEmpty() && disclaimerEnabled.equals("Y")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubDisclaimer", "", false, parametersMap);
                        } else if (!rfidQuestionEnabled.isEmpty() && rfidQuestionEnabled.equals("Y")) {
                            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubRfidQuestion", "", false, parametersMap);
                        } else {
                            // planGroupCount must be numeric. For example, "3" opens the plan
                            // group screen, while "1" opens the single plan list directly.
                            int planGroupCount = Integer.valueOf(AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("planGroupCount"));
                            if (planGroupCount > 1) {
                                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlanGroup", "", false, parametersMap);
                            } else {
                                ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSelectPlan", "", false, parametersMap);
                            }
                        }
                    }
                }
            });
            String carWashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
            // This is the same view id as overviewTextView above, so it refers to the same
            // TextView.
            TextView carWashMemberClubOverviewTextView = (TextView)view.findViewById(R.id.text_car_wash_member_club_overview);
            // The colour is applied to the title and overview only when the value contains "rgb";
            // otherwise the layout colours stay.
            if (!carWashMembershipTextColor.isEmpty() && carWashMembershipTextColor.indexOf("rgb") >= 0) {
                int textColor = AppManager.getInstance().getColorWithRGB(carWashMembershipTextColor);
                titleTextView.setTextColor(textColor);
                carWashMemberClubOverviewTextView.setTextColor(textColor);
            }
            String buttonEnabledBackgroundColorTopLeft = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
            String buttonEnabledBackgroundColorBottomRight = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");
            // Precedence for the button: a vertical gradient when both gradient colours are valid,
            // otherwise a solid rounded fill from this colour, and otherwise the layout's own
            // background.
            String buttonBackgroundColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
            boolean buttonEnabledBackgroundColorTopLeftIsValid = buttonEnabledBackgroundColorTopLeft != null && !"null".equals(buttonEnabledBackgroundColorTopLeft) && !buttonEnabledBackgroundColorTopLeft.isEmpty() && buttonEnabledBackgroundColorTopLeft.indexOf("rgb") >= 0;
            boolean buttonEnabledBackgroundColorBottomRightIsValid = buttonEnabledBackgroundColorBottomRight != null && !"null".equals(buttonEnabledBackgroundColorBottomRight) && !buttonEnabledBackgroundColorBottomRight.isEmpty() && buttonEnabledBackgroundColorBottomRight.indexOf("rgb") >= 0;
            if (buttonEnabledBackgroundColorTopLeftIsValid && buttonEnabledBackgroundColorBottomRightIsValid) {
                int startColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorTopLeft);
                int endColor = AppManager.getInstance().getColorWithRGB(buttonEnabledBackgroundColorBottomRight);
                GradientDrawable buttonGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor});
                buttonGradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                buttonGradientDrawable.setShape(GradientDrawable.RECTANGLE);
                continueButton.setBackground(buttonGradientDrawable);
            } else if (!buttonBackgroundColor.isEmpty() && buttonBackgroundColor.indexOf("rgb") >= 0) {
                int buttonColor = AppManager.getInstance().getColorWithRGB(buttonBackgroundColor);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(buttonColor);
                continueButton.setBackground(gradientDrawable);
            }
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside CarWashMemberClubFragment onDetach...");
        super.onDetach();
        this.context = null;
    }

    public class CarWashMemberClubFragmentReceiver extends BroadcastReceiver {

        /**
         * Holds the fragment given in onStart so onReceive can call its private status check.
         */
        private CarWashMemberClubFragment fragment = null;

        public CarWashMemberClubFragmentReceiver(CarWashMemberClubFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "CarWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                String source = intent.getStringExtra("com.jalvator.Washlink.SOURCE");
                // Refreshes requested from other sources are ignored, so only the request issued
                // in onViewCreated leads to a status check.
                if ("com.jalvator.Washlink.SOURCE_CAR_WASH_MEMBERSHIP_REFRESH".equals(source)) {
                    fragment.checkPurchasedStatus();
                }
            }
        }
    }

    /**
     * Reads the app content again after the refresh. A purchased or linked account goes to the
     * summary; otherwise continue is enabled. It relies on continueButton having been assigned in
     * onViewCreated.
     */
    private void checkPurchasedStatus() {
        final String purchased = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        final String linkedAccountStatus = AppManager.getInstance().appContent.optJSONObject("settings").optString("linkedAccountStatus");
        Log.i("INFO", "Check Purchased Status... Purchased [" + purchased + "]");
        if (purchased.equals("Y") || linkedAccountStatus.equals("LINKED")) {
            ((TabsActivity) getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
        } else {
            continueButton.setEnabled(true);
        }
    }

    /**
     * Always goes to the home dashboard, no matter how this screen was reached, and plays the
     * click on the fragment's root view.
     */
    public void onBackPressed() {
        Log.i("INFO", "On Back Pressed... [" + this.toString() + "]");
        View view = getView();
        view.playSoundEffect(SoundEffectConstants.CLICK);
        ((TabsActivity)getActivity()).displayFragment("HomeDashboard", "", false, null);
    }

}
