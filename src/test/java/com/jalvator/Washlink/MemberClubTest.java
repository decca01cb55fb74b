/*
 * Robolectric tests that drive the Wash Club screens the way a user would, against the scripted
 * BackendServer from Phone. The shared backend data is read and edited directly: sam() reaches the
 * first user record, and tests turn payment on, flag services or strip content before acting. The
 * helpers below always look things up in the fragment currently shown in tabs, so each test must
 * set tabs (through washClub or phone.next()) before calling them. Each helper step ends with
 * Phone.settle(), so the next assertion sees the screen the tap led to.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.fragments.AccountOverviewFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubAddBillingStripeFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubAddVehicleFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubDisclaimerFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubExtrasStripeFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubNayaxFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubQrCodeAutomaticFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubQrCodeTimerCountUpFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubQrCodeTimerFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubRestrictionsFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubRfidQuestionFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubSelectProgramFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubSelectPlanFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubSmartcarSelectVehicleFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubSummaryFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubTagPickupFragment;
import com.jalvator.Washlink.fragments.CarWashMemberClubWashCodeFragment;
import com.jalvator.Washlink.fragments.CarWashRfidInstructionsFragment;
import com.jalvator.Washlink.fragments.CarWashScanQrCodeFragment;
import com.jalvator.Washlink.fragments.CarWashVehiclesFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MemberClubTest {
    /**
     * The scripted server the app talks to; tests inspect its recorded requests by endpoint and
     * change its data and payment mode.
     */
    private final BackendServer backend = Phone.backend();
    private final Phone phone = new Phone();
    /**
     * The TabsActivity opened by the test; tap, list and text look up views in the fragment it
     * currently shows, so this must be set first.
     */
    private Activity tabs;

    @After
    public void noCameraFrame() {
        // Clears the camera frame property after every test, so a value left by one test cannot
        // reach the next.
        System.clearProperty("washlink.camera.frame");
    }

    private JSONObject sam() throws Exception {
        // Returns the live object inside the backend's users array, not a copy, so puts and
        // removes here change what the backend serves, and reads here see what the app saved.
        return backend.array("users").getJSONObject(0);
    }

    /** Sam signed in; a club member unless told otherwise; at the Wash Club tab. */
    private Fragment washClub(boolean member) throws Exception {
        // For a non-member, the subscribed locations are emptied and the club record removed
        // before sign-in, so the app's club check finds no membership.
        if (!member) {
            sam().put("subscriptionLocationIds", new JSONArray());
            sam().remove("memberClub");
        }
        Phone.signedIn();
        phone.launch();
        tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        Phone.settle();
        Phone.tapTab(tabs, "Wash Club");
        Phone.settle();
        // Returns the fragment shown after the tab switch; for a member this is expected to be the
        // Summary.
        return Phone.shown(tabs);
    }

    private void tap(int id) {
        View view = Phone.shown(tabs).getView().findViewById(id);
        // Fails with the view in the message when the target is hidden, rather than letting a
        // click on an invisible view pass silently.
        assertTrue("not shown: " + view, view.isShown());
        Phone.tapView(view);
        Phone.settle();
    }

    private ListView list(int id) {
        ListView list = Phone.shown(tabs).getView().findViewById(id);
        // Rows can arrive after the screen appears, so this waits until the adapter exists and
        // holds at least one row before any row is tapped.
        Phone.waitFor("a list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private String text(int id) {
        // Joins every text found under the view with " | ", so assertions can use contains or
        // startsWith across several labels.
        return String.join(" | ", Phone.texts(Phone.shown(tabs).getView().findViewById(id)));
    }

    private void enterCard() {
        // The card fields are filled only after the payment method selector is tapped; the last
        // settle lets the form react to the new text.
        tap(R.id.img_select_payment_method);
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_card_number)).setText("4242424242424242");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_expiry_date)).setText("12/30");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_cvc_number)).setText("123");
        Phone.settle();
    }

    private void closeLatestDialog(int button) {
        // The button constant, such as AlertDialog.BUTTON_NEUTRAL, picks which button of the most
        // recent dialog is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Phone.settle();
    }

    /** Sam at the club's Summary, then Check In and the service chosen. */
    private void checkInFor(String service) throws Exception {
        // Starts as a member, so the Summary with its Check In button is expected first.
        assertTrue(washClub(true) instanceof CarWashMemberClubSummaryFragment);
        tap(R.id.button_car_wash_member_club_summary_check_in);
        Phone.tapRow(list(R.id.listview_car_wash_member_club_services), service);
        Phone.settle();
    }

    private void scan(String text, int scanButton) throws Exception {
        // The camera is primed with the QR text before the scan button opens the camera view.
        Phone.cameraSees(text);
        tap(scanButton);
        // Calls surfaceCreated on the live camera view by hand, so the scan can go ahead without a
        // real camera surface.
        Phone.surfaceCreated(Phone.shown(tabs).getView().findViewById(R.id.live_camera_view));
    }

    private void closeStatus(String endpoint, int count) {
        // Waits until the endpoint has seen exactly count requests, then closes the status dialog
        // that reports the result.
        Phone.waitFor("the activation", () -> backend.requests(endpoint).size() == count);
        Phone.settle();
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_qr_code_status_close));
        Phone.settle();
    }

    @Test
    public void signingUpTakesTheTagPlanVehicleAndCardAndIsDeclinedUntilBillingPays() throws Exception {
        washClub(false);
        // Continue is enabled only once the club check finishes, so tapping earlier would hit a
        // disabled button.
        Phone.waitFor("the club check", () -> Phone.shown(tabs).getView().findViewById(R.id.button_car_wash_member_club_continue).isEnabled());
        tap(R.id.button_car_wash_member_club_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubRfidQuestionFragment);
        tap(R.id.button_car_wash_member_club_rfid_question_yes);
        // A tag number of two characters is refused; a real one is taken.
        EditText tag = Phone.shown(tabs).getView().findViewById(R.id.input_rfid_tag_number);
        tag.setText("AB");
        assertFalse(Phone.shown(tabs).getView().findViewById(R.id.button_car_wash_member_club_rfid_tag_number_continue).isEnabled());
        tag.setText("TAG12345");
        tap(R.id.button_car_wash_member_club_rfid_tag_number_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSelectPlanFragment);
        Phone.tapRow(list(R.id.listview_membership_plans), "Ultimate Club");
        tap(R.id.button_select_plan_continue);

        // No vehicle yet: the user's vehicles are offered first.
        assertTrue(Phone.shown(tabs) instanceof CarWashVehiclesFragment);
        Phone.tapRow(list(R.id.listview_vehicles), "Ford F-150 Red");
        tap(R.id.button_car_wash_vehicles_done);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubAddBillingStripeFragment);
        assertTrue(text(R.id.text_car_wash_membership_plan_amount).contains("39.99"));
        enterCard();
        tap(R.id.button_car_wash_member_club_register);
        // Payment is off at first, so the register tap must end in the decline message.
        Phone.waitFor("the decline", () -> Phone.alertMessage().contains("Your card was declined."));
        // A declined card must leave the user without a club record.
        assertFalse(sam().has("memberClub"));

        backend.setPaying(true);
        tap(R.id.button_car_wash_member_club_register);
        // Waits for one saved vehicle plan and a showing dialog that is not the decline, because
        // the decline alert from the first attempt may still be the latest.
        Phone.waitFor("the registration", () -> backend.requests("savevehicleplan").size() == 1 && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !Phone.alertMessage().contains("declined"));
        closeLatestDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubTagPickupFragment);
        JSONObject club = sam().getJSONObject("memberClub");
        assertEquals("club_ultimate", club.getString("planId"));
        // v2 is the Ford F-150 Red picked in the vehicle list, so the plan covers the chosen car.
        assertEquals("v2", club.getString("vehicleId"));
        assertEquals("TAG12345", club.getString("rfid"));
        // More than two content fetches means the app reloaded its content after registering;
        // settle before the OK tap lets the Summary build from that content.
        Phone.waitFor("the new content", () -> backend.requests("getappcontent").size() > 2);
        Phone.settle();
        tap(R.id.button_car_wash_member_club_tag_pickup_ok);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSummaryFragment);
        assertEquals("Ultimate Club", text(R.id.text_car_wash_member_club_summary_plan_name));
        // startsWith allows for the extra details shown after the vehicle name.
        assertTrue(text(R.id.text_car_wash_member_club_summary_vehicle).startsWith("Ford F-150 Red"));
    }

    @Test
    public void aVehicleAddedOnTheWayIsTheOneThePlanCovers() throws Exception {
        washClub(false);
        Phone.waitFor("the club check", () -> Phone.shown(tabs).getView().findViewById(R.id.button_car_wash_member_club_continue).isEnabled());
        tap(R.id.button_car_wash_member_club_continue);
        // Answering no skips the tag number and goes straight to the plans.
        tap(R.id.button_car_wash_member_club_rfid_question_no);
        Phone.tapRow(list(R.id.listview_membership_plans), "Basic Club");
        tap(R.id.button_select_plan_continue);
        tap(R.id.button_add_vehicle);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubAddVehicleFragment);
        // The makes and models load from getvehicles, so the picker is used only after that single
        // request completes.
        Phone.waitFor("the makes", () -> backend.requests("getvehicles").size() == 1);
        Phone.settle();
        Phone.pickVehicle(Phone.shown(tabs).getView());
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.text_car_wash_member_club_add_vehicle_license_plate_number)).setText("NEW 123");
        Phone.settle();
        tap(R.id.button_add_vehicle_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubAddBillingStripeFragment);
        String description = text(R.id.text_car_wash_membership_vehicle_description);
        // The description passes itself as the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(description, description.startsWith("Toyota RAV4"));

        backend.setPaying(true);
        enterCard();
        tap(R.id.button_car_wash_member_club_register);
        Phone.waitFor("the vehicle plan", () -> backend.requests("savevehicleplan").size() == 1);
        Phone.settle();
        JSONObject club = sam().getJSONObject("memberClub");
        assertEquals("Toyota", club.getString("make"));
        assertEquals("RAV4", club.getString("model"));
        // The plate entered as "NEW 123" is stored as "NEW123", so the space is dropped before
        // saving.
        assertEquals("NEW123", club.getString("licensePlateNumber"));
    }

    @Test
    public void theRouteIntoTheClubFollowsTheUsersState() throws Exception {
        // Signed out: the account screen first.
        Phone.returningUser("101");
        phone.launch();
        tabs = phone.next();
        Phone.settle();
        Phone.tapTab(tabs, "Wash Club");
        assertTrue(Phone.shown(tabs) instanceof AccountOverviewFragment);
        // With the disclaimer on, a new member acknowledges it before the plans.
        backend.data("appcontent").getJSONObject("styles").put("washClubDisclaimerEnabled", "Y");
        sam().put("subscriptionLocationIds", new JSONArray());
        Phone.signedIn();
        Phone.tapTab(tabs, "Home");
        // Leaving and re-entering the tab makes the club screen load again for the now signed-in
        // user.
        Phone.tapTab(tabs, "Wash Club");
        Phone.waitFor("the club check", () -> Phone.shown(tabs).getView().findViewById(R.id.button_car_wash_member_club_continue).isEnabled());
        tap(R.id.button_car_wash_member_club_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubDisclaimerFragment);
        // Continue stays disabled until the acknowledge switch is on.
        assertFalse(Phone.shown(tabs).getView().findViewById(R.id.button_wash_club_disclaimer_continue).isEnabled());
        tap(R.id.switch_acknowledge);
        tap(R.id.button_wash_club_disclaimer_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSelectPlanFragment);
    }

    @Test
    public void aMemberStartsAnAutomaticWashAndPaysForExtrasFirst() throws Exception {
        checkInFor("Club Automatic Wash");
        Phone.tapRow(list(R.id.listview_car_wash_member_club_programs), "Club Wash + Extras");
        Phone.tapRow(list(R.id.listview_car_wash_extras), "Tire Shine");
        tap(R.id.button_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubExtrasStripeFragment);
        // The extras total is shown as 3.23.
        assertTrue(text(R.id.text_car_wash_member_club_extras_amount).contains("3.23"));
        backend.setPaying(true);
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_card_number)).setText("4242424242424242");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_expiry_date)).setText("12/30");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_cvc_number)).setText("123");
        tap(R.id.button_car_wash_member_club_extras_pay);
        Phone.waitFor("the ready screen", () -> Phone.shown(tabs) instanceof CarWashMemberClubQrCodeAutomaticFragment);
        // The charge request carries 323, the same 3.23 in cents.
        assertEquals(323, backend.requests("stripechargecustomer").get(0).getInt("amount"));
        // The order id saved for the extras must come back in the activation, tying the paid
        // extras to this wash.
        String extrasOrder = backend.requests("saveorderdetails").get(0).getString("orderid");

        scan("carwashqrcode_BAY1", R.id.button_car_wash_member_club_scan_qr_code);
        closeStatus("iotdevice/automaticwashactivation/member", 1);
        JSONObject activation = backend.requests("iotdevice/automaticwashactivation/member").get(0);
        // club_basic and v1 are the member's existing plan and vehicle, not anything picked in
        // this test.
        assertEquals("club_basic", activation.getString("planid"));
        assertEquals("v1", activation.getString("vehicleid"));
        assertEquals(extrasOrder, activation.getString("extrasorderid"));
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void aMemberTimerWashCountsUpAfterTheScan() throws Exception {
        checkInFor("Club Self-Serve Bay");
        // A self-serve bay service goes straight to the timer scan screen, with no program list.
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubQrCodeTimerFragment);
        scan("carwashqrcode_BAY2", R.id.button_car_wash_member_club_scan_qr_code);
        closeStatus("iotdevice/timer/member", 1);
        // After the timer is activated, the screen switches to one that counts up the elapsed
        // time.
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubQrCodeTimerCountUpFragment);
    }

    @Test
    public void nayaxAttendantAndCodeProgramsEndOnTheirScreens() throws Exception {
        checkInFor("Club Vacuum");
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubNayaxFragment);
        tap(R.id.button_activate_nayax_machine);
        // The sale status is polled; the close button appears only after at least three status
        // requests, when the sale has ended.
        Phone.waitFor("the end of the sale", () -> backend.requests("nayax/gettransactionstatus").size() >= 3
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).isShown());
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close));
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSummaryFragment);

        tap(R.id.button_car_wash_member_club_summary_check_in);
        Phone.tapRow(list(R.id.listview_car_wash_member_club_services), "Club Hand Wash");
        // The attendant service goes to the general QR scan screen, not a club screen.
        assertTrue(Phone.shown(tabs) instanceof CarWashScanQrCodeFragment);

        // Tapping the tab again brings back the Summary, so Check In can be tapped once more.
        Phone.tapTab(tabs, "Wash Club");
        tap(R.id.button_car_wash_member_club_summary_check_in);
        Phone.tapRow(list(R.id.listview_car_wash_member_club_services), "Club Code Wash");
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubWashCodeFragment);
        Phone.waitFor("the code", () -> backend.requests("getcarwashcode").size() == 1);
        Phone.settle();
        // The wash code shown is exactly five digits.
        assertTrue(text(R.id.text_car_wash_member_club_wash_code).matches("[0-9]{5}"));
        assertEquals("club_basic", backend.requests("getcarwashcode").get(0).getString("planid"));
    }

    @Test
    public void aMachineStatusTheServerRefusesEndsTheWaitWithClose() throws Exception {
        checkInFor("Club Vacuum");
        tap(R.id.button_activate_nayax_machine);
        Phone.waitFor("the activation", () -> backend.requests("nayax/notifymember").size() == 1);
        // After the activation, the backend is reset so later status requests are refused.
        backend.reset();
        Phone.waitFor("the close button", () -> backend.requests("nayax/gettransactionstatus").size() >= 1
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).isShown());
        // 3.5 seconds past the close button appearing leaves room for further polls; still
        // counting one status request shows that polling stopped at the refusal.
        long nextTicksGone = System.currentTimeMillis() + 3500;
        Phone.waitFor("two more ticks", () -> System.currentTimeMillis() > nextTicksGone);
        assertEquals(1, backend.requests("nayax/gettransactionstatus").size());
    }

    @Test
    public void aServiceWithRestrictionsAsksFirstEvenWhenTheClubHasNoLogo() throws Exception {
        // Marks the first club service as one that needs restrictions confirmed, and removes the
        // club logo from the served content.
        backend.data("carwash").getJSONArray("clubServices").getJSONObject(0).put("checkRestrictions", "Y");
        backend.data("appcontent").getJSONObject("carwashmembership").remove("carWashLogoImageUrl");
        checkInFor("Club Automatic Wash");
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubRestrictionsFragment);
        tap(R.id.button_car_wash_member_club_restrictions_yes);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSelectProgramFragment);
    }

    @Test
    public void changingThePlanIsDeclinedUntilBillingPaysAndCancelWritesAnEmail() throws Exception {
        assertTrue(washClub(true) instanceof CarWashMemberClubSummaryFragment);
        tap(R.id.button_car_wash_member_club_summary_change_plan);
        tap(R.id.button_cancel_plan);
        // The started intent wraps the email intent under EXTRA_INTENT, so the recipient is read
        // from the inner intent.
        Intent email = Phone.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("members@samplewash.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Phone.tapRow(list(R.id.listview_membership_plans), "Ultimate Club");
        tap(R.id.button_update_plan_continue);
        assertTrue(text(R.id.text_car_wash_member_club_update_billing_amount).contains("39.99"));
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_card_number)).setText("4242424242424242");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_expiry_date)).setText("12/30");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_cvc_number)).setText("123");
        tap(R.id.button_car_wash_member_club_update_billing_update);
        Phone.waitFor("the decline", () -> Phone.alertMessage().contains("Your card was declined."));
        // After the decline, the stored plan is still club_basic.
        assertEquals("club_basic", sam().getJSONObject("memberClub").getString("planId"));

        backend.setPaying(true);
        tap(R.id.button_car_wash_member_club_update_billing_update);
        Phone.waitFor("the change", () -> Phone.alertMessage().startsWith("Your plan was changed to Ultimate Club"));
        // Waits until the app's own content holds the new plan, so the Summary shown after the
        // dialog reads Ultimate Club.
        Phone.waitFor("the new content", () -> "club_ultimate".equals(com.jalvator.Washlink.utilities.AppManager.getInstance().appContent
                .optJSONObject("carwashmembership").optJSONObject("memberPlan").optString("planId")));
        closeLatestDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSummaryFragment);
        assertEquals("Ultimate Club", text(R.id.text_car_wash_member_club_summary_plan_name));
    }

    @Test
    public void smartcarSignInListsTheUsersCars() throws Exception {
        Phone.signedIn();
        phone.launch();
        tabs = phone.next();
        Phone.settle();
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), "Link Your Car");
        WebView web = Phone.shown(tabs).getView().findViewById(R.id.webview_smartcar_authorization);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://connect.smartcar.com/oauth/authorize?response_type=code"));
        // The sign-in state carries the app id and the signed-in user's email, URL-encoded with a
        // bar between them.
        assertTrue(url, url.contains("state=YOUR_APP_ID%7Csam.driver%40mail.example"));
        // Smartcar's sign-in ends at the app's redirect page, as the WebView would report it.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.washservice.example/ws/smartcar/oauthredirect.php?code=abc123&state=YOUR_APP_ID");
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSmartcarSelectVehicleFragment);
        List<String> cars = Phone.rows(list(R.id.listview_smartcar_vehicles));
        // The first car row combines year, make and model.
        assertEquals("2022 Tesla Model 3", cars.get(0));
    }

    @Test
    public void rfidInstructionsShowAndBackGoesToTheSummary() throws Exception {
        Phone.signedIn();
        phone.launch();
        tabs = phone.next();
        Phone.settle();
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), "RFID Tags");
        assertTrue(Phone.shown(tabs) instanceof CarWashRfidInstructionsFragment);
        // The instructions text comes from the served content and starts with the tag placement
        // line.
        assertTrue(text(R.id.text_car_wash_rfid_instructions_description).startsWith("Your RFID tag sits on the windshield"));
        tap(R.id.img_car_wash_rfid_back_button);
        // Back from the instructions leads to the club Summary, not to the More list.
        assertTrue(Phone.shown(tabs) instanceof CarWashMemberClubSummaryFragment);
    }
}
