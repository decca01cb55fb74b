/*
 * Robolectric tests that drive the app through its More tab against a local backend and check what
 * the backend records for food orders, balance reloads, gift cards and machine payments. Each test
 * starts with open, which sets the static payment processor, the stored balance and the store's
 * time zone, then launches the app and follows one More row. The tap, list, text and find helpers
 * read whichever fragment Phone.shown(tabs) returns, so each step acts on the screen the previous
 * tap left showing. basketToCheckout builds the same two-line basket for the three food-order
 * tests and leaves them on the Realex checkout.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.fragments.BalanceRealexFragment;
import com.jalvator.Washlink.fragments.CheckoutRealexFragment;
import com.jalvator.Washlink.fragments.GiftCardRealexFragment;
import com.jalvator.Washlink.fragments.MenuFragment;
import com.jalvator.Washlink.fragments.MenuItemDetailsFragment;
import com.jalvator.Washlink.fragments.MenuItemOptionsFragment;
import com.jalvator.Washlink.fragments.PickupTimeFragment;
import com.jalvator.Washlink.fragments.ShoppingCartFragment;
import com.jalvator.Washlink.utilities.AppManager;
import com.jalvator.Washlink.utilities.Constants;
import com.realexpayments.hpp.HPPManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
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
public class OrderTest {
    /**
     * JSON the hosted page reports once HPPManager.setTestPaymentResult is given it, so that
     * page's next tap ends as paid; a tap before that is set ends in a failure alert.
     */
    private static final String PAID = "{\"RESULT\":\"00\",\"MESSAGE\":\"Authorised\",\"PASREF\":\"PAS123\",\"AUTHCODE\":\"12345\"}";
    /**
     * The backend the app talks to; tests edit its users and content before launch and read its
     * requests, payments and records afterwards.
     */
    private final BackendServer backend = Phone.backend();
    private final Phone phone = new Phone();
    /**
     * The TabsActivity that open launches; every helper below finds the current fragment through
     * it, so open must run first.
     */
    private Activity tabs;

    /**
     * Constants.PAYMENT_PROCESSOR is static and open changes it, so it goes back to Stripe after
     * each test or the next test would start with Realex.
     */
    @After
    public void stripeAgain() {
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.STRIPE;
    }

    /** Sam with the given balance, in a build with the given processor, at a More row. */
    private Fragment open(Constants.PaymentProcessor processor, String balance, String row) throws Exception {
        // Set before launch so the app builds the Realex or Stripe screens from the start.
        Constants.PAYMENT_PROCESSOR = processor;
        // The first user's balance is written into the backend before sign-in, so the app loads it
        // with its content.
        backend.array("users").getJSONObject(0).getJSONObject("balance").put("balanceAmount", balance);
        // The store's clock shows about noon, so the pickup slider has a window whatever the time here.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        backend.data("appcontent").getJSONObject("contact").put("timeZoneId", offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" + offset : "+" + -offset));
        Phone.signedIn();
        phone.launch();
        // phone.next returns the activity the launch started, which must be the tabbed screen for
        // the More tab to exist.
        tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        Phone.settle();
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), row);
        Phone.settle();
        return Phone.shown(tabs);
    }

    /**
     * Asserts the view is on screen before tapping, so a hidden or gone button fails here instead
     * of being clicked unseen; settles afterwards so the next lookup sees the new screen.
     */
    private void tap(int id) {
        View view = Phone.shown(tabs).getView().findViewById(id);
        assertTrue("not shown: " + view, view.isShown());
        Phone.tapView(view);
        Phone.settle();
    }

    /** Taps the clickable view that shows the text (or holds a text starting with it). */
    private static void tapShowing(View root, String text) {
        // Depth-first search; the first TextView whose text starts with the given text wins, so a
        // shorter prefix can match an earlier, different label.
        View view = find(root, text);
        assertTrue("nothing shows " + text, view != null);
        while (!view.isClickable()) view = (View) view.getParent();
        Phone.tapView(view);
        Phone.settle();
    }

    private static View find(View view, String text) {
        // Matches on a prefix, not equality, so "$25" also finds "$250" if that comes first in the
        // tree.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when neither this view nor any descendant matches; tapShowing turns that into a
        // failed assertion.
        return null;
    }

    /**
     * Waits until the list has an adapter with at least one row, so a list the app fills after a
     * backend call is ready; an empty list never satisfies the wait.
     */
    private ListView list(int id) {
        ListView list = Phone.shown(tabs).getView().findViewById(id);
        Phone.waitFor("a list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private String text(int id) {
        // Joins every text under the view with " | ", so assertions can check a total with
        // contains whatever label sits beside it.
        return String.join(" | ", Phone.texts(Phone.shown(tabs).getView().findViewById(id)));
    }

    /** Picks an option group's value on MenuItemOptions and saves it. */
    private void choose(String group, String value) {
        // Tapping the group's label on the item details opens MenuItemOptions for that group.
        tapShowing(Phone.shown(tabs).getView(), group);
        assertTrue(Phone.shown(tabs) instanceof MenuItemOptionsFragment);
        ListView values = list(R.id.listview_menu_item_option_values);
        // Every row whose texts contain the value gets its add view tapped, so more than one
        // matching row would add more than one option before the save.
        for (int i = 0; i < values.getAdapter().getCount(); i++) {
            View row = values.getAdapter().getView(i, null, values);
            if (Phone.texts(row).contains(value)) Phone.tapView(row.findViewById(R.id.text_menu_item_option_add));
        }
        // Saving returns to the item details, where the following asserts look for the chosen
        // option names.
        tap(R.id.button_save);
    }

    /** Orders a large latte with an extra shot and a lemonade, up to the checkout. */
    private void basketToCheckout(String balance) throws Exception {
        assertTrue(open(Constants.PaymentProcessor.REALEX, balance, "Order Food") instanceof MenuFragment);
        // Rows are matched by the text they show, so the menu names here must match the backend's
        // menu content.
        Phone.tapRow(list(R.id.listview_menu), "Coffee & Drinks");
        Phone.tapRow(list(R.id.listview_menu_items), "Latte");
        assertTrue(Phone.shown(tabs) instanceof MenuItemDetailsFragment);
        choose("Size", "Large");
        choose("Extras", "Extra Shot");
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).toString().contains("Large"));
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).toString().contains("Extra Shot"));
        tap(R.id.button_menu_item_details_add_to_basket);
        Phone.tapRow(list(R.id.listview_menu_items), "Lemonade");
        tap(R.id.button_menu_item_details_add_to_basket);

        tap(R.id.img_menu_items_shopping_cart);
        assertTrue(Phone.shown(tabs) instanceof ShoppingCartFragment);
        ListView lines = list(R.id.listview_shopping_cart_items);
        assertEquals(2, lines.getAdapter().getCount());
        // The large latte with an extra shot plus one lemonade total 9.25; later tests assert the
        // same figure in the order and the payment.
        assertTrue(text(R.id.text_shopping_cart_total_amount), text(R.id.text_shopping_cart_total_amount).contains("9.25"));
        // + adds another lemonade, - takes it away again.
        Phone.tapView(lines.getAdapter().getView(1, null, lines).findViewById(R.id.button_increment_quantity));
        Phone.settle();
        assertTrue(text(R.id.text_shopping_cart_total_amount).contains("12.25"));
        // The list is fetched again after the increment and its last row is used, so the decrement
        // acts on the lemonade line in the refreshed adapter rather than on the row view built
        // before.
        ListView more = list(R.id.listview_shopping_cart_items);
        Phone.tapView(more.getAdapter().getView(more.getAdapter().getCount() - 1, null, more).findViewById(R.id.button_decrement_quantity));
        Phone.settle();
        assertTrue(text(R.id.text_shopping_cart_total_amount).contains("9.25"));

        tap(R.id.button_continue);
        assertTrue(Phone.shown(tabs) instanceof PickupTimeFragment);
        SeekBar slider = Phone.shown(tabs).getView().findViewById(R.id.seekbar_pickup_time);
        assertTrue("no pickup window", slider.isShown());
        // The midpoint of the slider picks a time inside the window that the noon store clock from
        // open guarantees.
        slider.setProgress(slider.getMax() / 2);
        Phone.settle();
        tap(R.id.button_continue);
        assertTrue(Phone.shown(tabs) instanceof CheckoutRealexFragment);
    }

    @Test
    public void aPickupTimeIsOfferedOnAPhoneInAnotherLanguage() throws Exception {
        // The opening hours are stored with English day names.
        RuntimeEnvironment.setQualifiers("ja-rJP");
        basketToCheckout("0.00");
    }

    private View hppPage() {
        // The page's pay view may not exist yet, so this first lookup is not the one returned.
        View page = Phone.shown(tabs).getView().findViewWithTag("hpp_pay");
        Phone.waitFor("the payment page", () -> Phone.shown(tabs).getView().findViewWithTag("hpp_pay") != null
                && Phone.shown(tabs).getView().findViewWithTag("hpp_pay").isEnabled());
        // Looked up again once the wait passes, so the caller gets the view that is present and
        // enabled at this point.
        return Phone.shown(tabs).getView().findViewWithTag("hpp_pay");
    }

    @Test
    public void aFoodOrderIsPlacedOnlyWhenTheHostedPagePays() throws Exception {
        basketToCheckout("0.00");
        // The pickup location is confirmed, and the checkout comes back.
        tap(R.id.button_pickup_location);
        assertTrue(Phone.texts(Phone.shown(tabs).getView()).contains("Sample Wash Main Street"));
        // Another location is stored and shown here once the app has reloaded for it.
        int reloads = backend.requests("getmenuitems").size();
        Phone.tapRow(list(R.id.listview_confirm_location_other_locations), "Sample Wash Riverside");
        Phone.waitFor("the reload", () -> backend.requests("getmenuitems").size() > reloads);
        Phone.settle();
        assertEquals("Sample Wash Riverside", text(R.id.text_confirm_location_name));
        // The chosen location's id is also stored in shared preferences under this key.
        assertEquals("102", Phone.prefs().getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));
        tap(R.id.button_confirm_location);
        assertTrue(Phone.shown(tabs) instanceof CheckoutRealexFragment);
        tap(R.id.button_pay);
        // Not paid: the code's message and no order.
        Phone.tapView(hppPage());
        Phone.waitFor("the failure", () -> !Phone.alertMessage().isEmpty());
        assertTrue(backend.requests("saveorderdetails").isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.settle();

        // From here the hosted page reports PAID, so the next tap completes the payment.
        HPPManager.setTestPaymentResult(PAID);
        Phone.tapView(hppPage());
        Phone.waitFor("the order", () -> backend.requests("saveorderdetails").size() == 1);
        Phone.settle();
        // The saved order is read back from the first user's record, not from the request body.
        JSONObject order = backend.array("users").getJSONObject(0).getJSONArray("orders").getJSONObject(0);
        assertEquals("9.25", order.getString("orderAmount"));
        assertEquals(2, order.getJSONArray("orderItems").length());
        // Each page asked for a payment; the second was paid.
        assertEquals(2, backend.realexPayments().size());
        assertFalse(backend.realexPayments().get(0).getBoolean("paid"));
        assertTrue(backend.realexPayments().get(1).getBoolean("paid"));
        // The amount sent to the page is 925 for the 9.25 total, with no decimal point.
        assertEquals("925", backend.realexPayments().get(1).getString("AMOUNT"));
        // A paid order empties the shared cart in AppManager.
        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof MenuFragment);
    }

    @Test
    public void anOrderTheBalanceCoversSkipsThePageAndLowersTheBalance() throws Exception {
        basketToCheckout("20.00");
        tap(R.id.button_pay);
        assertTrue(Phone.alertMessage().startsWith("Your account balance of $20.00 was enough to fully cover this $9.25 order"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.waitFor("the order", () -> backend.requests("saveorderdetails").size() == 1);
        Phone.waitFor("the new balance", () -> backend.requests("updatebalance").size() == 1);
        // 20.00 less 9.25 leaves 10.75 on the user's stored balance.
        assertEquals("10.75", backend.array("users").getJSONObject(0).getJSONObject("balance").getString("balanceAmount"));
        // The order records a charge of 0.00 since the balance paid all of it.
        assertEquals("0.00", backend.requests("saveorderdetails").get(0).getString("chargeamount"));
        assertTrue(backend.realexPayments().isEmpty());
    }

    @Test
    public void aBalanceReloadIsAddedWhenThePagePays() throws Exception {
        assertTrue(open(Constants.PaymentProcessor.REALEX, "4.00", "Wash Card") instanceof BalanceRealexFragment);
        assertTrue(text(R.id.text_virtual_card_balance).contains("4"));
        // The $25 tile is found by its label and tapped before paying.
        tapShowing(Phone.shown(tabs).getView(), "$25");
        tap(R.id.button_balance_realex_pay);
        HPPManager.setTestPaymentResult(PAID);
        Phone.tapView(hppPage());
        Phone.waitFor("the reload", () -> backend.realexPayments().size() == 1 && backend.realexPayments().get(0).optBoolean("paid"));
        // The stored balance goes from 4.00 to 34.00 after the $25 tile is paid for.
        assertEquals("34.00", backend.array("users").getJSONObject(0).getJSONObject("balance").getString("balanceAmount"));
        // Waits for AppManager's reloaded content to show the new balance, since the screen reads
        // it from there.
        Phone.waitFor("the new content", () -> "34.00".equals(AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof BalanceRealexFragment);
        Phone.waitFor("the balance shown", () -> text(R.id.text_virtual_card_balance).contains("34"));
    }

    @Test
    public void aGiftCardNeedsAValidRecipientAndIsRecordedWhenPaid() throws Exception {
        assertTrue(open(Constants.PaymentProcessor.REALEX, "0.00", "eGift Cards") instanceof GiftCardRealexFragment);
        tapShowing(Phone.shown(tabs).getView(), "$50");
        tap(R.id.img_select_recipient);
        AlertDialog recipient = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) recipient.findViewById(R.id.input_gift_card_recipient_email)).setText("not-an-email");
        Phone.tapView(recipient.findViewById(R.id.button_gift_card_recipient_done));
        Phone.settle();
        // An address without a valid email form leaves the payment button disabled.
        assertFalse(Phone.shown(tabs).getView().findViewById(R.id.button_gift_card_realex_select_payment_method).isEnabled());
        tap(R.id.img_select_recipient);
        recipient = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) recipient.findViewById(R.id.input_gift_card_recipient_email)).setText("friend@mail.example");
        Phone.tapView(recipient.findViewById(R.id.button_gift_card_recipient_done));
        Phone.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // A confirmation dialog may follow the recipient dialog; it is accepted only if a
        // different dialog appeared and is still open.
        if (confirm != recipient && confirm.isShowing()) confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        tap(R.id.button_gift_card_realex_select_payment_method);
        HPPManager.setTestPaymentResult(PAID);
        Phone.tapView(hppPage());
        Phone.waitFor("the gift card", () -> backend.array("giftcards").length() == 1);
        JSONObject card = backend.array("giftcards").getJSONObject(0);
        assertEquals("friend@mail.example", card.getString("recipient"));
        assertEquals("50.00", card.getString("amount"));
        // The backend records a bonus of 10 with the 50.00 card.
        assertEquals("10", card.getString("bonus"));
    }

    @Test
    public void aNayaxMachineIsDeclinedUntilBillingPaysThenFollowedToTheEnd() throws Exception {
        // Uses Stripe, so the machine sale charges the card on file rather than opening a hosted
        // page.
        open(Constants.PaymentProcessor.STRIPE, "0.00", "Pay a Machine");
        ListView machines = list(R.id.listview_nayax_machines);
        assertEquals(2, machines.getAdapter().getCount());
        Phone.tapRow(machines, "Vacuum Station 1");
        Phone.waitFor("the card on file", () -> Phone.shown(tabs).getView().findViewById(R.id.button_activate_nayax_machine).isEnabled());
        tap(R.id.button_activate_nayax_machine);
        // The backend is not yet set to pay, so the first activation ends in the decline message
        // inside the transaction status dialog.
        Phone.waitFor("the decline", () -> String.valueOf(Phone.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())).contains("Your card was declined."));
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close));
        Phone.settle();

        // From now on the backend accepts charges, so the second activation can complete.
        backend.setPaying(true);
        Phone.tapRow(list(R.id.listview_nayax_machines), "Vacuum Station 1");
        Phone.waitFor("the button", () -> Phone.shown(tabs).getView().findViewById(R.id.button_activate_nayax_machine).isEnabled());
        tap(R.id.button_activate_nayax_machine);
        // Waits for at least three status polls and the dialog's close button, which the app shows
        // when the sale is over.
        Phone.waitFor("the end of the sale", () -> backend.requests("nayax/gettransactionstatus").size() >= 3
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).isShown());
        // Index 1 is the second purchase notice, the one from the paid attempt; the first belongs
        // to the declined one.
        assertEquals("NX-101-1", backend.requests("nayax/notifypurchase").get(1).getString("nayaxid"));
    }
}
