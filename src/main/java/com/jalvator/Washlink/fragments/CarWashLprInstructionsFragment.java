/*
 * Shows LPR instructions to a signed-in member, and sends anyone not signed in to the
 * "AccountOverview" screen instead. onViewCreated reads the login flag and first name from shared
 * preferences and the FRAGMENT_ID, MENU_ITEM_TITLE and INCLUDE_BACK_BUTTON arguments. When logged
 * out it packs those three arguments under pre-login keys, together with the text the account
 * screens display, into a new parameter map, hands it to TabsActivity and returns. When logged in
 * it builds a welcome line, fills the description from the "carwashmembership" section of app
 * content, localizes the title and wires a back arrow to "CarWashMemberClubSummary".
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

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CarWashLprInstructionsFragment extends Fragment
{
    /**
     * Set on attach and cleared on detach; used when configuring the back button image.
     */
    Context context;

    /**
     * The fragment framework re-creates fragments through a public no-argument constructor, so
     * this one must stay.
     */
    public CarWashLprInstructionsFragment()
    {
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Context)...");

        this.onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onAttach(Activity)...");

        this.onAttachToContext(activity);
    }

    /**
     * Single point where both attach overloads store their Context.
     */
    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment

        Log.i("INFO", "Inside CarWashLprInstructionsFragment onCreateView...");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_car_wash_lpr_instructions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onViewCreated...");

        // Use the Shared Preferences to determine if the User is Logged In.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // A missing key defaults to false, so a device that never stored the flag is treated as
        // logged out.
        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

        Bundle argsBundle = this.getArguments();

        // These three arguments are read before the login check because only the logged-out branch
        // uses them; getString yields null for an absent key, and that null is stored in the map
        // as is.
        String preLoginFragmentId = argsBundle.getString("FRAGMENT_ID");
        String preLoginMenuItemTitle = argsBundle.getString("MENU_ITEM_TITLE");
        boolean preLoginIncludeBackArrow = argsBundle.getBoolean("INCLUDE_BACK_BUTTON");

        if (isUserLoggedIn == false)
        {
            // The User is not Logged In.
            // Display the Account Overview Screen instead of the Car Wash LPR Instructions Screen.

            HashMap parametersMap = new HashMap();
            parametersMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
            parametersMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
            // The back-button flag is stored as "Y" or "N" text in the map while the boolean
            // itself goes to displayFragment.
            parametersMap.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (preLoginIncludeBackArrow ? "Y" : "N"));

            // Localize the Strings used by the AccountOverviewFragment and the AccountSignUpFragment.

            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Benefits Await");
            // The \n sequences give the account screens fixed line breaks in this text.
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Sign up to enable in-app payments and\nenjoy the convenience and hassle-free\nclean car experience.");
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so you\ncan start making in-app purchases.");
            parametersMap.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");

            ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackArrow, parametersMap);

            // Returning here leaves this screen's own controls unset, since the account overview
            // is displayed in its place.
            return;
        }

        // Get the Controls.

        ImageView backImageView = (ImageView)view.findViewById(R.id.img_car_wash_lpr_back_button);

        // The back arrow opens "CarWashMemberClubSummary" with a null parameter map, so no keys
        // are carried back.
        backImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i("INFO", "Pressed BACK");

                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Return to the Member Club Summary.

                ((TabsActivity)getActivity()).displayFragment("CarWashMemberClubSummary", "", false, null);
            }
        });

        // Uses the stored context field, so this runs only while the fragment is attached.
        AppManager.getInstance().configureBackButtonImage(this.context, backImageView);

        // With welcome text W, an empty stored first name gives "W!" and a first name N gives "W,
        // N!".
        String welcomeText = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME");

        // The "" default makes a missing name take the plain "!" branch.
        String firstName = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
        if (firstName.isEmpty())
        {
            welcomeText += "!";
        }
        else
        {
            welcomeText += ", " + firstName + "!";
        }

        TextView welcomeTextView = (TextView)view.findViewById(R.id.text_car_wash_lpr_instructions_welcome);
        welcomeTextView.setText(welcomeText);

        JSONObject appRoot = AppManager.getInstance().appContent;

        // optJSONObject returns null when "carwashmembership" is absent, which leaves the description
        // empty; an absent "carWashLprInstructions" key also yields an empty description.
        JSONObject carWashMembership = appRoot.optJSONObject("carwashmembership");
        String descriptionText = (carWashMembership != null) ? carWashMembership.optString("carWashLprInstructions") : "";

        TextView descriptionTextView = (TextView)view.findViewById(R.id.text_car_wash_lpr_instructions_description);
        descriptionTextView.setText(descriptionText);

        // Localize the Static Text on the Screen.

        TextView titleTextView = (TextView)view.findViewById(R.id.top_toolbar_car_wash_lpr_instructions_title);
        // The toolbar title is replaced with the localized string, overriding any text set in the
        // layout.
        titleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE"));
    }

    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStart...");

        super.onStart();
    }

    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onStop...");

        super.onStop();
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside CarWashLprInstructionsFragment onDetach...");

        super.onDetach();

        // Runs after super.onDetach; no stored Context outlives the attachment.
        this.context = null;
    }
}
