/*
 * Robolectric tests for the pet wash club and the coffee club, run as either of two backend users
 * chosen by the email stored before launch. open signs in, writes that email into preferences,
 * launches the tabs and follows a More row; tap and list act on whatever fragment is showing, and
 * ok closes the latest alert by its neutral button. Join tests expect a card decline first, then
 * call backend.setPaying(true) and expect the plan to be recorded. Usage and cancellation tests
 * check both the backend records and the rows the app then shows.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.fragments.CarWashScanQrCodeFragment;
import com.jalvator.Washlink.fragments.FoodDrinkMemberClubCancelPlanFragment;
import com.jalvator.Washlink.fragments.FoodDrinkMemberClubFragment;
import com.jalvator.Washlink.fragments.FoodDrinkMemberClubPaymentStripeFragment;
import com.jalvator.Washlink.fragments.FoodDrinkMemberClubSelectPlanFragment;
import com.jalvator.Washlink.fragments.PetWashMemberClubAddBillingStripeFragment;
import com.jalvator.Washlink.fragments.PetWashMemberClubCheckInFragment;
import com.jalvator.Washlink.fragments.PetWashMemberClubFragment;
import com.jalvator.Washlink.fragments.PetWashMemberClubNayaxFragment;
import com.jalvator.Washlink.fragments.PetWashMemberClubSummaryFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PetFoodTest {
    /**
     * The shared backend; users at index 0 and 1 are read directly to check plans and pets.
     */
    private final BackendServer backend = Phone.backend();
    private final Phone phone = new Phone();
    /**
     * Set by open; every helper finds the current fragment through it.
     */
    private Activity tabs;

    /** Starts the app for the user (Sam is a wash member with a pet plan; Alex is neither) and opens a More row. */
    private Fragment open(String email, String row) {
        Phone.signedIn();
        // Written after signedIn and before launch, so the app starts as the user this test names.
        Phone.prefs().edit().putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", email).commit();
        phone.launch();
        tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        Phone.settle();
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), row);
        Phone.settle();
        return Phone.shown(tabs);
    }

    /**
     * Fails if the view is not on screen, then taps and settles so the next lookup sees the
     * resulting screen.
     */
    private void tap(int id) {
        View view = Phone.shown(tabs).getView().findViewById(id);
        assertTrue("not shown: " + view, view.isShown());
        Phone.tapView(view);
        Phone.settle();
    }

    /**
     * Waits until the list has at least one row, so lists filled from the backend are ready; an
     * empty list never passes the wait.
     */
    private ListView list(int id) {
        ListView list = Phone.shown(tabs).getView().findViewById(id);
        Phone.waitFor("a list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Fills the Stripe card form on the showing fragment; the fields must be present on that
     * screen.
     */
    private void enterCard() {
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_card_number)).setText("4242424242424242");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_expiry_date)).setText("12/30");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.et_cvc_number)).setText("123");
        Phone.settle();
    }

    /**
     * Closes the newest alert through its neutral button and settles so the screen behind it is
     * current.
     */
    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.settle();
    }

    @Test
    public void joiningThePetClubIsDeclinedUntilBillingPaysThenTheSummaryListsThePlan() throws Exception {
        // Alex has no pet plan, so the club screen offers to join.
        assertTrue(open("alex.rivera@mail.example", "Pet Wash") instanceof PetWashMemberClubFragment);
        // The continue button is enabled only once the club check finishes.
        Phone.waitFor("the club check", () -> Phone.shown(tabs).getView().findViewById(R.id.button_pet_wash_member_club_continue).isEnabled());
        tap(R.id.button_pet_wash_member_club_continue);
        Phone.tapRow(list(R.id.listview_membership_plans), "Pet Wash Monthly");
        tap(R.id.button_select_plan_continue);
        assertTrue(Phone.shown(tabs) instanceof PetWashMemberClubAddBillingStripeFragment);
        enterCard();
        tap(R.id.button_pet_wash_member_club_register);
        Phone.waitFor("the decline", () -> Phone.alertMessage().contains("Your card was declined."));
        // Alex is user 1; his first pet has an empty planId until a registration is paid.
        JSONObject rex = backend.array("users").getJSONObject(1).getJSONArray("pets").getJSONObject(0);
        assertEquals("", rex.getString("planId"));
        ok();

        backend.setPaying(true);
        tap(R.id.button_pet_wash_member_club_register);
        // Both the stored planId and an open alert must appear before the dialog is closed.
        Phone.waitFor("the registration", () -> "pet_monthly".equals(rex.optString("planId")) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ok();
        assertTrue(Phone.shown(tabs) instanceof PetWashMemberClubSummaryFragment);
        List<String> plans = Phone.rows(list(R.id.listview_pets_plans));
        // A new plan shows its monthly allowance with no washes used yet.
        assertTrue(plans.get(0), plans.get(0).contains("Rex: Pet Wash Monthly") && plans.get(0).contains("4 washes per month") && plans.get(0).contains("0 used this month"));
    }

    @Test
    public void aPetWashStartsTheStationAndTheUsageGoesUp() throws Exception {
        assertTrue(open("sam.driver@mail.example", "Pet Wash") instanceof PetWashMemberClubSummaryFragment);
        // Sam's usage starts at one wash this month.
        assertTrue(Phone.rows(list(R.id.listview_pets_plans)).get(0).contains("1 used this month"));
        tap(R.id.button_pet_wash_member_club_start_washing);
        assertTrue(Phone.shown(tabs) instanceof PetWashMemberClubCheckInFragment);
        // Location permission is granted before check-in so the app can ask for a fix.
        Phone.allowLocation();
        tap(R.id.button_pet_wash_member_club_check_in);
        // The fix arrives after check-in is tapped and before the yes button, which the app needs
        // to find the pet station.
        Phone.gpsFix(39.9570, -82.9765);
        tap(R.id.button_pet_wash_member_club_check_in_yes);
        Phone.waitFor("the pet station", () -> Phone.shown(tabs) instanceof PetWashMemberClubNayaxFragment);
        tap(R.id.button_activate_nayax_machine);
        Phone.waitFor("the end of the wash", () -> backend.requests("nayax/gettransactionstatus").size() >= 3
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close).isShown());
        // The first member-pet notice names the pet and the station's sale.
        JSONObject notify = backend.requests("nayax/notifymemberpet").get(0);
        assertEquals("p1", notify.getString("petid"));
        assertEquals("NX-PET-1", notify.getString("nayaxid"));
        Phone.tapView(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_nayax_transaction_status_close));
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof PetWashMemberClubSummaryFragment);
        // After the wash, the summary reloads and the count rises from 1 to 2.
        Phone.waitFor("the new usage", () -> Phone.rows(list(R.id.listview_pets_plans)).get(0).contains("2 used this month"));
    }

    @Test
    public void joiningTheFoodClubStartsAtThePlansAndListsTheActivePlanOncePaid() throws Exception {
        // Sam starts with no coffee plans, so the app opens the plan list by itself.
        open("sam.driver@mail.example", "Coffee Club");
        // No plans yet: the available plans open by themselves.
        Phone.waitFor("the plans", () -> Phone.shown(tabs) instanceof FoodDrinkMemberClubSelectPlanFragment);
        Phone.tapRow(list(R.id.listview_membership_plans), "Coffee Club");
        assertTrue(Phone.shown(tabs) instanceof FoodDrinkMemberClubPaymentStripeFragment);
        // The card on file pays.
        Phone.waitFor("the customer", () -> backend.requests("stripegetcustomer").size() > 0);
        Phone.settle();
        tap(R.id.button_food_drink_member_club_pay);
        Phone.waitFor("the decline", () -> Phone.alertMessage().contains("Your card was declined."));
        // A declined payment leaves the user with no coffee plans, whether the field is absent or
        // empty.
        assertEquals(0, backend.array("users").getJSONObject(0).optJSONArray("foodDrinkPlans") == null ? 0
                : backend.array("users").getJSONObject(0).getJSONArray("foodDrinkPlans").length());
        ok();
        backend.setPaying(true);
        tap(R.id.button_food_drink_member_club_pay);
        Phone.waitFor("the plan", () -> Phone.alertMessage().startsWith("Thank you! Your Coffee Club plan is active."));
        // The second subscribe request, the paid one, uses Sam's stored card as its source.
        assertEquals("card_sam1", backend.requests("stripesubscribecustomer").get(1).getString("source"));
        ok();
        assertTrue(Phone.shown(tabs) instanceof FoodDrinkMemberClubFragment);
        assertTrue(Phone.rows(list(R.id.listview_user_food_drink_plans)).get(0).contains("Coffee Club"));
    }

    @Test
    public void anActivePlanRedeemsAndACancelledOneShowsItsDate() throws Exception {
        // Alex already holds a plan, so the club screen shows it.
        assertTrue(open("alex.rivera@mail.example", "Coffee Club") instanceof FoodDrinkMemberClubFragment);
        // Waits for the plan list to fill before checking the redeem button.
        list(R.id.listview_user_food_drink_plans);
        Phone.waitFor("redeem", () -> Phone.shown(tabs).getView().findViewById(R.id.button_food_drink_redeem).isEnabled());
        tap(R.id.button_food_drink_redeem);
        // Redeeming opens the QR scanner screen.
        assertTrue(Phone.shown(tabs) instanceof CarWashScanQrCodeFragment);

        // Goes back through More because the scanner screen replaced the club screen.
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), "Coffee Club");
        ListView plans = list(R.id.listview_user_food_drink_plans);
        Phone.tapView(plans.getAdapter().getView(0, null, plans).findViewById(R.id.text_user_food_drink_plan_cancel));
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof FoodDrinkMemberClubCancelPlanFragment);
        tap(R.id.text_food_drink_membership_email);
        AlertDialog email = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) email.findViewById(R.id.input_cancel_plan_member_email)).setText("alex.rivera@mail.example");
        // The cancel flow asks for the member's email in a dialog, then a confirmation accepted
        // through its positive button.
        Phone.tapView(email.findViewById(R.id.button_cancel_plan_member_done));
        Phone.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        tap(R.id.button_food_drink_member_club_cancel_plan);
        // Alex's first coffee plan is marked cancelled with "Y" once the request goes through.
        JSONObject plan = backend.array("users").getJSONObject(1).getJSONArray("foodDrinkPlans").getJSONObject(0);
        Phone.waitFor("the cancellation", () -> "Y".equals(plan.optString("cancelled")) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof FoodDrinkMemberClubFragment);
        ListView after = list(R.id.listview_user_food_drink_plans);
        View row = after.getAdapter().getView(0, null, after);
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_user_food_drink_plan_cancellation_date).getVisibility());
        // The cancellation date is expected to be today, formatted as day, full month name and
        // year in the default locale.
        assertTrue(Phone.texts(row).toString().contains(new java.text.SimpleDateFormat("d MMMM yyyy").format(new java.util.Date())));
    }
}
