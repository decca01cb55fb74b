/*
 * Builds a settings screen inside a tabbed host. onViewCreated looks up the rows and labels, fills
 * them with localized text, then calls refreshView. refreshView decides what is visible and
 * clickable from the logged-in flag in shared preferences and from the "styles" and "settings"
 * objects of AppManager's app content. Row clicks hand navigation to TabsActivity.displayFragment,
 * and the sign-out and push-notification actions end by asking the activity to reload app content.
 * The stored Context is set on attach and cleared on detach, so the styling calls and the sign-out
 * dialog need the fragment to be attached.
 */
package com.jalvator.Washlink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalvator.Washlink.R;
import com.jalvator.Washlink.activities.BaseActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are filled in onViewCreated and then read by refreshView and the click handlers,
 * so refreshView must not run before onViewCreated has assigned them.
 */
public class SettingsFragment extends Fragment {

    RelativeLayout accountHeaderContainer;
    /**
     * Host context, assigned by onAttachToContext and reset to null in onDetach; it is used by the
     * AppManager styling calls and by the sign-out AlertDialog builder.
     */
    Context context;
    FrameLayout frameLayout;

    Switch pushNotificationsSwitch;
    RelativeLayout rowChangePassword;
    RelativeLayout rowContactSupport;
    RelativeLayout rowManageDevices;
    RelativeLayout rowPhoneNumber;
    RelativeLayout rowSignUpSignIn;
    RelativeLayout rowTextMessages;
    RelativeLayout rowUpdateCard;
    Switch textMessagesSwitch;
    Button signOutButton;
    TextView emailAddress;
    TextView firstName;
    TextView phoneNumber;

    /**
     * Both onAttach overloads route to onAttachToContext, so context is set whichever one the
     * platform calls; if both run, the second simply overwrites the field.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside SettingsFragment onAttach(Context)...");
        this.onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside SettingsFragment onAttach(Activity)...");
        this.onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside SettingsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onCreateView...");
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside SettingsFragment onViewCreated...");

        TextView sectionTitleTextView = (TextView) view.findViewById(R.id.top_toolbar_settings_title);
        sectionTitleTextView.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_MENU_ITEM_SETTINGS"));


        final ImageView backButton = (ImageView) view.findViewById(R.id.img_settings_back_button);

        // Back always returns to the "More" screen, without a back button and with no parameters,
        // whatever screen opened this one.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed BACK");
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Go back to the More fragment
                ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);

            }
        });

        // The fragment must be created with an arguments bundle, because getArguments is
        // dereferenced directly; if the key is absent, getBoolean yields false and the back button
        // is hidden.
        boolean includeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
        backButton.setVisibility(includeBackButton ? View.VISIBLE : View.GONE);

        AppManager.getInstance().configureBackButtonImage(context, backButton);

        // configure the navigation bar appearance
        RelativeLayout toolbarLayout = (RelativeLayout) view.findViewById(R.id.top_toolbar_settings);
        // Styling runs after the back button's visibility has been set, and uses context, so it
        // relies on onAttach having already run.
        AppManager.getInstance().configureNavigationBarAppearance(context, toolbarLayout, sectionTitleTextView, backButton);

        accountHeaderContainer = (RelativeLayout) view.findViewById(R.id.settings_account_header_container);

        firstName = (TextView) view.findViewById(R.id.text_settings_account_header_firstname);
        emailAddress = (TextView) view.findViewById(R.id.text_settings_account_header_email);

        rowSignUpSignIn = (RelativeLayout) view.findViewById(R.id.settings_row_account_sign_up_sign_in);
        rowPhoneNumber  = (RelativeLayout) view.findViewById(R.id.settings_row_account_phone_number);
        rowUpdateCard = (RelativeLayout) view.findViewById(R.id.settings_row_update_card);
        rowChangePassword = (RelativeLayout) view.findViewById(R.id.settings_row_change_password);
        rowManageDevices = (RelativeLayout) view.findViewById(R.id.settings_row_manage_devices);

        // This TextView also receives the localized "enter phone number" label below; refreshView
        // replaces that text whenever the phone row is shown.
        phoneNumber = (TextView) view.findViewById(R.id.text_settings_account_phone_number);

        pushNotificationsSwitch = (Switch) view.findViewById(R.id.switch_settings_row_push_notifications);

        rowTextMessages = (RelativeLayout) view.findViewById(R.id.settings_row_text_messages);
        textMessagesSwitch = (Switch) view.findViewById(R.id.switch_settings_row_text_messages);

        rowContactSupport = (RelativeLayout) view.findViewById(R.id.settings_row_contact_support);

        signOutButton = (Button) view.findViewById(R.id.button_settings_sign_out);

        // set the localized labels
        String version = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_VERSION");
        ((TextView) view.findViewById(R.id.text_settings_version)).setText(version + " 1.2");

        ((TextView) view.findViewById(R.id.text_settings_account_section_title)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_ACCOUNT"));
        ((TextView) view.findViewById(R.id.text_settings_account_phone_number)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER"));
        ((TextView) view.findViewById(R.id.text_settings_update_card)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD"));
        ((TextView) view.findViewById(R.id.text_settings_change_password)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD"));
        ((TextView) view.findViewById(R.id.text_settings_manage_devices)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES"));
        ((TextView) view.findViewById(R.id.text_settings_notifications_section_title)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS"));
        ((TextView) view.findViewById(R.id.text_settings_push_notifications)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS"));
        ((TextView) view.findViewById(R.id.text_settings_help_section_title)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_HELP"));
        ((TextView) view.findViewById(R.id.text_settings_contact_support)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT"));

        ((TextView) view.findViewById(R.id.text_settings_account_sign_up_sign_in)).setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SIGN_UP_OR_SIGN_IN"));

        // The same localized string is reused as the sign-out dialog title, with "?" appended.
        signOutButton.setText(AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_SIGN_OUT"));

        AppManager.getInstance().configureActionButtonFont(context, signOutButton);

        // Called last so that every view field it reads is already assigned.
        refreshView();

    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside SettingsFragment onDetach...");
        super.onDetach();

        // Drops the host reference once detached; any code that reads context, such as the
        // sign-out dialog, has to run while the fragment is attached.
        this.context = null;
    }

    /**
     * All four keys are written through one editor and committed before refreshView reads the same
     * preferences, so the refresh sees the logged-out state; the activity is then asked to reload
     * its content.
     */
    private void signOut() {
        Log.i("INFO", "Sign Out...");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This flag is the one refreshView branches on to choose between the logged-in and
        // logged-out layouts.
        editor.putBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

        // sign out of the device manager
        editor.putBoolean("com.jalvator.Washlink.KEY_DEVICE_MANAGER_LOGGED_IN", false);

        // clear out the previous email address and first name
        editor.putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
        // The values are stored as empty strings rather than removed, so a later getString returns
        // "" instead of its default, for example "Welcome" for the first name.
        editor.putString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "");
        editor.commit();

        // this will refresh the view
        refreshView();

        // reload the app content
         ((BaseActivity) getActivity()).getAppContent("com.jalvator.Washlink.SOURCE_SIGN_OUT_REFRESH");

    }

    /**
     * Can run many times: from onViewCreated and again after signOut. Each branch sets the
     * visibility of every row it owns and registers listeners again, replacing the earlier ones. A
     * JSONException from the "settings" lookups jumps straight to the catch, so any rows after the
     * failing step keep whatever state they had before.
     */
    private void refreshView() {
        Log.i("INFO", "Refresh View...");
        try {
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Defaults to false when the key has never been written, so a fresh install shows the
            // logged-out layout.
            boolean userLoggedIn = sharedPreferences.getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false);

            String emailAddressValue = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");
            if (userLoggedIn) {

                // show first name and email
                accountHeaderContainer.setVisibility(View.VISIBLE);
                // "Welcome" is used only when the key is missing; a stored empty string, as
                // written by signOut, shows a blank name.
                String firstNameValue = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "Welcome");
                firstName.setText(firstNameValue);
                emailAddress.setText(emailAddressValue);

            }
            else {
                // hide account header
                accountHeaderContainer.setVisibility(View.GONE);
            }

            if (userLoggedIn) {

                // user is logged in, so hide the sign up and sign in row
                rowSignUpSignIn.setVisibility(View.GONE);

                // Requires appContent to hold a "styles" object. optString returns "" for an
                // absent key, so a missing flag counts as anything other than "Y".
                String includeSmsVerification = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeSmsVerification");
                String hideSettingsPhoneNumber = AppManager.getInstance().appContent.optJSONObject("styles").optString("hideSettingsPhoneNumber");
                // && binds tighter than ||, so the row hides when either flag is exactly "Y". For
                // example, includeSmsVerification "N" with hideSettingsPhoneNumber "Y" hides the
                // row, while two empty flags show it.
                if (!includeSmsVerification.isEmpty() && includeSmsVerification.equals("Y") || !hideSettingsPhoneNumber.isEmpty() && hideSettingsPhoneNumber.equals("Y")) {
                    rowPhoneNumber.setVisibility(View.GONE);
                }
                else {
                    rowPhoneNumber.setVisibility(View.VISIBLE);

                    String phoneNumberTitle = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER");

                    // getString throws a JSONException when "settings" or "phoneNumber" is
                    // missing, which skips the rest of refreshView. A JSON null can come back as
                    // the text "null", which the check below treats like an empty value.
                    String phoneNumberValue = AppManager.getInstance().appContent.getJSONObject("settings").getString("phoneNumber");
                    String displayedPhoneNumberTitle;
                    if (phoneNumberValue.isEmpty() || "null".equals(phoneNumberValue)) {
                        displayedPhoneNumberTitle = phoneNumberTitle;
                    }
                    else {
                        // A stored value of 555-0100 is shown as "Phone 555-0100"; an empty value
                        // or "null" shows the localized prompt instead.
                        displayedPhoneNumberTitle = "Phone " + phoneNumberValue;
                    }
                    phoneNumber.setText(displayedPhoneNumberTitle);

                    rowPhoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("INFO", "Pressed PHONE NUMBER");
                            v.playSoundEffect(SoundEffectConstants.CLICK);

                            // show the Update Phone Number screen
                            ((TabsActivity) getActivity()).displayFragment("PhoneNumber", "Update Phone Number", true, null);
                        }
                    });
                }

                // The row is visible only when the constant PAYMENT_PROCESSOR is STRIPE. The
                // listener is set either way, but a GONE view takes no clicks.
                int updateCardVisibility = Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE ? View.VISIBLE : View.GONE;
                rowUpdateCard.setVisibility(updateCardVisibility);
                rowUpdateCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed UPDATE CARD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // show the Update Card Stripe screen
                        ((TabsActivity) getActivity()).displayFragment("UpdateCardStripe", "Update Card", true, null);

                    }
                });

                // The logged-in branch sets the visibility of the account rows explicitly, so
                // switching between login states in place leaves no row showing from the earlier
                // state.
                rowChangePassword.setVisibility(View.VISIBLE);
                rowChangePassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed CHANGE PASSWORD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // show the Change Password screen
                        ((TabsActivity) getActivity()).displayFragment("ChangePassword", "Change Password", true, null);

                    }
                });
            }
            else {

                // Mirrors the logged-in branch: only the sign-up/sign-in row stays visible among
                // the account rows.
                rowSignUpSignIn.setVisibility(View.VISIBLE);
                rowPhoneNumber.setVisibility(View.GONE);
                rowUpdateCard.setVisibility(View.GONE);
                rowChangePassword.setVisibility(View.GONE);

                rowSignUpSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("INFO", "Pressed SIGN UP or SIGN IN");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // Read at click time from this fragment's own arguments and passed on
                        // under the pre-login keys. The boolean becomes "Y" or "N" because the map
                        // only holds strings.
                        String preLoginFragmentId = getArguments().getString("FRAGMENT_ID");
                        String preLoginMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
                        boolean preLoginIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

                        HashMap<String, String> parameters = new HashMap<>();
                        parameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_FRAGMENT_ID", preLoginFragmentId);
                        parameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_MENU_ITEM_TITLE", preLoginMenuItemTitle);
                        parameters.put("com.jalvator.Washlink.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", preLoginIncludeBackButton ? "Y" : "N");

                        // parameters for account overview
                        parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_YOUR_ACCOUNT"));
                        parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN"));

                        // parameters for sign up
                        parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SIGN_UP"));
                        parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN"));

                        // parameters for signing in
                        parameters.put("com.jalvator.Washlink.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.jalvator.Washlink.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN"));

                        ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", preLoginIncludeBackButton, parameters);
                    }
                });
            }

            String includeDeviceManager = AppManager.getInstance().appContent.optJSONObject("styles").optString("includeDeviceManager");
            // Shown only for the exact value "Y", whether or not a user is logged in.
            int includeDeviceManagerVisibility = (!includeDeviceManager.isEmpty() && includeDeviceManager.equals("Y")) ? View.VISIBLE : View.GONE;

            rowManageDevices.setVisibility(includeDeviceManagerVisibility);
            rowManageDevices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed MANAGE DEVICES");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // show the Manage Devices screen
                    ((TabsActivity) getActivity()).displayFragment("Devices", "Manage Devices", true, null);
                }
            });

            // On the first run no checked-change listener is registered yet, so setChecked sends
            // nothing. On later runs the listener from the earlier run is still attached and fires
            // if the stored value differs from the current switch state.
            String enablePushNotifications = AppManager.getInstance().appContent.getJSONObject("settings").getString("enablePushNotifications");
            // Any value other than "Y", including "N" or "", leaves the switch off.
            pushNotificationsSwitch.setChecked("Y".equals(enablePushNotifications));

            pushNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("INFO", "Push Notifications Enabled [" + isChecked + "]");

                    String enabled = isChecked ? "Y" : "N";
                    // Each toggle sends one request. The switch shows the new state immediately,
                    // and the reload after a successful reply refreshes the app content.
                    updatePushNotificationSetting(enabled);
                }
            });

            // The text-messages row is always hidden here, whatever the login state or styles say.
            rowTextMessages.setVisibility(View.GONE);

            rowContactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed CONTACT SUPPORT");
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // Read at click time, so the click uses the app content current at that moment
                    // rather than at the last refresh.
                    String settingsContactSupportUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("settingsContactSupportUrl");
                    // The URL is used only if it contains "http" somewhere; an empty value, or a
                    // bare host name without a scheme, falls back to composing an email.
                    if (settingsContactSupportUrl.isEmpty() || settingsContactSupportUrl.indexOf("http") < 0) {
                        // send an email to customer support
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/email");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@vendor.example" });
                        // The leading newlines leave space above the separator for the user's
                        // message, and the device manufacturer, model and OS release are appended
                        // below it.
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n\n\n\n\n\n\n\n\n-------------------------------------\nTo help us debug issues:\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android OS " + Build.VERSION.RELEASE + ", v1.2");
                        // The chooser lets the user pick which app handles the ACTION_SEND email
                        // intent.
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                    else {
                        // display a web page
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(settingsContactSupportUrl));
                        // ACTION_VIEW opens the URL in whichever app handles it; startActivity
                        // throws ActivityNotFoundException if no app on the device does.
                        startActivity(intent);
                    }
                }
            });

            // only show the sign out button if a user has logged in
            if (userLoggedIn) {
                signOutButton.setVisibility(View.VISIBLE);
                signOutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SIGN OUT");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        String message = AppManager.getLocalizedString("com.jalvator.Washlink.STRING_SETTINGS_FRAGMENT_SIGN_OUT");
                        // Built from the stored context; the title and both buttons are set before
                        // show is called.
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(message + "?");

                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppManager.getLocalizedString("com.jalvator.Washlink.STRING_CANCEL"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, AppManager.getLocalizedString("com.jalvator.Washlink.STRING_YES"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Dismisses the dialog first; signOut then reruns
                                        // refreshView, which hides this button and the account
                                        // rows.
                                        signOut();
                                    }
                                });

                        alertDialog.show();

                    }
                });
            }
            else {
                signOutButton.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // Only a JSONException is caught here; it is logged, and the views stay as far as the
            // refresh got.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Captures the activity at call time, because the Volley response arrives later, possibly
     * after getActivity would no longer return it. Sends appid, deviceid and the "Y" or "N" flag
     * as a JSON body, with the access token as a header. Only a reply whose "error" field is false
     * triggers a content reload.
     */
    private void updatePushNotificationSetting(String enabled) {
        Log.i("INFO", "Update Push Notification Setting... Enabled [" + enabled + "]");
        final Activity activity = getActivity();

        String deviceId = AppManager.getInstance().getDeviceId_2();

        String endpoint = "https://api.vendor.example/ws/mobile/updatepushnotificationsetting.php";
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("deviceid", deviceId);
        params.put("enabled", enabled);

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Push Notification Setting) = [" + response.toString() + "]");

                try {
                    // A reply without a boolean "error" field throws a JSONException, which is
                    // only logged; no reload happens.
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        // get app content again to reflect the setting change
                        ((TabsActivity) activity).getAppContent("com.jalvator.Washlink.SOURCE_UPDATE_PUSH_NOTIFICATION_SETTING");
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Push Notification Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Push Notification Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        // Volley's JsonObjectRequest sends a POST when the body object is non-null, as it always
        // is here; new JSONObject(params) turns the three string entries into fields of the body.
        JsonObjectRequest request = new JsonObjectRequest(endpoint, new JSONObject(params), onSuccess, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // getHeaders is called when Volley sends the request, so the access token is read
                // at send time rather than when the request is built.
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        // Caching is turned off so each toggle reaches the server instead of being answered from
        // Volley's cache.
        request.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(request);
        // add returns once the request is queued, so this log line runs before any response
        // arrives.
        Log.i("INFO", "Invoked Web Service at URL [" + endpoint + "], Post Parameters [" + params.toString() + "]");

    }

    /**
     * Follows the same request pattern as updatePushNotificationSetting, but identifies the user
     * by the stored email address instead of a device id. When no user is logged in, that address
     * is the default "".
     */
    private void updateTextMessageSetting(String enabled) {
        Log.i("INFO", "Update Text Message Setting... Enabled [" + enabled + "]");
        final Activity activity = getActivity();

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "");

        String endpoint = "https://api.vendor.example/ws/mobile/updatetextmessagesetting.php";
        Map<String, String> params = new HashMap<>();
        params.put("appid", AppManager.getInstance().getAppId());
        params.put("email", userEmailAddress);
        params.put("enabled", enabled);

        Response.Listener<JSONObject> onSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("INFO", "Web Service Response (Update Text Message Setting) = [" + response.toString() + "]");

                try {
                    // As with push notifications, content is reloaded only when "error" is false;
                    // a missing field is logged and ignored.
                    boolean error = response.getBoolean("error");
                    if (!error) {
                        // get app content again to reflect the setting change
                        ((TabsActivity) activity).getAppContent("com.jalvator.Washlink.SOURCE_UPDATE_TEXT_MESSAGE_SETTING");
                    }
                }
                catch (JSONException e) {
                    Log.i("INFO", "Error Parsing JSON (Update Text Message Setting)... Message [" + e.getMessage() + "]");
                }
            }
        };

        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Update Text Message Setting)... Error Message [" + error.getMessage() + "]");
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(endpoint, new JSONObject(params), onSuccess, onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return headers;
            }
        };
        request.setShouldCache(false);

        AppManager.getInstance().httpRequestQueue.add(request);
        Log.i("INFO", "Invoked Web Service at URL [" + endpoint + "], Post Parameters [" + params.toString() + "]");

    }

}
