/*
 * Shows the pet wash member club screen, or redirects away from it. When the shared-preferences
 * login flag is false, it hands off to the AccountOverview fragment with pre-login parameters and
 * membership-specific sign-up texts. When logged in, a purchased flag of "Y" in AppManager's
 * appContent JSON jumps straight to the summary screen. Otherwise it disables the continue button,
 * asks the activity to refresh app content with a membership source tag, and fills the logo, text
 * and colors from appContent. A receiver registered between onStart and onStop calls
 * checkPurchasedStatus when a matching refresh broadcast arrives, which either navigates to the
 * summary or re-enables the button.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

public class PetWashMemberClubFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; used as the Picasso context when
     * loading the logo.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Assigned only in the logged-in, not-purchased branch of onViewCreated; checkPurchasedStatus
     * later enables it.
     */
    Button continueButton;
    /**
     * A new receiver is created on every onStart, and onStop unregisters that same instance, so
     * registrations stay paired.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Both overloads route to onAttachToContext, so context is stored whichever one the platform
     * calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside PetWashMemberClubFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {

        this.context = context;

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStart...");

        // Only one action is filtered here; the receiver further narrows by the source extra.
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new PetWashMemberClubFragmentReceiver(this);

        getActivity().registerReceiver(broadcastReceiver, broadcastIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("INFO", "Inside PetWashMemberClubFragment onStop...");

        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreate...");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onCreateView...");

        View view = inflater.inflate(R.layout.fragment_pet_wash_member_club, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside PetWashMemberClubFragment onViewCreated...");

        // Defaults to false when the key is absent, so a missing flag is treated as logged out.
        final boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);
        // Requires arguments to have been set on the fragment; getArguments() returning null would
        // throw here.
        final String fragmentId = this.getArguments().getString("FRAGMENT_ID");
        final String menuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
        final boolean includeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        if (!userLoggedIn) {

            // These keys carry this screen's id, title and back-button choice so the account
            // screens receive where the user started; the map holds strings only, hence the
            // "Y"/"N" encoding of the boolean.
            HashMap<String, String> intentParams = new HashMap<String, String>();

            intentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", fragmentId);
            intentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", menuItemTitle);
            intentParams.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", includeBackButton ? "Y" : "N");

            intentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Membership Awaits");
            intentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean pet experience.");
            intentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
            intentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your member updates.");
            intentParams.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

            ((TabsActivity)this.getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, intentParams);

        }
        else {

            // Looked up only on this path, which is why checkPurchasedStatus relies on the refresh
            // having been requested from here.
            continueButton = (Button)view.findViewById(R.id.button_pet_wash_member_club_continue);

            // optString yields an empty string when "purchased" is missing, so only the exact
            // value "Y" counts as purchased; "y" or "yes" fall through to the sign-up flow.
            final String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
            Log.i("INFO", "Pet Wash Membership Purchased [" + sPurchasedPetWashMembership + "]");

            // An already purchased membership skips this screen entirely, showing the summary
            // without a back button.
            if (sPurchasedPetWashMembership.equals("Y")) {

                ((TabsActivity)this.getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

            }
            else {

                // Disabled until the refreshed membership status arrives
                continueButton.setEnabled(false);

                ((BaseActivity)this.getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_PET_WASH_MEMBERSHIP_REFRESH");

                // A blank or whitespace-only URL skips the Picasso load, leaving whatever image
                // the layout defines.
                String logoImageUrl = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("carWashLogoImageUrl");
                ImageView appLogoImageView = (ImageView)view.findViewById(R.id.img_pet_wash_member_club_app_logo);
                if (!logoImageUrl.trim().isEmpty()) {
                    Picasso.with(context).load(logoImageUrl).into(appLogoImageView);
                }

                String membershipInvitationText = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText");
                TextView textView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);
                textView.setText(membershipInvitationText);

                // The listener compares the value captured when the view was created, not any
                // refreshed one; a refresh that reports "Y" is handled by checkPurchasedStatus
                // instead.
                continueButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed CONTINUE...");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);

                        if (sPurchasedPetWashMembership.equals("Y")) {
                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);
                        }
                        else {

                            HashMap<String, String> intentParams = new HashMap<String, String>();

                            // Records this screen's id under the previous-fragment key for the
                            // plan selection screen.
                            intentParams.put("com.jalvator.Washlink.KEY_PREVIOUS_FRAGMENT_ID", "PetWashMemberClub");

                            ((TabsActivity) getActivity()).displayFragment("PetWashMemberClubSelectPlan", "", false, intentParams);

                        }
                    }
                });

                // Both colors are read from the "styles" object, separately from the membership
                // content.
                String carwashMembershipTextColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipTextColor");
                String carwashMembershipButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("carWashMembershipButtonColor");
                TextView titleTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_title);
                // Uses the same view id as the invitation TextView above, so the text color
                // applies to that same view.
                TextView descriptionTextView = (TextView)view.findViewById(R.id.text_pet_wash_member_club_overview);

                String sButtonGradientTop = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
                String sButtonGradientBottom = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

                // A gradient stop counts only if it is non-null, not the literal text "null",
                // non-empty and contains "rgb"; for example "#336699" fails the last test and is
                // ignored.
                boolean buttonGradientTopSet = (((sButtonGradientTop != null) && !"null".equals(sButtonGradientTop) && !sButtonGradientTop.isEmpty() && (sButtonGradientTop.indexOf("rgb") >= 0)) ? true : false);
                boolean buttonGradientBottomSet = (((sButtonGradientBottom != null) && !"null".equals(sButtonGradientBottom) && !sButtonGradientBottom.isEmpty() && (sButtonGradientBottom.indexOf("rgb") >= 0)) ? true : false);

                // Colors without "rgb" in them are skipped, keeping the layout's default text
                // colors.
                if (!carwashMembershipTextColor.isEmpty() && (carwashMembershipTextColor.indexOf("rgb") >= 0)) {
                    titleTextView.setTextColor(AppManager.getInstance().getColorWithRGB(carwashMembershipTextColor));
                    descriptionTextView.setTextColor(AppManager.getInstance().getColorWithRGB(carwashMembershipTextColor));
                }
                // Both gradient stops must be valid; with only one valid, the single button color
                // is tried instead, and with neither valid the layout's button background stays.
                if (buttonGradientTopSet && buttonGradientBottomSet) {

                    // The first color is drawn at the top and the second at the bottom because of
                    // the TOP_BOTTOM orientation.
                    int[] buttonColors = new int[]{AppManager.getInstance().getColorWithRGB(sButtonGradientTop), AppManager.getInstance().getColorWithRGB(sButtonGradientBottom)};
                    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, buttonColors);

                    // The 8 dp corner radius is converted to pixels so rounding looks the same
                    // across screen densities.
                    gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradient.setShape(GradientDrawable.RECTANGLE);

                    continueButton.setBackground(gradient);
                }
                else {
                    // The flat-color fallback uses the same "rgb" test as the text color; failing
                    // it leaves the default background.
                    if (!carwashMembershipButtonColor.isEmpty() && (carwashMembershipButtonColor.indexOf("rgb") >= 0)) {

                        int buttonColor = AppManager.getInstance().getColorWithRGB(carwashMembershipButtonColor);
                        GradientDrawable gradient = new GradientDrawable();

                        gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                        gradient.setShape(GradientDrawable.RECTANGLE);

                        gradient.setColor(buttonColor);

                        continueButton.setBackground(gradient);
                    }
                }

            }

        }

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside PetWashMemberClubFragment onDetach...");
        super.onDetach();

        // Dropping the reference on detach keeps the fragment from holding onto the host activity.
        this.context = null;

    }

    /**
     * Reads the purchased flag from appContent at call time, rather than the value captured when
     * the view was created. A "Y" navigates to the summary; anything else unlocks continue so the
     * user can pick a plan.
     */
    private void checkPurchasedStatus() {

        String sPurchasedPetWashMembership = AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        Log.i("INFO", "Check Purchased Status... Purchased [" + sPurchasedPetWashMembership + "]");

        if (sPurchasedPetWashMembership.equals("Y")) {

            ((TabsActivity)this.getActivity()).displayFragment("PetWashMemberClubSummary", "", false, null);

        }
        else {

            continueButton.setEnabled(true);

        }

    }

    /**
     * Forwards membership refresh broadcasts to the fragment it was constructed with.
     */
    public class PetWashMemberClubFragmentReceiver extends BroadcastReceiver {

        private PetWashMemberClubFragment fragment = null;

        public PetWashMemberClubFragmentReceiver(PetWashMemberClubFragment fragment) {

            this.fragment = fragment;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "PetWashMemberClubFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action check and the source check together ignore app content refreshes that
            // other screens triggered.
            if (intent.getAction().equals("com.jalvator.Washlink.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                String source = intent.getStringExtra("com.jalvator.Washlink.SOURCE");
                if ("com.jalvator.Washlink.SOURCE_PET_WASH_MEMBERSHIP_REFRESH".equals(source)) {

                    fragment.checkPurchasedStatus();

                }

            }

        }
    }

}
