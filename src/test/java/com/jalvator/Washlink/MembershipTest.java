/*
 * Robolectric tests of the membership flow opened from the More tab's Unlimited Club row:
 * onboarding pages, payment with coupon and referral codes, check-in, wash codes and machine
 * activation. openMembership seeds a signed-in user who is or is not a member, launches and keeps
 * the tabs activity in a field that every other helper then reads, so it must run first in each
 * test. Helpers tap only views that are shown, swipe across the screen, wait for lists to fill and
 * type codes into dialogs, settling after each step so the next fragment is in place before its
 * type is asserted. Backend state such as the users array and whether payments succeed is changed
 * between steps to steer the flow.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.fragments.AccountOverviewFragment;
import com.jalvator.Washlink.fragments.CarWashMembershipCheckInFragment;
import com.jalvator.Washlink.fragments.CarWashMembershipFragment;
import com.jalvator.Washlink.fragments.CarWashMembershipNayaxFragment;
import com.jalvator.Washlink.fragments.CarWashMembershipNewMemberFragment;
import com.jalvator.Washlink.fragments.CarWashMembershipOnboarding2Fragment;
import com.jalvator.Washlink.fragments.CarWashMembershipOnboarding3Fragment;
import com.jalvator.Washlink.fragments.CarWashMembershipOnboarding4Fragment;
import com.jalvator.Washlink.fragments.CarWashMembershipPaymentStripeFragment;
import com.jalvator.Washlink.fragments.CarWashMembershipSelectProgramFragment;
import com.jalvator.Washlink.fragments.CarWashMembershipWashCodeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * Fake server; its users array and payment switch are changed mid-test to steer the app.
     */
    private final BackendServer backend = Phone.backend();
    private final Phone phone = new Phone();
    /**
     * Set by openMembership or a test; every helper reads it, so it must be set before any helper
     * runs.
     */
    private Activity tabs;

    /** Sam at location 101, a member there unless told otherwise; opens the Unlimited Club feature. */
    private Fragment openMembership(boolean member) throws Exception {
        // An empty list of subscribed locations makes the first user a non-member at location 101.
        if (!member) backend.array("users").getJSONObject(0).put("subscriptionLocationIds", new JSONArray());
        Phone.signedIn();
        phone.launch();
        tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        Phone.settle();
        return reopen();
    }

    /**
     * Reopening through More shows which membership step the app resumes at, which several tests
     * check.
     */
    private Fragment reopen() {
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), "Unlimited Club");
        Phone.settle();
        return Phone.shown(tabs);
    }

    /**
     * Fails if the view exists but is hidden, so a tap never reaches a button the user could not
     * see.
     */
    private void tap(int id) {
        View view = Phone.shown(tabs).getView().findViewById(id);
        assertTrue("not shown: " + view, view.isShown());
        Phone.tapView(view);
        Phone.settle();
    }

    /**
     * A touch down at x 900 and up at x 100 on the same row 100 ms later forms an 800-pixel
     * leftward swipe sent through the activity.
     */
    private void swipeLeft() {
        long now = SystemClock.uptimeMillis();
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 900, 400, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        Phone.settle();
    }

    /**
     * Waits until the list has at least one row, since its data comes from the backend.
     */
    private ListView list(int id) {
        ListView list = Phone.shown(tabs).getView().findViewById(id);
        Phone.waitFor("a list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Taps the row that opens a code dialog, types the code and presses the dialog's done button.
     */
    private void enterCode(int row, int input, int done, String code) {
        tap(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(input)).setText(code);
        Phone.tapView(dialog.findViewById(done));
        Phone.settle();
    }

    @Test
    public void onboardingPagesGoByContinueAndBySwipeThenTheFeatureOpensAtPayment() throws Exception {
        assertTrue(openMembership(false) instanceof CarWashMembershipFragment);
        // Continue is enabled only once the membership check answers.
        Phone.waitFor("the membership check", () -> Phone.shown(tabs).getView().findViewById(R.id.button_car_wash_membership_continue).isEnabled());
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).toString().contains("29.99"));
        tap(R.id.button_car_wash_membership_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipOnboarding2Fragment);
        swipeLeft();
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipOnboarding3Fragment);
        tap(R.id.button_car_wash_membership_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipOnboarding4Fragment);
        swipeLeft();
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipPaymentStripeFragment);
        // Reaching payment marks membership onboarding as done, so reopening skips to payment.
        assertTrue(Phone.prefs().getBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", false));
        assertTrue(reopen() instanceof CarWashMembershipPaymentStripeFragment);
    }

    @Test
    public void joiningIsDeclinedUntilBillingPaysThenTheMemberChecksIn() throws Exception {
        // Onboarding is marked done beforehand so the feature opens at payment.
        Phone.prefs().edit().putBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_CAR_WASH_MEMBERSHIP_ONBOARDING", true).commit();
        assertTrue(openMembership(false) instanceof CarWashMembershipPaymentStripeFragment);
        assertTrue(Phone.texts(Phone.shown(tabs).getView().findViewById(R.id.text_car_wash_membership_payment_amount)).get(0).contains("29.99"));

        // Wrong codes get the backend's messages; right ones are taken.
        enterCode(R.id.img_enter_coupon_code, R.id.input_coupon_code, R.id.button_coupon_code_done, "SAVE2");
        // Invalid codes show the backend's message in an alert.
        assertEquals("The coupon code SAVE2 is not valid.", Phone.alertMessage());
        enterCode(R.id.img_enter_coupon_code, R.id.input_coupon_code, R.id.button_coupon_code_done, "JOIN5");
        enterCode(R.id.img_enter_referral_code, R.id.input_referral_code, R.id.button_referral_code_done, "SAMWASH5");
        assertEquals("You cannot use your own referral code.", Phone.alertMessage());
        enterCode(R.id.img_enter_referral_code, R.id.input_referral_code, R.id.button_referral_code_done, "ALEX10");
        // Accepted codes are shown on the payment screen.
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).containsAll(java.util.Arrays.asList("JOIN5", "ALEX10")));

        tap(R.id.img_select_payment_method);
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_card_number)).setText("4242424242424242");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_expiry_date)).setText("12/30");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_cvc_number)).setText("123");
        tap(R.id.button_car_wash_membership_pay);
        // With payments failing, the card is declined, no subscription is added and no order is
        // saved.
        Phone.waitFor("the decline", () -> Phone.alertMessage().contains("Your card was declined."));
        JSONObject sam = backend.array("users").getJSONObject(0);
        assertEquals(0, sam.getJSONArray("subscriptionLocationIds").length());
        assertTrue(backend.requests("savesubscriptiondetails").isEmpty());

        // Switching payments on lets the same card go through on the next tap.
        backend.setPaying(true);
        tap(R.id.button_car_wash_membership_pay);
        Phone.waitFor("the new member", () -> {
            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            // Dismisses the success dialog through its neutral button, skipping a leftover decline
            // alert, until the new-member page shows.
            if (done.isShowing() && done.getButton(AlertDialog.BUTTON_NEUTRAL) != null && !Phone.alertMessage().contains("declined")) done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            return Phone.shown(tabs) instanceof CarWashMembershipNewMemberFragment;
        });
        Phone.waitFor("the saved order", () -> backend.requests("savesubscriptiondetails").size() == 1);
        // The subscription and its order share the transaction id.
        JSONObject subscription = sam.getJSONArray("subscriptions").getJSONObject(0);
        // The saved order and the subscription record carry the same transaction and order ids.
        assertEquals(backend.requests("savesubscriptiondetails").get(0).getString("transactionid"), subscription.getString("transactionId"));
        assertEquals(subscription.getString("orderId"), backend.requests("savesubscriptiondetails").get(0).getString("orderid"));
        assertEquals("JOIN5", subscription.getString("couponCode"));
        Phone.waitFor("the referral", () -> backend.requests("processreferralcode").size() == 1);
        // Using the second user's referral code raises that user's referral count to 1.
        assertEquals("1", backend.array("users").getJSONObject(1).getJSONObject("referralcode").getString("referralCount"));

        tap(R.id.button_car_wash_membership_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipCheckInFragment);
        // A paying member resumes at check-in from then on.
        assertTrue(reopen() instanceof CarWashMembershipCheckInFragment);
    }

    /** A member checks in at Main Street and picks the service. */
    private void checkInAndChoose(String service) throws Exception {
        assertTrue(openMembership(true) instanceof CarWashMembershipCheckInFragment);
        // Location is allowed and a fix is given so the check-in can find the nearby wash.
        Phone.allowLocation();
        tap(R.id.button_car_wash_membership_check_in);
        Phone.gpsFix(39.9570, -82.9765);
        tap(R.id.button_car_wash_membership_check_in_yes);
        Phone.tapRow(list(R.id.listview_car_wash_membership_services), service);
        Phone.settle();
    }

    @Test
    public void aMemberChecksInAndGetsAWashCodeUntilFinished() throws Exception {
        checkInAndChoose("Member Wash");
        // The vehicle has an oversized accessory: only programs that allow it are listed.
        tap(R.id.button_car_wash_membership_restrictions_yes);
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipSelectProgramFragment);
        ListView programs = list(R.id.listview_car_wash_membership_programs);
        // Only one program allows the accessory, so only it is listed.
        assertEquals(1, programs.getAdapter().getCount());
        Phone.tapRow(programs, "Member Basic");
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipWashCodeFragment);
        Phone.waitFor("the code", () -> backend.requests("getcarwashcode").size() == 1);
        Phone.settle();
        String code = Phone.texts(Phone.shown(tabs).getView().findViewById(R.id.text_car_wash_membership_wash_code)).get(0);
        // The wash code is five digits and was requested for the chosen program id.
        assertTrue(code.matches("[0-9]{5}"));
        assertEquals("memberbasic", backend.requests("getcarwashcode").get(0).getString("programid"));

        // Coming back while the code is stored shows it again.
        assertTrue(reopen() instanceof CarWashMembershipWashCodeFragment);
        // The stored code is shown unchanged on return.
        assertEquals(code, Phone.texts(Phone.shown(tabs).getView().findViewById(R.id.text_car_wash_membership_wash_code)).get(0));
        tap(R.id.button_car_wash_membership_finished);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipCheckInFragment);
        // Confirming finished clears the stored code and returns to check-in.
        assertEquals("", Phone.prefs().getString("com.jalvator.Washlink.KEY_WASH_CODE", ""));
    }

    @Test
    public void aMemberStartsANayaxMachineAndTheStatusFollowsItToTheEnd() throws Exception {
        checkInAndChoose("Member Vacuum");
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipNayaxFragment);
        tap(R.id.button_activate_nayax_machine);
        // The status is polled at least three times before the close button appears.
        Phone.waitFor("the end of the sale", () -> backend.requests("nayax/gettransactionstatus").size() >= 3
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).isShown());
        // The machine is identified by the id tied to location 101.
        assertEquals("NX-101-1", backend.requests("nayax/notify").get(0).getString("nayaxid"));
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close));
        assertTrue(Phone.shown(tabs) instanceof CarWashMembershipCheckInFragment);
    }

    @Test
    public void aSignedOutUserIsAskedToSignInFirst() throws Exception {
        Phone.returningUser("101");
        phone.launch();
        tabs = phone.next();
        Phone.settle();
        // Without a signed-in user, the feature opens the account screen.
        assertTrue(reopen() instanceof AccountOverviewFragment);
    }
}
