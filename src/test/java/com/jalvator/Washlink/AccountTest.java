/*
 * Drives the account screens through Robolectric by tapping real views, then checks what each
 * screen shows, what reached the in-test backend and what landed in shared preferences. Each test
 * begins with start() or signedInAtSettings(), which reach the tabs activity before any fragment
 * is looked up. The backend field records requests by endpoint name, so assertions read the JSON
 * bodies the app posted. After a tap that calls the backend, Phone.waitFor or Phone.settle runs
 * before asserting, because replies arrive asynchronously. Sign-in depends on an account and
 * password that the backend data already holds.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.activities.TermsPrivacyActivity;
import com.jalvator.Washlink.fragments.AccountOverviewFragment;
import com.jalvator.Washlink.fragments.AccountSignInFragment;
import com.jalvator.Washlink.fragments.AccountSignUpFragment;
import com.jalvator.Washlink.fragments.DevicesFragment;
import com.jalvator.Washlink.fragments.ReminderFragment;
import com.jalvator.Washlink.fragments.SettingsFragment;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Requests are listed per endpoint in the order they were sent, so get(0) is the first call to
     * that endpoint during the test.
     */
    private final BackendServer backend = Phone.backend();
    /**
     * launch() starts the app and next() returns the activity it started, so the two are always
     * used as a pair.
     */
    private final Phone phone = new Phone();

    /**
     * Launches for a returning user without a login, so gated features open the account overview.
     * The settle() after the type check lets the tabs' startup work finish before later taps look
     * for fragments.
     */
    private Activity start() {
        Phone.returningUser("101");
        phone.launch();
        Activity tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        Phone.settle();
        return tabs;
    }

    /**
     * The row is chosen by its visible text. The result is whatever the tab shows afterwards,
     * which can be an account screen instead of the feature when a login is required.
     */
    private static Fragment openFromMore(Activity tabs, String row) {
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), row);
        return Phone.shown(tabs);
    }

    /**
     * Looks the id up in the fragment's current view, so the id must belong to that fragment's
     * layout or setText throws on the null view.
     */
    private static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    /**
     * Fills all five fields with a matching email pair. Tests then overwrite a single field to
     * create one mismatch at a time.
     */
    private static void fillSignUp(Fragment signUp, String email, String password, String passwordConfirm) {
        type(signUp, R.id.account_sign_up_input_first_name, "Robin");
        type(signUp, R.id.account_sign_up_input_email_address, email);
        type(signUp, R.id.account_sign_up_input_email_address_confirm, email);
        type(signUp, R.id.account_sign_up_input_password, password);
        type(signUp, R.id.account_sign_up_input_password_confirm, passwordConfirm);
    }

    private static void tap(Fragment screen, int id) {
        Phone.tapView(screen.getView().findViewById(id));
    }

    @Test
    public void signUpFromAGatedFeatureStoresTheLoginAndReturnsToIt() throws Exception {
        Activity tabs = start();
        assertTrue(openFromMore(tabs, "Wash Reminders") instanceof AccountOverviewFragment);
        tap(Phone.shown(tabs), R.id.button_account_overview_join_now);
        Fragment signUp = Phone.shown(tabs);
        assertTrue(signUp instanceof AccountSignUpFragment);

        // The terms button starts a separate activity whose intent is captured rather than
        // followed, so it is opened by hand to read its title. The sign-up fragment stays shown
        // and is filled in next.
        tap(signUp, R.id.button_terms_privacy);
        Intent terms = Phone.startedIntent();
        assertEquals(TermsPrivacyActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(Phone.texts(phone.open(terms).getWindow().getDecorView()).contains("Terms & Privacy"));

        fillSignUp(signUp, "robin@mail.example", "secret1", "secret1");
        tap(signUp, R.id.button_account_sign_up);
        // Sign-up answers asynchronously. Reaching the reminder screen shows that the app went
        // back to the gated feature that required the login.
        Phone.waitFor("the feature after sign-up", () -> Phone.shown(tabs) instanceof ReminderFragment);
        JSONObject posted = backend.requests("accountsignup").get(0);
        assertEquals("Robin", posted.getString("firstname"));
        // The location id is the "101" given to returningUser in start().
        assertEquals("101", posted.getString("locationid"));
        assertTrue(Phone.prefs().getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false));
        assertEquals("robin@mail.example", Phone.prefs().getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", ""));
        assertEquals("Robin", Phone.prefs().getString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", ""));
        // Only checks that a token was stored, because its value comes from the backend.
        assertFalse(Phone.prefs().getString("com.jalvator.Washlink.KEY_ACCESS_TOKEN", "").isEmpty());
        // The new account's (empty) appointments are asked for.
        Phone.waitFor("appointments", () -> backend.requests("getappointments").size() == 1);
        assertEquals("robin@mail.example", backend.requests("getappointments").get(0).getString("email"));
    }

    @Test
    public void signUpFormRefusesBadInputAndShowsTheBackendsError() {
        Activity tabs = start();
        openFromMore(tabs, "Wash Reminders");
        tap(Phone.shown(tabs), R.id.button_account_overview_join_now);
        Fragment signUp = Phone.shown(tabs);

        // A one-letter first name only shakes its icon: no message, the button stays ready.
        fillSignUp(signUp, "robin@mail.example", "secret1", "secret1");
        type(signUp, R.id.account_sign_up_input_first_name, "R");
        tap(signUp, R.id.button_account_sign_up);
        // An empty alertMessage means that no dialog text was shown for the too-short name.
        assertEquals("", Phone.alertMessage());
        assertTrue(signUp.getView().findViewById(R.id.button_account_sign_up).isEnabled());
        // Different email addresses, then different passwords, get the code's own messages.
        fillSignUp(signUp, "robin@mail.example", "secret1", "secret1");
        type(signUp, R.id.account_sign_up_input_email_address_confirm, "robyn@mail.example");
        tap(signUp, R.id.button_account_sign_up);
        assertTrue(Phone.alertMessage().startsWith("The email addresses you entered do not match."));
        fillSignUp(signUp, "robin@mail.example", "secret1", "secret2");
        tap(signUp, R.id.button_account_sign_up);
        assertTrue(Phone.alertMessage().startsWith("The passwords you entered do not match."));
        // Settling first lets any request that was wrongly started finish, so the empty list
        // proves that none was sent.
        Phone.settle();
        assertTrue(backend.requests("accountsignup").isEmpty());

        // An address that already has an account: the backend's message, and no login.
        fillSignUp(signUp, "sam.driver@mail.example", "secret1", "secret1");
        tap(signUp, R.id.button_account_sign_up);
        Phone.waitFor("the backend's answer", () -> Phone.alertMessage().startsWith("An account already exists"));
        assertFalse(Phone.prefs().getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false));
        // On failure the form stays shown, keeping what was typed.
        assertTrue(Phone.shown(tabs) instanceof AccountSignUpFragment);
    }

    @Test
    public void signInWithTheWrongPasswordShowsTheErrorAndTheRightOneReturnsToSettings() {
        Activity tabs = start();
        Fragment settings = openFromMore(tabs, "Settings");
        tap(settings, R.id.settings_row_account_sign_up_sign_in);
        tap(Phone.shown(tabs), R.id.button_account_overview_sign_in);
        Fragment signIn = Phone.shown(tabs);
        assertTrue(signIn instanceof AccountSignInFragment);

        type(signIn, R.id.account_sign_in_input_email_address, "sam.driver@mail.example");
        type(signIn, R.id.account_sign_in_input_password, "wrong-password");
        tap(signIn, R.id.button_account_sign_in);
        // The message is compared exactly, unlike the prefix checks above.
        Phone.waitFor("the backend's answer", () -> Phone.alertMessage().equals("The email address or password you entered is incorrect."));
        assertFalse(Phone.prefs().getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false));

        // Only the password is retyped; the email field keeps its earlier text.
        type(signIn, R.id.account_sign_in_input_password, "wash1234");
        tap(signIn, R.id.button_account_sign_in);
        Phone.waitFor("settings after sign-in", () -> Phone.shown(tabs) instanceof SettingsFragment);
        // The settings header now shows the account's first name and email.
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).containsAll(Arrays.asList("Sam", "sam.driver@mail.example")));
        assertTrue(Phone.prefs().getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false));
    }

    /** Signs Sam in through the screens, from Settings. */
    private Activity signedInAtSettings() {
        // Same path as the sign-in test, ending once Settings is shown again.
        Activity tabs = start();
        tap(openFromMore(tabs, "Settings"), R.id.settings_row_account_sign_up_sign_in);
        tap(Phone.shown(tabs), R.id.button_account_overview_sign_in);
        type(Phone.shown(tabs), R.id.account_sign_in_input_email_address, "sam.driver@mail.example");
        type(Phone.shown(tabs), R.id.account_sign_in_input_password, "wash1234");
        tap(Phone.shown(tabs), R.id.button_account_sign_in);
        Phone.waitFor("settings after sign-in", () -> Phone.shown(tabs) instanceof SettingsFragment);
        return tabs;
    }

    @Test
    public void settingsTurnsPushOffContactsSupportAndSignsOut() throws Exception {
        Activity tabs = signedInAtSettings();
        Fragment settings = Phone.shown(tabs);
        Switch push = settings.getView().findViewById(R.id.switch_settings_row_push_notifications);
        // Push notifications start switched on for the signed-in account.
        assertTrue(push.isChecked());
        push.performClick();
        Phone.waitFor("the push setting", () -> backend.requests("updatepushnotificationsetting").size() == 1);
        // Switching the setting off is sent as "N".
        assertEquals("N", backend.requests("updatepushnotificationsetting").get(0).getString("enabled"));
        // The reloaded content reports the setting.
        Phone.waitFor("reloaded content", () -> "N".equals(appContentSetting("enablePushNotifications")));

        tap(settings, R.id.settings_row_contact_support);
        // The started intent is a chooser; the email intent sits inside it under EXTRA_INTENT.
        Intent email = Phone.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(settings, R.id.button_settings_sign_out);
        // Sign-out waits for the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertFalse(Phone.prefs().getBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", false));
        // The default "x" tells a stored empty string apart from a removed key. The email is
        // stored as "", so a removed key would return "x" and fail the check.
        assertEquals("", Phone.prefs().getString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "x"));
        // Hiding the account header is how Settings shows that no one is signed in.
        assertEquals(View.GONE, settings.getView().findViewById(R.id.settings_account_header_container).getVisibility());
        // A gated feature asks again.
        assertTrue(openFromMore(tabs, "Wash Reminders") instanceof AccountOverviewFragment);
    }

    /**
     * Reads the singleton's loaded content. optString returns "" for a missing key, so the waitFor
     * above keeps polling until the reload brings "N". A missing "settings" object makes
     * optJSONObject return null, and the call then throws.
     */
    private static String appContentSetting(String key) {
        return com.jalvator.Washlink.utilities.AppManager.getInstance().appContent.optJSONObject("settings").optString(key);
    }

    @Test
    public void devicesListsTheAccountsDevicesAndRemovesOne() throws Exception {
        Activity tabs = signedInAtSettings();
        tap(Phone.shown(tabs), R.id.settings_row_manage_devices);
        Fragment devices = Phone.shown(tabs);
        assertTrue(devices instanceof DevicesFragment);
        ListView list = devices.getView().findViewById(R.id.listview_devices);
        // Waits for the adapter to exist and hold two rows, because the list is filled from a
        // backend reply.
        Phone.waitFor("the device list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Sam's phone from earlier and this device, which joined at sign-in.
        assertTrue(Phone.rows(list).get(0).contains("iPhone 13"));

        // Rows read as fields joined by " | "; the first field is enough text to tap that row.
        Phone.tapRow(list, Phone.rows(list).get(0).split(" \\| ")[0]);
        tap(devices, R.id.button_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor("the update", () -> backend.requests("updatedevices").size() == 1);
        // The removed device is sent by its id, "900", which is the first row's device.
        assertEquals("900", backend.requests("updatedevices").get(0).getString("removed"));
        // The list reloads after the update and keeps only the device that was not removed.
        Phone.waitFor("the new list", () -> list.getAdapter().getCount() == 1);
        assertFalse(Phone.rows(list).get(0).contains("iPhone 13"));
    }
}
