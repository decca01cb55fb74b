/*
 * Drives the account sign-up screen: it styles its views from the app content JSON held by
 * AppManager, checks the entered fields in a fixed order, and posts them to a sign-up web service
 * through AppManager's shared Volley queue. onViewCreated binds the input fields and reads the
 * last-name and birthday switches into fields that signUpButtonPressed relies on later, so it must
 * run before any tap can be handled. A tap that passes every check shows the spinner, disables the
 * button and calls accountSignUp. Its listeners undo both, then either show an alert through
 * handleAccountSignUpError or save the login to shared preferences and ask TabsActivity to show
 * the next fragment. The stored context is what every alert is built from, and onDetach clears it.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.activities.TermsPrivacyActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by TabsActivity, whose methods are reached through casts of getActivity(). Its
 * arguments must hold MENU_ITEM_TITLE, INCLUDE_BACK_BUTTON and a serializable HashMap under
 * BUNDLE_PARAMETERS_MAP; that map is read with unchecked casts in three places.
 */
public class AccountSignUpFragment extends Fragment {

    /**
     * Host context stored by onAttachToContext and set to null in onDetach, so code that can run
     * after detach must check it for null, as handleAccountSignUpError does.
     */
    Context context;

    FrameLayout frameLayout;
    EditText firstName;
    EditText lastName;
    EditText emailAddress;
    EditText emailAddressConfirm;
    EditText birthday;
    EditText password;
    EditText passwordConfirm;
    Button signUpButton;
    ProgressBar spinner;

    /**
     * Y or N switch read in onViewCreated; signUpButtonPressed reads it again to decide whether
     * the birthday is validated and sent.
     */
    String sIncludeBirthdayInput;
    /**
     * Y or N switch read in onViewCreated; signUpButtonPressed reads it again, so it must be set
     * before the button can be tapped.
     */
    String sLastNameRequired;

    /**
     * Set once the full-name question has been shown, so a second tap with the same spaced name
     * passes that check instead of asking again.
     */
    boolean firstNameAlertDisplayed = false;

    /**
     * On newer platforms this overload is called, and the framework's super implementation
     * forwards to onAttach(Activity) when the host is an activity, so both overloads can run; each
     * stores the same host.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so storing the context here keeps it set there as
     * well.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.i("INFO", "Inside AccountSignUpFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside AccountSignUpFragment onCreate...");
    }

    // Invoked to have the Fragment instantiate its user interface view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("INFO", "Inside AccountSignUpFragment onCreateView...");
        // Passing false leaves attaching the view to the fragment framework; the container only
        // supplies layout parameters.
        View view = inflater.inflate(R.layout.fragment_account_sign_up, container, false);
        return view;
    }

    /**
     * Builds the whole screen once the view exists: backgrounds, title, back and terms buttons,
     * input fields, optional last-name and birthday rows, spinner and sign-up button. The three
     * colour blocks each test their own pair of style values, so the container, the fields and the
     * button can each fall back independently.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside AccountSignUpFragment onViewCreated...");

        FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.fragment_account_sign_up_container);


        // optString gives an empty string for a missing key, and org.json gives the text null for
        // a JSON null value, which is why the check below rejects both.
        String startColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorTop");
        String endColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("onboardingViewBackgroundColorBottom");

        // Only values containing rgb count. For example, rgb(0, 120, 200) at top and bottom passes
        // and builds a gradient, while a hex value such as #0078C8 fails and the container gets
        // the plain constant colour instead.
        boolean validStartRgbColor     = (startColor != null && !"null".equals(startColor) && !startColor.isEmpty() && startColor.indexOf("rgb") >= 0);
        boolean validEndRgbColor       = (endColor != null && !"null".equals(endColor) && !endColor.isEmpty() && endColor.indexOf("rgb") >= 0);

        if (validStartRgbColor && validEndRgbColor)
        {
            int startColorInt = AppManager.getInstance().getColorWithRGB(startColor);
            int endColorInt = AppManager.getInstance().getColorWithRGB(endColor);

            int[] colorArray = new int[]{startColorInt, endColorInt};
            // The top colour fades into the bottom colour across the whole container.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
            gradient.setShape(GradientDrawable.RECTANGLE);
            frameLayout.setBackground(gradient);
        }
        else
        {
            frameLayout.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        TextView toolbarTextView = (TextView)view.findViewById(R.id.top_toolbar_account_sign_up_title);
        // The title comes straight from the fragment arguments, so a missing key leaves the
        // toolbar text empty.
        toolbarTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));

        // The map must be present in the arguments; calling get on a null map on the next line
        // would throw.
        HashMap<String, String> bundleParamsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

        TextView textSignUpText = (TextView)view.findViewById(R.id.text_sign_up_description);
        textSignUpText.setText(bundleParamsMap.get("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION"));

        ImageView imgAccountSignUpBackButton = (ImageView)view.findViewById(R.id.img_account_sign_up_back_button);
        imgAccountSignUpBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // The map is read again at tap time rather than captured from the outer local.
                HashMap<String, String> bundleParamsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                // Only the exact string Y gives the overview screen a back button; a missing key
                // gives false.
                boolean includeBackButton = ("Y".equals(bundleParamsMap.get("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON")));

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", includeBackButton, bundleParamsMap);
            }
        });

        // getBoolean defaults to false, so without the argument the back button is hidden.
        imgAccountSignUpBackButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

        // ----------------------------
        // START - Terms & Privacy
        // ----------------------------
        Button buttonTermsAndPrivacy = (Button)view.findViewById(R.id.button_terms_privacy);
        buttonTermsAndPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed TERMS & PRIVACY!");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Uses the stored context, which is set while the fragment is attached and its
                // buttons can be tapped.
                Intent intent = new Intent(context, TermsPrivacyActivity.class);
                startActivity(intent);
            }
        });
        // ----------------------------
        // END - Terms & Privacy
        // ----------------------------

        this.firstName = (EditText)view.findViewById(R.id.account_sign_up_input_first_name);
        // These fields are kept on the instance because signUpButtonPressed reads their text
        // later.
        this.lastName = (EditText)view.findViewById(R.id.account_sign_up_input_last_name);
        this.emailAddress = (EditText)view.findViewById(R.id.account_sign_up_input_email_address);
        this.emailAddressConfirm = (EditText)view.findViewById(R.id.account_sign_up_input_email_address_confirm);
        this.birthday = (EditText)view.findViewById(R.id.account_sign_up_input_birthday);
        this.password = (EditText)view.findViewById(R.id.account_sign_up_input_password);
        this.passwordConfirm = (EditText)view.findViewById(R.id.account_sign_up_input_password_confirm);

        // The same two-colour test as the container decides the field backgrounds; a single
        // GradientDrawable instance is set on all seven fields.
        if (validStartRgbColor && validEndRgbColor)
        {
            int startColorInt = AppManager.getInstance().getColorWithRGB(startColor);
            int endColorInt = AppManager.getInstance().getColorWithRGB(endColor);

            int[] colorArray = new int[]{startColorInt, endColorInt};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
            gradient.setShape(GradientDrawable.RECTANGLE);
            this.firstName.setBackground(gradient);
            this.lastName.setBackground(gradient);
            this.emailAddress.setBackground(gradient);
            this.emailAddressConfirm.setBackground(gradient);
            this.birthday.setBackground(gradient);
            this.password.setBackground(gradient);
            this.passwordConfirm.setBackground(gradient);
        }
        else
        {
            // Without valid colours, each field keeps its layout background, which must be a
            // GradientDrawable for these casts to succeed, and only its fill colour is replaced by
            // the constant.
            GradientDrawable firstNameBackgroundGradient = (GradientDrawable) this.firstName.getBackground();
            firstNameBackgroundGradient.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            GradientDrawable lastNameBackgroundGradient = (GradientDrawable) this.lastName.getBackground();
            lastNameBackgroundGradient.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            GradientDrawable emailBackgroundGradient = (GradientDrawable) this.emailAddress.getBackground();
            emailBackgroundGradient.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            GradientDrawable emailConfirmBackgroundGradient = (GradientDrawable) this.emailAddressConfirm.getBackground();
            emailConfirmBackgroundGradient.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            GradientDrawable birthdayBackgroundGradient = (GradientDrawable) this.birthday.getBackground();
            birthdayBackgroundGradient.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            GradientDrawable passwordBackgroundGradient = (GradientDrawable) this.password.getBackground();
            passwordBackgroundGradient.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
            GradientDrawable passwordConfirmBackgroundGradient = (GradientDrawable) this.passwordConfirm.getBackground();
            passwordConfirmBackgroundGradient.setColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);
        }

        // Only these five fields get localized hints here; last name and birthday keep whatever
        // hint the layout gives them.
        this.firstName.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_FIRST_NAME"));
        this.emailAddress.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_EMAIL_ADDRESS"));
        this.emailAddressConfirm.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONFIRM_EMAIL_ADDRESS"));
        this.password.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_PASSWORD"));
        this.passwordConfirm.setHint(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CONFIRM_PASSWORD"));

        // A missing or empty value becomes N. Only the exact Y shows the row, so a lowercase y
        // hides it just as N does.
        sLastNameRequired = (AppManager.getInstance().appContent.optJSONObject("app").optString("lastNameRequired").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("app").optString("lastNameRequired"));
        int lastNameVisibility = (sLastNameRequired.equals("Y") ? View.VISIBLE : View.GONE);

        LinearLayout containerLastName = (LinearLayout)view.findViewById(R.id.container_account_sign_up_input_last_name);
        View horizontalLine = (View)view.findViewById(R.id.horizontal_line_account_sign_up_last_name);

        // The row and its divider line share one visibility, so both appear or vanish together.
        containerLastName.setVisibility(lastNameVisibility);
        horizontalLine.setVisibility(lastNameVisibility);

        // Same rule as the last-name switch, but read from the styles object rather than the app
        // object.
        sIncludeBirthdayInput = (AppManager.getInstance().appContent.optJSONObject("styles").optString("includeBirthdayInput").isEmpty() ? "N" : AppManager.getInstance().appContent.optJSONObject("styles").optString("includeBirthdayInput"));
        int dateOfBirthdayVisibility = (sIncludeBirthdayInput.equals("Y") ? View.VISIBLE : View.GONE);

        LinearLayout containerDateOfBirth = (LinearLayout)view.findViewById(R.id.container_account_sign_up_input_birthday);
        View horizontalLineBirthday = (View)view.findViewById(R.id.horizontal_line_birthday);
        containerDateOfBirth.setVisibility(dateOfBirthdayVisibility);
        horizontalLineBirthday.setVisibility(dateOfBirthdayVisibility);

        spinner = (ProgressBar)view.findViewById(R.id.progress_spinner_sign_up);
        // INVISIBLE keeps the spinner's space in the layout, so showing it later does not shift
        // the other views.
        spinner.setVisibility(View.INVISIBLE);

        this.signUpButton = (Button)view.findViewById(R.id.button_account_sign_up);

        // The button uses its own pair of style colours, tested the same way; if either fails, the
        // layout's own background is kept.
        String startColorBorder = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorTopLeft");
        String endColorBorder = AppManager.getInstance().appContent.optJSONObject("styles").optString("buttonEnabledBackgroundColorBottomRight");

        boolean validStartRgbColorButton     = (startColorBorder != null && !"null".equals(startColorBorder) && !startColorBorder.isEmpty() && startColorBorder.indexOf("rgb") >= 0);
        boolean validEndRgbColorButton       = (endColorBorder != null && !"null".equals(endColorBorder) && !endColorBorder.isEmpty() && endColorBorder.indexOf("rgb") >= 0);

        if (validStartRgbColorButton && validEndRgbColorButton)
        {
            int startColorInt = AppManager.getInstance().getColorWithRGB(startColorBorder);
            int endColorInt = AppManager.getInstance().getColorWithRGB(endColorBorder);

            int[] colorArray = new int[]{startColorInt, endColorInt};
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorArray);
            // The corners are rounded by 8 dp, converted to pixels for the current screen.
            gradient.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
            gradient.setShape(GradientDrawable.RECTANGLE);

            this.signUpButton.setBackground(gradient);
        }

        // The localized title is the default; a non-empty styles value replaces it.
        String signUpButtonTitle = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SIGN_ME_UP");

        // Check if a custom button title has been set in the styles
        String signUpButtonTitleStyles = AppManager.getInstance().appContent.optJSONObject("styles").optString("accountSignUpButtonTitle");

        if (!signUpButtonTitleStyles.isEmpty())
        {
            signUpButtonTitle = signUpButtonTitleStyles;
        }

        this.signUpButton.setText(signUpButtonTitle);
        this.signUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("INFO", "Pressed SIGN UP!");

                v.playSoundEffect(SoundEffectConstants.CLICK);
                signUpButtonPressed();
            }
        });

        // The action-button font is applied after the title and listener are set, using the stored
        // context.
        AppManager.getInstance().configureActionButtonFont(context, this.signUpButton);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside AccountSignUpFragment onDetach...");
        super.onDetach();
        // context is cleared on detach, so a response that arrives afterwards shows no alert.
        context = null;
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, either shaking the icon
     * beside that field or showing an alert, so a later field is never checked while an earlier
     * one fails. Every value is trimmed before its check and is passed to accountSignUp in that
     * trimmed form.
     */
    public void signUpButtonPressed()
    {
        Log.i("INFO", "Sign Up Button Pressed");

        // One loaded animation is shared by whichever icon is shaken.
        Animation shake = AnimationUtils.loadAnimation(context, R.anim.animation_wiggle);

        // Validate all of the input fields


        // ----- first name validation -----
        String textFirstName = this.firstName.getText().toString();
        textFirstName = textFirstName.trim();

        // Example: a first name of " Al " trims to Al, length 2, and passes, while a single letter
        // fails and shakes the first-name icon.
        if (textFirstName.length() < 2)
        {
            ImageView imageView = (ImageView)getView().findViewById(R.id.img_sign_up_avatar);
            imageView.startAnimation(shake);
            return;
        }

        // If the first name (not full name) alert has not been displayed
        // and there is a space in the entered name, then display this alert
        // just so that we can validate if they've entered their first name instead of their full name
        // but hopefully most people will just enter their first name
        if (!this.firstNameAlertDisplayed && textFirstName.indexOf(" ") >= 0)
        {
            // Shown only once per fragment instance: the flag is set before returning, so the next
            // tap skips this question even if the name still contains a space.
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Quick Question...");
            alertDialog.setMessage("Is \"" + textFirstName + "\" your first name or your full name?  Please just enter your FIRST NAME :)");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            this.firstNameAlertDisplayed = true;
            return;
        }


        // ----- last name validation -----
        String textLastName = "";
        // When the last-name row is hidden, the value stays empty and is sent as an empty string
        // without any length check.
        if (sLastNameRequired.equals("Y"))
        {
            textLastName = this.lastName.getText().toString();
            textLastName = textLastName.trim();
        }

        if (sLastNameRequired.equals("Y")
                && textLastName.length() < 2)
        {
            ImageView imageView = (ImageView)getView().findViewById(R.id.img_sign_up_avatar_last_name);
            imageView.startAnimation(shake);
            return;
        }


        // ----- email address validation -----
        String textEmailAddress = this.emailAddress.getText().toString();
        textEmailAddress = textEmailAddress.trim();

        // Email format is judged by TabsActivity.isValidEmail, so this cast requires TabsActivity
        // as the host.
        if (!((TabsActivity)getActivity()).isValidEmail(textEmailAddress))
        {
            ImageView imageView = (ImageView)getView().findViewById(R.id.img_sign_up_email);
            imageView.startAnimation(shake);
            return;
        }

        String textEmailAddressConfirm = this.emailAddressConfirm.getText().toString();
        textEmailAddressConfirm = textEmailAddressConfirm.trim();

        // The comparison is exact after trimming, so two addresses that differ only in letter case
        // count as a mismatch.
        if (!textEmailAddress.equals(textEmailAddressConfirm))
        {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("The email addresses you entered do not match. Please double check and enter the same email address in both fields.");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }


        // ----- Birthday validation -----
        String textBirthday = "";

        // A hidden birthday row leaves the value empty, and it is sent as an empty string.
        if (sIncludeBirthdayInput.equals("Y"))
        {
            textBirthday = this.birthday.getText().toString();
            textBirthday = textBirthday.trim();
        }

        // The birthday is optional: blank passes, otherwise it must be exactly four digits.
        // Example: 0512 passes, 512 fails on length and 05-2 fails the digit pattern; only length
        // and digits are tested.
        if (sIncludeBirthdayInput.equals("Y") && !textBirthday.isEmpty() && (textBirthday.length() != 4 || !textBirthday.matches("[0-9]+")))
        {
            ImageView imageView = (ImageView)getView().findViewById(R.id.img_sign_up_birthday);
            imageView.startAnimation(shake);

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("Just enter four digits for the month and day of your birthday (MMDD), such as 0512 for May 12 or 0709 for July 9.");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }


        // ----- password validation -----
        String textPassword = this.password.getText().toString();
        textPassword = textPassword.trim();

        // A password needs at least four characters after trimming, so leading and trailing spaces
        // neither count toward the length nor get sent.
        if (textPassword.length() < 4)
        {
            ImageView imageView = (ImageView)getView().findViewById(R.id.img_sign_up_password);
            imageView.startAnimation(shake);
            return;
        }

        String textPasswordConfirm = this.passwordConfirm.getText().toString();
        textPasswordConfirm = textPasswordConfirm.trim();

        // The confirmation is length-checked on its own so the shake lands on its own icon before
        // the two values are compared.
        if (textPasswordConfirm.length() < 4)
        {
            ImageView imageView = (ImageView)getView().findViewById(R.id.img_sign_up_password_confirm);
            imageView.startAnimation(shake);
            return;
        }

        // Matching is exact and case-sensitive; both values already passed the length checks
        // above.
        if (!textPassword.equals(textPasswordConfirm))
        {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Oops!");
            alertDialog.setMessage("The passwords you entered do not match. Please double check and enter the same password in both fields.");

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
            return;
        }

        // Set the spinner visible
        spinner.setVisibility(View.VISIBLE);

        // Disable the sign up button
        this.signUpButton.setEnabled(false);

        // Invoke the web service to sign up the new user
        accountSignUp(textFirstName, textLastName, textEmailAddress, textBirthday, textPassword);
    }

    // Sign up the new user by invoking a web service
    public void accountSignUp(String firstName, String lastName, String emailAddress, String birthday, String password)
    {
        // Adds the app id, device id, stored location id and stored phone number to the caller's
        // values and queues a single request. The method returns at once; the two listeners below
        // run later and restore the spinner and button. The password is masked in this log line.
        Log.i("INFO", "Account Sign Up... First Name [" + firstName + "], Last Name [" + lastName + "], Email Address [" + emailAddress + "], Birthday [" + birthday + "], Password [***]");

        // Retrieve the shared preferences
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Retrieve the deviceId
        String deviceId = AppManager.getInstance().getDeviceId_2();

        // Retrieve the locationId from shared preferences
        String locationId = sharedPreferences.getString("com.jalvator.Washlink.KEY_LOCATION_ID", "");

        // Retrieve the mobile number of the signed in user
        String mobileNumber = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_PHONE_NUMBER", "");

        // Prepare the web service post parameters
        Map<String, String> params = new HashMap();
        // Any preference not yet stored is sent as an empty string, so the body always carries all
        // nine keys.
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("firstname", firstName);
        params.put("lastname", lastName);
        params.put("email", emailAddress);
        params.put("birthday", birthday);
        params.put("phone", mobileNumber);
        params.put("password", password);
        params.put("locationid", locationId);

        // Inline listeners for account sign up web service response
        Response.Listener responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The spinner and button are restored before parsing, so they recover whichever
                // branch below runs.
                Log.i("INFO", "Web Service Response (Account Sign Up) = [" + response.toString() + "]");

                // Hide the spinner
                spinner.setVisibility(View.INVISIBLE);

                // Re-enable the sign up button
                signUpButton.setEnabled(true);

                try {

                    // getBoolean throws JSONException when error is missing or not a boolean,
                    // which lands in the catch below and shows the generic alert.
                    boolean error = response.getBoolean("error");

                    if (error)
                    {
                        // The server's own errorMessage text is shown to the user unchanged.
                        String errorMessage = response.getString("errorMessage");
                        String alertTitle = "Oops!";
                        handleAccountSignUpError(alertTitle, errorMessage);
                    }
                    else {

                        // Retrieve the user data from the response
                        String accessToken = response.getString("accessToken");

                        // Store the data with successful login
                        SharedPreferences.Editor spEditor = sharedPreferences.edit();
                        // commit writes before the next fragment is requested, so the values are
                        // in place for whatever that fragment reads. The email and first name come
                        // from the trimmed input, not from the response.
                        spEditor.putBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", true);
                        spEditor.putBoolean("com.jalvator.Washlink.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                        spEditor.putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", emailAddress);
                        spEditor.putString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", firstName);
                        spEditor.putString("com.jalvator.Washlink.KEY_ACCESS_TOKEN",  accessToken);
                        spEditor.commit();

                        // Set the email address as a custom key/value pair for Crashlytics
                        FirebaseCrashlytics.getInstance().setCustomKey("emailAddress", emailAddress);

                        // Extract the fragment to display next
                        HashMap<String, String> bundleParamsMap = (HashMap<String, String>) getArguments().getSerializable("BUNDLE_PARAMETERS_MAP");

                        // The id, title and back-button flag for the next screen come from the
                        // same argument map the fragment was opened with.
                        String menuItemId = bundleParamsMap.get("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID");
                        String menuItemTitle = bundleParamsMap.get("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE");
                        boolean includeBackButton = ("Y".equals(bundleParamsMap.get("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON")));

                        // Launch the corresponding menu item
                        if (getActivity() == null) return;
                        ((TabsActivity) getActivity()).displayFragment(menuItemId, menuItemTitle, includeBackButton, bundleParamsMap);
                    }
                } catch (JSONException e) {
                    // A missing accessToken throws here before any preference is written, so a
                    // failed parse never stores a partial login.
                    Log.i("INFO", "Error Parsing JSON (Account Sign Up)... Message [" + e.getMessage() + "]");
                    String alertTitle = "Oops!";
                    String alertMessage = "An error occurred during the signup process, please try again or contact our support team.";
                    handleAccountSignUpError(alertTitle, alertMessage);
                }
            }
        };

        // Runs when the request itself fails, for example on a network error, an HTTP error status
        // or a body that is not JSON, and shows the generic alert.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Account Sign Up)... Error Message [" + error.getMessage() + "]");

                // Hide the spinner
                spinner.setVisibility(View.INVISIBLE);

                // Re-enable the sign up button
                signUpButton.setEnabled(true);

                // Display the error alert
                String alertTitle = "Oops!";
                String alertMessage = "An error occurred during the signup process, please try again or contact our support team.";
                handleAccountSignUpError(alertTitle, alertMessage);
            }
        };

        // Invoke the web service to sign up the user's account
        String signUpURL = "https://www.mobile-service.example/ws/mobile/accountsignup.php";

        // Volley sends this as a POST because the JSON body is not null; the params map is copied
        // into that body here.
        JsonObjectRequest request = new JsonObjectRequest(signUpURL,
                new JSONObject(params),
                responseListener,
                errorListener );
        // Turning off caching keeps each sign-up attempt from being answered by a stored response.
        request.setShouldCache(false);

        // Volley allows another attempt only while the retry count stays at or below the maximum,
        // so a maximum of -1 means a failed request is not retried.
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        -1,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request runs on AppManager's shared queue, and the listeners above fire later, not
        // during this call.
        AppManager.getInstance().httpRequestQueue.add(request);

        // Keep the password out of the log
        Map<String, String> loggedParams = new HashMap<>(params);
        // Masking a copy leaves params itself unchanged; the request body was already built from
        // it above.
        loggedParams.put("password", "***");
        Log.i("INFO", "Invoked Web Service at URL [" + signUpURL + "], Post Parameters [" + loggedParams.toString() + "]");
    }

    /**
     * Shows a one-button alert with the given title and message, called from both listeners. After
     * detach the context is null, so it only logs and returns, and a late response shows nothing.
     */
    public void handleAccountSignUpError(String title, String message)
    {
        Log.i("INFO", "Handle Account Sign Up Error... Title [" + title + "], Message [" + message + "]");

        if (context == null) return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }
}
