/*
 * Drives the app's purchase flows end to end in Robolectric against the sample backend, one
 * scenario per test. Each test instance gets a freshly reset backend and a Phone with internet.
 * washNow signs Sam in, launches the app and opens the Wash Now tab. choose checks in by GPS and
 * picks a service and program, then pay or payByCard completes the payment. The helpers look up
 * views only in the fragment currently held in TabsActivity's container, so every tap and read
 * follows whichever screen the previous step left shown. Assertions check both what the screens
 * show and the JSON request bodies the backend recorded.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.fragments.CarWashClaimTicketsFragment;
import com.jalvator.Washlink.fragments.CarWashLprInstructionsFragment;
import com.jalvator.Washlink.fragments.CarWashScanQrCodeFragment;
import com.jalvator.Washlink.fragments.CarWashServicesFragment;
import com.jalvator.Washlink.fragments.CarWashServicesNayaxStripeFragment;
import com.jalvator.Washlink.fragments.CarWashServicesPaymentStripeFragment;
import com.jalvator.Washlink.fragments.CarWashServicesQrCodeAutomaticFragment;
import com.jalvator.Washlink.fragments.CarWashServicesQrCodeTimerCountUpFragment;
import com.jalvator.Washlink.fragments.CarWashServicesQrCodeTimerFragment;
import com.jalvator.Washlink.fragments.CarWashServicesSelectServiceFragment;
import com.jalvator.Washlink.fragments.CarWashServicesWashCodeFragment;
import com.jalvator.Washlink.fragments.CarWashVehiclesFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * JUnit builds a new instance for each test, so each test starts from reset sample data. Tests
     * edit this JSON (balance, coupons, review links) before the app reads it.
     */
    private final BackendServer backend = Phone.backend();
    /**
     * The constructor marks the active network as having internet, which the app checks before
     * loading. It also holds the activity stack that launch and next push onto.
     */
    private final Phone phone = new Phone();
    /**
     * Set only by washNow, so tap, list, text and the flows built on them need washNow to have run
     * first.
     */
    private Activity tabs;

    /**
     * cameraSees stores the QR frame's path in this system property, which outlives the test.
     * Clearing it keeps a later test's camera from delivering a stale frame.
     */
    @After
    public void noCameraFrame() {
        System.clearProperty("washlink.camera.frame");
    }

    /** Sam, signed in earlier, with the given balance, at the Wash Now tab. */
    private Fragment washNow(String balance) throws Exception {
        // The balance goes into the first user's sample record before sign-in, so the app reads it
        // when it loads the user. For example, "12.50" lets the balance cover an $8.60 wash.
        backend.array("users").getJSONObject(0).getJSONObject("balance").put("balanceAmount", balance);
        Phone.signedIn();
        // launch opens the loading screen. next then runs the looper until the app starts its next
        // activity, which for this signed-in returning user must be the tabs.
        phone.launch();
        tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        // Lets the startup network answers land before the tab bar is used.
        Phone.settle();
        Phone.tapTab(tabs, "Wash Now");
        // shown idles the looper first, so the fragment the tab click committed is the one
        // returned.
        return Phone.shown(tabs);
    }

    /** Checks in with a GPS fix at the given place. */
    private void checkIn(double latitude, double longitude) {
        // Permission and providers are switched on before the tap, since the check-in screens ask
        // for location when the button is pressed. The fix then arrives through gpsFix, which also
        // settles.
        Phone.allowLocation();
        tap(R.id.button_car_wash_services_check_in);
        Phone.gpsFix(latitude, longitude);
    }

    /** Taps a view the screen shows. */
    private void tap(int id) {
        android.view.View view = Phone.shown(tabs).getView().findViewById(id);
        // performClick would fire even on a hidden view, so this check makes tapping a button the
        // screen does not show fail the test.
        assertTrue("not shown: " + view, view.isShown());
        Phone.tapView(view);
    }

    private ListView list(int id) {
        ListView list = Phone.shown(tabs).getView().findViewById(id);
        // Adapters are filled from network answers, so the list is returned only once it has at
        // least one row. waitFor fails the test after its 20-second limit.
        Phone.waitFor("a list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private String text(int id) {
        // Collects the visible non-empty texts under the view in layout order, joined by " | ". A
        // description and an amount inside one container become one string.
        return String.join(" | ", Phone.texts(Phone.shown(tabs).getView().findViewById(id)));
    }

    /** Checks in at Main Street and picks the service and, if it has several, the program. */
    private Fragment choose(String service, String program) throws Exception {
        // These coordinates must lie near a wash. Far ones are refused, as
        // checkingInFarFromAnyWashIsRefused shows.
        checkIn(39.9570, -82.9765);
        tap(R.id.button_car_wash_services_check_in_yes);
        // Confirming the check-in must lead straight to the service list. Otherwise the row taps
        // below would search the wrong fragment.
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesSelectServiceFragment);
        Phone.tapRow(list(R.id.listview_car_wash_services), service);
        // A null program is for services with a single program, which go on without a program
        // list.
        if (program != null) Phone.tapRow(list(R.id.listview_car_wash_services_programs), program);
        return Phone.shown(tabs);
    }

    private void enterCard(String number, String expiry) {
        // The card fields are reached through the payment-method icon. The CVC is fixed, and the
        // settle lets the form react to the entered text.
        tap(R.id.img_select_payment_method);
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_card_number)).setText(number);
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_expiry_date)).setText(expiry);
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_cvc_number)).setText("123");
        Phone.settle();
    }

    /** Taps Pay and accepts the notice the screen shows first, if any (balance used, pre-authorisation). */
    private void pay() {
        tap(R.id.button_car_wash_services_pay);
        // The latest dialog may be an older one already closed. It is answered only when it is
        // still showing and its message is one of the known notices; otherwise the tap on Pay is
        // left to run on its own.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        String message = Phone.alertMessage();
        if (notice != null && notice.isShowing() && (message.startsWith("We were able to apply") || message.startsWith("You will be pre-authorized") || message.contains("no additional payment is needed"))) {
            notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            Phone.settle();
        }
    }

    /** Pays on the payment screen with a good card, billing set to pay, and closes the order alert. */
    private void payByCard() {
        // Before this call, a charge in the first test ends in the decline alert. Every caller of
        // payByCard needs the path where payment succeeds.
        backend.setPaying(true);
        enterCard("4242424242424242", "12/30");
        // Counting saveorderdetails requests first lets the wait below tell a new order from one
        // saved by an earlier purchase in the same test.
        int orders = backend.requests("saveorderdetails").size();
        pay();
        // Waits for both the saved order and an alert naming its order id, so the neutral button
        // pressed next closes the order alert and not a notice.
        Phone.waitFor("the order", () -> backend.requests("saveorderdetails").size() > orders && ShadowAlertDialog.getLatestAlertDialog() != null
                && Phone.alertMessage().contains(last("saveorderdetails").optString("orderid")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.settle();
    }

    /** Points the camera at a QR code and lets the scan screen see it. */
    private void scan(String text) throws Exception {
        // The frame must exist before the scan screen opens. surfaceCreated then replays the
        // system's callback so the screen starts its camera and reads that frame.
        Phone.cameraSees(text);
        tap(R.id.button_car_wash_services_scan_qr_code);
        Phone.surfaceCreated(Phone.shown(tabs).getView().findViewById(R.id.live_camera_view));
    }

    /**
     * Returns the newest recorded request body for the endpoint. With no request yet, get(-1)
     * throws, so call it only after a wait for that request.
     */
    private JSONObject last(String endpoint) {
        List<JSONObject> requests = backend.requests(endpoint);
        return requests.get(requests.size() - 1);
    }

    @Test
    public void buyingAWashByCardIsDeclinedUntilBillingPaysThenSavesTheOrder() throws Exception {
        // Basic Wash with Tire Shine shows $11.83. SAVE2 takes $2.00 off, so the charge becomes
        // 11.83 − 2.00 = 9.83, which is sent to Stripe in cents as 983.
        washNow("0.00");
        choose("Automatic Wash", "Basic Wash");
        Phone.tapRow(list(R.id.listview_car_wash_extras), "Tire Shine");
        tap(R.id.button_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesPaymentStripeFragment);
        assertEquals("Basic Wash (+ Tire Shine)", text(R.id.text_car_wash_services_item_description));
        assertTrue(text(R.id.text_car_wash_services_payment_amount).startsWith("$11.83"));

        // A wrong coupon gets the backend's message; a right one lowers the charge.
        tap(R.id.img_enter_coupon_code);
        AlertDialog coupon = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) coupon.findViewById(R.id.input_coupon_code)).setText("NOPE");
        Phone.tapView(coupon.findViewById(R.id.button_coupon_code_done));
        Phone.waitFor("the coupon answer", () -> Phone.alertMessage().contains("The coupon code NOPE is not valid."));
        tap(R.id.img_enter_coupon_code);
        // Each tap on the coupon icon opens a new dialog, so the dialog is looked up again instead
        // of reusing the first one.
        coupon = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) coupon.findViewById(R.id.input_coupon_code)).setText("SAVE2");
        Phone.tapView(coupon.findViewById(R.id.button_coupon_code_done));
        Phone.waitFor("the coupon", () -> text(R.id.text_car_wash_services_payment_amount).contains("$2.00"));

        enterCard("4242424242424242", "12/30");
        // Pay is tapped directly, not through payByCard, because a decline brings no order alert
        // for payByCard to wait on.
        tap(R.id.button_car_wash_services_pay);
        Phone.waitFor("the decline", () -> Phone.alertMessage().contains("Your card was declined."));
        assertEquals(983, last("stripechargecustomer").getInt("amount"));
        // A declined charge must not save an order.
        assertTrue(backend.requests("saveorderdetails").isEmpty());

        payByCard();
        // The order lands in the first user's sample record: 11.00 plus 0.83 tax, less the 2.00
        // coupon, gives the 9.83 charge.
        JSONObject order = backend.array("users").getJSONObject(0).getJSONArray("orders").getJSONObject(0);
        assertEquals("11.00", order.getString("orderAmount"));
        assertEquals("0.83", order.getString("salesTaxAmount"));
        assertEquals("9.83", order.getString("chargeAmount"));
        assertEquals("SAVE2", order.getString("couponCode"));
        // An automatic-wash purchase ends on the screen that waits for a bay QR code.
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);
    }

    @Test
    public void anAutoAppliedCouponIsCheckedAgainstTheWashTotal() throws Exception {
        // SAVE2 needs a total of $5.00; the Basic Wash is more than that.
        backend.data("appcontent").getJSONObject("coupons").put("couponCodeAutoApplySingle", "SAVE2");
        washNow("0.00");
        choose("Automatic Wash", "Basic Wash");
        // Waiting for the extras list keeps Continue from being tapped before that screen has
        // loaded.
        list(R.id.listview_car_wash_extras);
        tap(R.id.button_continue);
        Phone.waitFor("the coupon", () -> text(R.id.text_car_wash_services_payment_amount).contains("$2.00"));
    }

    @Test
    public void aProgramNeedingAVehicleTakesOneFromTheUsersVehicles() throws Exception {
        washNow("0.00");
        choose("Automatic Wash", "Ultimate Wash");
        // The light show comes first, then the payment sends the user to pick a vehicle.
        Phone.tapRow(list(R.id.listview_light_shows), "Aurora");
        // For this program, picking the light show leads to the vehicle list and not straight to
        // payment.
        assertTrue(Phone.shown(tabs) instanceof CarWashVehiclesFragment);
        Phone.tapRow(list(R.id.listview_vehicles), "Ford F-150 Red");
        tap(R.id.button_car_wash_vehicles_done);
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesPaymentStripeFragment);
        // The vehicle line shows make, model and colour, followed by the plate in parentheses.
        assertEquals("Ford F-150 Red (TRK5678)", text(R.id.text_vehicle_description));
        // Adding a vehicle instead: Back returns to the list, Continue to the payment with the vehicle entered.
        // (The list is let load first: its answer reaching a screen already left would crash it.)
        tap(R.id.img_select_vehicle);
        list(R.id.listview_vehicles);
        tap(R.id.button_add_vehicle);
        tap(R.id.img_car_wash_member_club_add_vehicle_back_button);
        assertTrue(Phone.shown(tabs) instanceof CarWashVehiclesFragment);
        list(R.id.listview_vehicles);
        tap(R.id.button_add_vehicle);
        // Each visit fetches the makes again.
        Phone.waitFor("the makes", () -> backend.requests("getvehicles").size() == 2);
        Phone.settle();
        // pickVehicle picks the third make and the second model and colour from each dialog's
        // list. The settle before it lets those lists load.
        Phone.pickVehicle(Phone.shown(tabs).getView());
        tap(R.id.button_add_vehicle_continue);
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesPaymentStripeFragment);
        assertTrue(text(R.id.text_vehicle_description).startsWith("Toyota RAV4"));
        payByCard();
        JSONObject saved = last("saveorderdetails");
        // A vehicle added during the purchase is sent as "new" instead of an id, alongside the
        // chosen light show's id.
        assertEquals("new", saved.getString("vehicleid"));
        assertEquals("aurora", saved.getString("lightshowid"));
    }

    @Test
    public void checkingInFarFromAnyWashIsRefused() throws Exception {
        washNow("0.00");
        // Far from every sample wash: no location is saved, an alert appears, and the screen stays
        // on Wash Now without the confirm button.
        checkIn(40.7128, -74.0060);
        assertTrue(backend.requests("savelocationid").isEmpty());
        assertFalse(Phone.alertMessage().isEmpty());
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesFragment);
        assertFalse(Phone.shown(tabs).getView().findViewById(R.id.button_car_wash_services_check_in_yes).isShown());
    }

    @Test
    public void balanceCoversTheWashOrLeavesTheMinimumCharge() throws Exception {
        // $8.60 with tax: a balance of $12.50 pays it all, with no card call.
        washNow("12.50");
        choose("Automatic Wash", "Basic Wash");
        list(R.id.listview_car_wash_extras);
        tap(R.id.button_continue);
        pay();
        Phone.waitFor("the order", () -> backend.requests("saveorderdetails").size() == 1);
        assertTrue(backend.requests("stripechargecustomer").isEmpty());
        // 12.50 − 8.60 leaves 3.90, which is sent with the order and then written to the user's
        // balance through updatebalance.
        assertEquals("3.90", last("saveorderdetails").getString("balanceamountupdated"));
        Phone.waitFor("the new balance", () -> backend.requests("updatebalance").size() == 1);
        assertEquals("3.90", backend.array("users").getJSONObject(0).getJSONObject("balance").getString("balanceAmount"));
    }

    @Test
    public void aSmallRemainderIsLiftedToTheMinimumCharge() throws Exception {
        // $8.60 less a $8.30 balance leaves $0.30; Stripe's minimum is $0.50, so less balance is used.
        washNow("8.30");
        choose("Automatic Wash", "Basic Wash");
        list(R.id.listview_car_wash_extras);
        tap(R.id.button_continue);
        payByCard();
        // The $0.30 remainder is raised to 50 cents, so 8.60 − 0.50 = 8.10 of the balance is used,
        // leaving 8.30 − 8.10 = 0.20.
        assertEquals(50, last("stripechargecustomer").getInt("amount"));
        assertEquals("0.20", last("saveorderdetails").getString("balanceamountupdated"));
    }

    @Test
    public void scanningTheBayStartsTheAutomaticWashAndShowsTheReceipts() throws Exception {
        washNow("0.00");
        choose("Automatic Wash", "Basic Wash");
        list(R.id.listview_car_wash_extras);
        tap(R.id.button_continue);
        payByCard();
        String orderId = last("saveorderdetails").getString("orderid");

        // A bay of another location fails with the backend's reason and returns to the ready screen.
        scan("carwashqrcode_RIV1");
        // The refused activation still counts as one request. The status dialog then carries the
        // backend's reason.
        Phone.waitFor("the failure", () -> backend.requests("iotdevice/automaticwashactivation").size() == 1);
        Phone.settle();
        TextView reason = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.qr_code_status_description);
        assertTrue(reason.getText().toString().startsWith("This QR code is not a wash bay at "));
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesQrCodeAutomaticFragment);

        scan("carwashqrcode_BAY1");
        Phone.waitFor("the activation", () -> backend.requests("iotdevice/automaticwashactivation").size() == 2);
        JSONObject activation = last("iotdevice/automaticwashactivation");
        // The scanned text after its prefix is sent as the bay id, together with the order just
        // paid.
        assertEquals("BAY1", activation.getString("qrcodeid"));
        assertEquals(orderId, activation.getString("orderid"));
        Phone.settle();
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_qr_code_status_close));
        // Closing a successful activation opens the receipts, with the new order in the first row.
        assertTrue(Phone.shown(tabs) instanceof CarWashClaimTicketsFragment);
        ListView tickets = list(R.id.listview_car_wash_claim_tickets);
        assertTrue(Phone.rows(tickets).get(0).contains("Basic Wash"));
        // The finished wash counts once toward the Google review prompt, which had no stored count
        // before.
        assertEquals(1, Phone.prefs().getInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 0));
    }

    @Test
    public void aPerMinuteWashIsPreauthorisedStartedByScanAndCountsUp() throws Exception {
        washNow("0.00");
        choose("Self-Serve Bay", "Pay by the Minute");
        // A per-minute program shows a rate instead of a total.
        assertTrue(text(R.id.text_car_wash_services_payment_amount).contains("per minute"));
        backend.setPaying(true);
        enterCard("4242424242424242", "12/30");
        // pay accepts the pre-authorisation notice. No order alert follows, so payByCard is not
        // used here.
        pay();
        Phone.waitFor("the timer screen", () -> Phone.shown(tabs) instanceof CarWashServicesQrCodeTimerFragment);
        assertEquals("10.00", last("stripechargecustomerpreauthorize").getString("preauthamount"));

        scan("carwashqrcode_BAY2");
        Phone.waitFor("the timer start", () -> backend.requests("washddi/timer").size() == 1);
        // The timer starts with the pre-authorisation's transaction id, which begins with "pre_".
        assertTrue(last("washddi/timer").getString("transactionid").startsWith("pre_"));
        Phone.settle();
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_qr_code_status_close));
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesQrCodeTimerCountUpFragment);
        assertTrue(text(R.id.text_count_up_program_name).contains("Pay by the Minute"));

        // Coming back to Wash Now shows the running wash.
        Phone.tapTab(tabs, "Home");
        Phone.tapTab(tabs, "Wash Now");
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesQrCodeTimerCountUpFragment);
    }

    @Test
    public void aCodeProgramShowsThePurchasesCodeAgainUntilFinished() throws Exception {
        washNow("0.00");
        // Wash Code has a single program, so no program is picked.
        choose("Wash Code", null);
        payByCard();
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesWashCodeFragment);
        Phone.waitFor("the code", () -> backend.requests("getcarwashcode").size() == 1);
        Phone.settle();
        String code = text(R.id.text_car_wash_services_wash_code);
        // The shown code must be exactly five digits and must have been fetched for the order just
        // saved.
        assertTrue(code.matches("[0-9]{5}"));
        assertEquals(last("saveorderdetails").getString("orderid"), last("getcarwashcode").getString("orderid"));

        Phone.tapTab(tabs, "Home");
        Phone.tapTab(tabs, "Wash Now");
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesWashCodeFragment);
        assertEquals(code, text(R.id.text_car_wash_services_wash_code));
        tap(R.id.button_car_wash_services_wash_code_finished);
        // Finishing asks for confirmation. The positive button ends the code and returns to the
        // service start screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesFragment);
    }

    @Test
    public void aNayaxMachineIsPaidAndTheStatusFollowsItsTransaction() throws Exception {
        washNow("0.00");
        choose("Vacuums", null);
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesNayaxStripeFragment);
        backend.setPaying(true);
        enterCard("4242424242424242", "12/30");
        tap(R.id.button_activate_nayax_machine);
        // The sale is followed by polling its status. At least three polls and a visible close
        // button mark its end.
        Phone.waitFor("the end of the sale", () -> backend.requests("nayax/gettransactionstatus").size() >= 3
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).isShown());
        // The notify request carries the machine's Nayax id from the sample data.
        assertEquals("NX-101-1", last("nayax/notifypurchase").getString("nayaxid"));
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close));
        assertTrue(Phone.shown(tabs) instanceof CarWashServicesFragment);
    }

    @Test
    public void attendantAndPlateProgramsEndOnTheirScreensAndTheReceiptsListThem() throws Exception {
        washNow("0.00");
        choose("Full Service", null);
        payByCard();
        assertTrue(Phone.shown(tabs) instanceof CarWashScanQrCodeFragment);
        // The user's QR code image from the backend (Picasso may have it cached from an earlier screen).
        android.widget.ImageView qr = Phone.shown(tabs).getView().findViewById(R.id.img_car_wash_scan_qr_code);
        // Waits for the image instead of settling, since Picasso delivers through delayed looper
        // messages that waitFor advances.
        Phone.waitFor("the user's QR code", () -> qr.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // Going back to Wash Now starts a second purchase in the same test, and choose repeats the
        // check-in for it.
        Phone.tapTab(tabs, "Wash Now");
        choose("Express Lane", null);
        payByCard();
        assertTrue(Phone.shown(tabs) instanceof CarWashLprInstructionsFragment);
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).contains("Drive up to the Express Lane gate. The camera reads your plate and the gate opens."));

        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), "Receipts");
        List<String> receipts = Phone.rows(list(R.id.listview_car_wash_claim_tickets));
        // Both purchases appear as receipts, in the order the two lines below assert.
        assertEquals(2, receipts.size());
        assertTrue(receipts.get(0).contains("Plate Pass Wash"));
        assertTrue(receipts.get(1).contains("Hand Wash"));
    }

    @Test
    public void reviewPromptsFollowTheInteractionCount() throws Exception {
        // The count is stored before launch, and the test expects the Google prompt to show at
        // startup with it.
        Phone.prefs().edit().putInt("com.jalvator.Washlink.KEY_GOOGLE_REVIEWS_PROMPT_INTERACTION_COUNT", 5).commit();
        washNow("0.00");
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("How has your experience been so far"));

        // Without a Google reviews page, the Yelp prompt follows its own count.
        backend.data("appcontent").getJSONObject("googlereviews").put("googleReviewsUrl", "");
        Phone.prefs().edit().putInt("com.jalvator.Washlink.KEY_YELP_REVIEW_PROMPT_INTERACTION_COUNT", 5).commit();
        ((TabsActivity) tabs).getAppContent("com.jalvator.Washlink.SOURCE_RESTART");
        Phone.settle();
        Phone.tapTab(tabs, "Home");
        Phone.tapTab(tabs, "Wash Now");
        AlertDialog yelp = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you mind taking a moment to review us on Yelp? Thanks for your support!", Phone.alertMessage());
        yelp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // startedIntent drains the activities the app has started and returns the last one, here
        // the Yelp page that the positive button opened.
        assertEquals("https://www.yelp.example/biz/sample-wash-columbus", Phone.startedIntent().getDataString());
    }
}
