/*
 * Exercises the fleet, rain-check and wash-history features reached from the More tab, with the
 * stored email choosing which backend user the app acts for. open() signs in, replaces the email,
 * launches the app and keeps the tabs activity in a field that the other helpers read, so each
 * helper acts on whatever fragment is currently shown. Location permission, GPS fixes and camera
 * frames are faked through Phone, and the camera property is cleared after each test so a value
 * set in one test does not reach the next. Assertions read recorded backend requests, stored wash
 * codes and the backend's own data.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.fragments.AccountSignInFragment;
import com.jalvator.Washlink.fragments.CarWashFleetCheckInFragment;
import com.jalvator.Washlink.fragments.CarWashFleetFragment;
import com.jalvator.Washlink.fragments.CarWashFleetNayaxFragment;
import com.jalvator.Washlink.fragments.CarWashFleetQrCodeAutomaticFragment;
import com.jalvator.Washlink.fragments.CarWashFleetWashCodeFragment;
import com.jalvator.Washlink.fragments.CarWashLprInstructionsFragment;
import com.jalvator.Washlink.fragments.CarWashRainCheckFragment;
import com.jalvator.Washlink.fragments.CarWashRainCheckWashCodeFragment;
import com.jalvator.Washlink.fragments.CarWashScanQrCodeFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FleetTest {
    private final BackendServer backend = Phone.backend();
    private final Phone phone = new Phone();
    /**
     * Stays null until a test launches the app; every helper below depends on it being set.
     */
    private Activity tabs;

    @After
    public void noCameraFrame() {
        // Runs after each test, whether it passed or failed.
        System.clearProperty("washlink.camera.frame");
    }

    /** Starts the app for the given user (Alex is a fleet member, Sam is not) and opens a More row. */
    private Fragment open(String email, String row) {
        // signedIn() gives a logged-in state; the email written next decides which backend user
        // that login belongs to.
        Phone.signedIn();
        Phone.prefs().edit().putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", email).commit();
        phone.launch();
        tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        Phone.settle();
        // Settling before reopen lets startup content load, so the More list has its rows.
        return reopen(row);
    }

    /**
     * Going through the More tab each time makes the feature choose its first screen again, for
     * example a stored code instead of the check-in screen.
     */
    private Fragment reopen(String row) {
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), row);
        Phone.settle();
        return Phone.shown(tabs);
    }

    /**
     * Fails with the view's description when the view exists but is hidden, instead of tapping it
     * silently. Settles afterwards so the next lookup sees the result of the tap.
     */
    private void tap(int id) {
        View view = Phone.shown(tabs).getView().findViewById(id);
        assertTrue("not shown: " + view, view.isShown());
        Phone.tapView(view);
        Phone.settle();
    }

    /**
     * Waits for at least one row, so this helper cannot check for an empty list; empty states are
     * checked through text() and the info message instead.
     */
    private ListView list(int id) {
        ListView list = Phone.shown(tabs).getView().findViewById(id);
        Phone.waitFor("a list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Joins every text under the view with " | ", which gives one string for startsWith or equals
     * checks.
     */
    private String text(int id) {
        return String.join(" | ", Phone.texts(Phone.shown(tabs).getView().findViewById(id)));
    }

    /** Alex checks in at Main Street and picks the fleet service. */
    private void fleetService(String service) {
        // Only the fleet member's email leads to the check-in screen; a non-member gets the
        // invitation instead.
        assertTrue(open("alex.rivera@mail.example", "Fleet Wash") instanceof CarWashFleetCheckInFragment);
        Phone.allowLocation();
        tap(R.id.button_car_wash_fleet_check_in);
        // The position is reported after the check-in tap, and the yes button then confirms the
        // location before services load.
        Phone.gpsFix(39.9570, -82.9765);
        tap(R.id.button_car_wash_fleet_check_in_yes);
        Phone.tapRow(list(R.id.listview_car_wash_fleet_services), service);
        Phone.settle();
    }

    @Test
    public void aFleetMemberWashesAtTheBayChargedToTheFleet() throws Exception {
        fleetService("Fleet Wash");
        // The vehicle has an oversized accessory: only the programs that allow it are listed.
        tap(R.id.button_car_wash_fleet_restrictions_yes);
        ListView programs = list(R.id.listview_car_wash_fleet_programs);
        assertEquals(1, programs.getAdapter().getCount());
        Phone.tapRow(programs, "Fleet Basic");
        assertTrue(Phone.shown(tabs) instanceof CarWashFleetQrCodeAutomaticFragment);

        // The frame has to be set before scanning starts. The part after the prefix is what the
        // activation request sends as qrcodeid, which is "BAY1" here.
        Phone.cameraSees("carwashqrcode_BAY1");
        tap(R.id.button_car_wash_fleet_scan_qr_code);
        // Marks the camera view's surface as created; the activation request is then awaited.
        Phone.surfaceCreated(Phone.shown(tabs).getView().findViewById(R.id.live_camera_view));
        Phone.waitFor("the activation", () -> backend.requests("iotdevice/automaticwashactivation/fleet").size() == 1);
        Phone.settle();
        assertEquals("BAY1", backend.requests("iotdevice/automaticwashactivation/fleet").get(0).getString("qrcodeid"));
        // A fleet wash does not go through a card charge.
        assertTrue(backend.requests("stripechargecustomer").isEmpty());
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_qr_code_status_close));
        Phone.settle();
        // Back at the fleet feature, which sends the member to check in again.
        assertTrue(Phone.shown(tabs) instanceof CarWashFleetCheckInFragment);
        // Entry 1 of the backend's users is the fleet member. Their first usage record shows the
        // wash was billed to the fleet.
        JSONObject usage = backend.array("users").getJSONObject(1).getJSONArray("usage").getJSONObject(0);
        assertEquals("FLEET", usage.getString("source"));
        assertEquals("Fleet Basic", usage.getString("programName"));
    }

    @Test
    public void nayaxAndCodeFleetProgramsEndOnTheirScreens() throws Exception {
        fleetService("Fleet Vacuum");
        assertTrue(Phone.shown(tabs) instanceof CarWashFleetNayaxFragment);
        tap(R.id.button_activate_nayax_machine);
        // Sale status is polled; three or more polls and a visible close button together mark the
        // end of the transaction.
        Phone.waitFor("the end of the sale", () -> backend.requests("nayax/gettransactionstatus").size() >= 3
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).isShown());
        assertEquals("NX-101-1", backend.requests("nayax/notifyfleet").get(0).getString("nayaxid"));
        TextView status = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nayax_transaction_status_description);
        // The dialog states the fleet-charged amount, $2.00 here.
        assertTrue(status.getText().toString().endsWith("charged to your company's fleet account is $2.00."));
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close));
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof CarWashFleetCheckInFragment);

        // Location permission granted earlier still holds, so only a new fix is given.
        tap(R.id.button_car_wash_fleet_check_in);
        Phone.gpsFix(39.9570, -82.9765);
        tap(R.id.button_car_wash_fleet_check_in_yes);
        Phone.tapRow(list(R.id.listview_car_wash_fleet_services), "Fleet Code Wash");
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof CarWashFleetWashCodeFragment);
        Phone.waitFor("the code", () -> backend.requests("getcarwashcode").size() == 1);
        Phone.settle();
        String code = Phone.prefs().getString("com.jalvator.Washlink.KEY_WASH_CODE_FLEET", "");
        // The fleet code is stored under its own preference key as five digits.
        assertTrue(code.matches("[0-9]{5}"));
        assertEquals("FLEET", backend.requests("getcarwashcode").get(0).getString("source"));
        // While the code is stored the feature opens at it; Finished clears it.
        assertTrue(reopen("Fleet Wash") instanceof CarWashFleetWashCodeFragment);
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).contains(code));
    }

    @Test
    public void theFleetRouteFollowsMembershipAndActivationMethod() throws Exception {
        // A member whose activation is by attendant or plate goes to those screens.
        backend.data("appcontent").getJSONObject("carwashmembership").put("memberActivationMethod", "attendant");
        assertTrue(open("alex.rivera@mail.example", "Fleet Wash") instanceof CarWashScanQrCodeFragment);
        backend.data("appcontent").getJSONObject("carwashmembership").put("memberActivationMethod", "lpr");
        ((TabsActivity) tabs).getAppContent("com.jalvator.Washlink.SOURCE_RESTART");
        Phone.settle();
        assertTrue(reopen("Fleet Wash") instanceof CarWashLprInstructionsFragment);
    }

    @Test
    public void aNonMemberSeesTheInvitationAndContactsTheFleetDesk() throws Exception {
        // A non-member gets the invitation screen instead of check-in.
        assertTrue(open("sam.driver@mail.example", "Fleet Wash") instanceof CarWashFleetFragment);
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).contains("Keep your company cars clean: one monthly invoice for every wash."));
        tap(R.id.button_car_wash_fleet_contact_us);
        // As with support, a chooser wraps the email intent; the address comes from the fleet
        // content.
        Intent email = Phone.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("fleet@samplewash.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aRainCheckIsRedeemedOnceAndAnExpiredOneIsNotListed() throws Exception {
        assertTrue(open("sam.driver@mail.example", "Rain Checks") instanceof CarWashRainCheckFragment);
        ListView checks = list(R.id.listview_rain_check_washes);
        // Only one rain check is listed, and its row shows an expiry date.
        assertEquals(1, checks.getAdapter().getCount());
        assertTrue(Phone.rows(checks).get(0).contains("Expires on"));
        // The row view is built through the adapter so its redeem button can be tapped; a
        // confirmation dialog follows.
        Phone.tapView(checks.getAdapter().getView(0, null, checks).findViewById(R.id.button_rain_check_redeem));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof CarWashRainCheckWashCodeFragment);
        Phone.waitFor("the code", () -> !Phone.prefs().getString("com.jalvator.Washlink.KEY_WASH_CODE_RAIN_CHECK", "").isEmpty());
        // The code request names the rain check being redeemed.
        assertEquals("rc-1", backend.requests("getcarwashcode").get(0).getString("raincheckid"));

        // Coming back shows the code until Finished; then the list no longer holds the check.
        assertTrue(reopen("Rain Checks") instanceof CarWashRainCheckWashCodeFragment);
        // Finished asks for confirmation and then clears the stored rain-check code, returning to
        // the list.
        tap(R.id.button_car_wash_rain_check_wash_code_finished);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof CarWashRainCheckFragment);
        // The redeemed check is gone, so the list shows its empty message.
        Phone.waitFor("the empty list", () -> text(R.id.text_car_wash_rain_check_info_message).startsWith("No Rain Check"));
    }

    @Test
    public void aSignedOutUserSignsInBeforeTheRainChecks() throws Exception {
        // Launches without a login, so the gated rain-check feature opens sign-in.
        Phone.returningUser("101");
        phone.launch();
        tabs = phone.next();
        Phone.settle();
        assertTrue(reopen("Rain Checks") instanceof AccountSignInFragment);
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.account_sign_in_input_email_address)).setText("sam.driver@mail.example");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.account_sign_in_input_password)).setText("wash1234");
        tap(R.id.button_account_sign_in);
        // After sign-in the app returns to the feature that asked for it.
        Phone.waitFor("the rain checks", () -> Phone.shown(tabs) instanceof CarWashRainCheckFragment);
    }

    @Test
    public void usageHistoryListsWashesBySourceOrTheEmptyMessage() throws Exception {
        open("sam.driver@mail.example", "Wash History");
        List<String> rows = Phone.rows(list(R.id.listview_car_wash_usage));
        // Rows are ordered as the usage records come back, and each names its source; a one-time
        // purchase shows its price.
        assertTrue(rows.get(0), rows.get(0).startsWith("Club Wash") && rows.get(0).contains("Membership Use"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Basic Wash") && rows.get(1).contains("One-Time Purchase ($8.60)"));

        // Switching the email without relaunching makes the next reopen load the other user's
        // history, which is empty.
        Phone.prefs().edit().putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "alex.rivera@mail.example").commit();
        reopen("Wash History");
        Phone.waitFor("the empty message", () -> text(R.id.text_car_wash_usage_info_message).equals("You have not washed with us yet. Your washes will show here."));
    }
}
