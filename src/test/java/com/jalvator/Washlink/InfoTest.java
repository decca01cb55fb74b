/*
 * Robolectric tests of the information features reached from the More tab: locations and contact
 * actions, deals and offerings, events, reminders, referral codes and content pages. Small helpers
 * start the app as a returning or signed-in user, open a More row and return whichever fragment is
 * then shown, read a list by id, tap a view inside a rebuilt list row and read the URL a WebView
 * loaded. Assertions cover the texts shown, the intents the app started and the requests recorded
 * by the fake BackendServer, with Phone.waitFor used wherever a backend reply must arrive first.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.fragments.AccountOverviewFragment;
import com.jalvator.Washlink.fragments.ContactFragment;
import com.jalvator.Washlink.fragments.DocumentFragment;
import com.jalvator.Washlink.fragments.EventsFragment;
import com.jalvator.Washlink.fragments.ListItemFragment;
import com.jalvator.Washlink.fragments.LocationsFragment;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /**
     * Fake server whose seeded data the app reads and whose recorded requests the tests inspect.
     */
    private final BackendServer backend = Phone.backend();
    private final Phone phone = new Phone();

    /**
     * Starts as a returning user at location 101 and settles so the tabs finish loading before any
     * tab is tapped.
     */
    private Activity start() {
        Phone.returningUser("101");
        phone.launch();
        Activity tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        Phone.settle();
        return tabs;
    }

    /** Sam signed in on this phone earlier. */
    private Activity startSignedIn() {
        // The signed-in state is seeded before launch so the app starts with the user's session.
        Phone.signedIn();
        return start();
    }

    /**
     * Always goes through the More tab first, so it works whatever tab is showing; returns the
     * fragment the row opened.
     */
    private static Fragment openFromMore(Activity tabs, String row) {
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), row);
        return Phone.shown(tabs);
    }

    private static ListView list(Activity tabs, int id) {
        return Phone.shown(tabs).getView().findViewById(id);
    }

    /**
     * Builds a fresh row view from the adapter and taps the child with the given id, reaching
     * buttons inside rows without scrolling the list.
     */
    private static void tapInRow(ListView list, int position, int id) {
        Phone.tapView(list.getAdapter().getView(position, null, list).findViewById(id));
    }

    /**
     * The URL is read from the WebView's shadow, so no page is really fetched.
     */
    private static String loadedUrl(Activity tabs, int id) {
        WebView web = Phone.shown(tabs).getView().findViewById(id);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void locationsOpenContactWhoseActionsStartTheirIntentsAndMakeItPreferred() throws Exception {
        Activity tabs = start();
        // The Contact row first opens the list of locations; a location row then opens its contact
        // page.
        assertTrue(openFromMore(tabs, "Contact") instanceof LocationsFragment);
        ListView locations = list(tabs, R.id.listview_locations);
        assertEquals(3, locations.getAdapter().getCount());
        Phone.tapRow(locations, "Sample Wash Riverside");
        Fragment contact = Phone.shown(tabs);
        assertTrue(contact instanceof ContactFragment);
        List<String> texts = Phone.texts(contact.getView());
        assertTrue(texts.contains("3400 Riverside Drive"));
        // No Play services here: the map's place shows the placeholder.
        ViewGroup map = contact.getView().findViewById(R.id.google_map_container);
        // When Play services are absent, the first child of the map container is an image instead
        // of a map.
        assertTrue(map.getChildAt(0) instanceof ImageView);

        Phone.tapView(contact.getView().findViewById(R.id.address_container));
        // Spaces in the street address become plus signs in the maps query.
        assertEquals("http://maps.google.com/?q=3400+Riverside+Drive", Phone.startedIntent().getDataString());
        Phone.tapView(contact.getView().findViewById(R.id.phone_number_container));
        Intent dial = Phone.startedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(614) 555-0102", dial.getDataString());
        Phone.tapView(contact.getView().findViewById(R.id.email_container));
        // Email opens through a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent email = Phone.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("riverside@samplewash.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Phone.tapView(contact.getView().findViewById(R.id.button_make_preferred_location));
        // Making a location preferred stores its id locally at once, then saves it to the backend
        // and reloads content.
        assertEquals("102", Phone.prefs().getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));
        Phone.waitFor("the saved location", () -> backend.requests("savelocationid").size() == 1);
        assertEquals("102", backend.requests("savelocationid").get(0).getString("locationid"));
        // The reload is awaited until the latest content request carries 102, since earlier
        // requests used 101.
        Phone.waitFor("content reloaded", () -> "102".equals(last(backend.requests("getappcontent")).optString("locationid")));
    }

    /**
     * Returns the last element; the list must not be empty.
     */
    private static JSONObject last(List<JSONObject> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void dealsForAllMemberDealsOnlyAfterLoginAndOfferingsWithPrices() {
        Activity tabs = start();
        openFromMore(tabs, "Deals");
        assertTrue(Phone.rows(list(tabs, R.id.listview_deals)).get(0).startsWith("$3 Off Any Wash"));
        openFromMore(tabs, "Member Deals");
        // Member deals stay empty while nobody is signed in.
        assertEquals(0, list(tabs, R.id.listview_member_deals).getAdapter().getCount());
        openFromMore(tabs, "Shop");
        assertTrue(Phone.rows(list(tabs, R.id.listview_offerings)).get(0).contains("Microfiber Towel Pack"));
        // The second offering shows its price.
        assertTrue(Phone.rows(list(tabs, R.id.listview_offerings)).get(1).contains("3.50"));
    }

    @Test
    public void memberDealsShowForASignedInUser() {
        Activity tabs = startSignedIn();
        openFromMore(tabs, "Member Deals");
        assertTrue(Phone.rows(list(tabs, R.id.listview_member_deals)).get(0).startsWith("Members: Free Tire Shine"));
    }

    @Test
    public void aPlusAddressedUserGetsTheirOwnContent() throws Exception {
        // The first user's email gets a plus address on the server and the same address in
        // preferences, so the session and the server record still match.
        backend.array("users").getJSONObject(0).put("email", "sam+wash@mail.example");
        Phone.signedIn();
        Phone.prefs().edit().putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "sam+wash@mail.example").commit();
        Activity tabs = start();
        openFromMore(tabs, "Member Deals");
        // Member deals still load for the plus-addressed user.
        assertTrue(Phone.rows(list(tabs, R.id.listview_member_deals)).get(0).startsWith("Members: Free Tire Shine"));
    }

    @Test
    public void registeringForAnEventAsksForLoginThenRegistersAndShowsIt() throws Exception {
        Activity tabs = start();
        openFromMore(tabs, "Events");
        tapInRow(list(tabs, R.id.listview_events), 0, R.id.button_event_register);
        // Registering while signed out asks for login; the positive button leads to the account
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Phone.shown(tabs) instanceof AccountOverviewFragment);
        Phone.tapView(Phone.shown(tabs).getView().findViewById(R.id.button_account_overview_sign_in));
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.account_sign_in_input_email_address)).setText("sam.driver@mail.example");
        ((EditText) Phone.shown(tabs).getView().findViewById(R.id.account_sign_in_input_password)).setText("wash1234");
        Phone.tapView(Phone.shown(tabs).getView().findViewById(R.id.button_account_sign_in));
        // After signing in, the app returns to the events list on its own.
        Phone.waitFor("events after sign-in", () -> Phone.shown(tabs) instanceof EventsFragment);
        Phone.waitFor("the registration", () -> backend.requests("registerevent").size() == 1);
        assertEquals("7001", backend.requests("registerevent").get(0).getString("eventid"));
        // The list updates once the backend answers, marking the event as registered.
        Phone.waitFor("the registered event", () -> Phone.rows(list(tabs, R.id.listview_events)).get(0).contains("You've Registered!"));
    }

    @Test
    public void remindersListAddAndDeleteTheUsersAppointments() throws Exception {
        Activity tabs = startSignedIn();
        openFromMore(tabs, "Wash Reminders");
        ListView reminders = list(tabs, R.id.listview_reminder);
        // The adapter is null or empty until the user's appointments arrive; one stored
        // appointment is expected.
        Phone.waitFor("appointments", () -> reminders.getAdapter() != null && reminders.getAdapter().getCount() == 1);
        assertTrue(Phone.rows(reminders).get(0).startsWith("15 January 2027"));

        Phone.tapView(Phone.shown(tabs).getView().findViewById(R.id.button_add_appointment));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        DatePicker date = picker.findViewById(R.id.date_time_picker_date);
        // DatePicker months start at 0, so 4 selects May, which is why the stored date is expected
        // to begin with May.
        date.updateDate(2030, 4, 12);
        Phone.tapView(picker.findViewById(R.id.button_date_time_picker_done));
        // The list grows to two once the new appointment is saved.
        Phone.waitFor("the new appointment", () -> list(tabs, R.id.listview_reminder).getAdapter().getCount() == 2);
        assertTrue(backend.requests("addappointment").get(0).getString("appointmentdate").startsWith("12 May 2030"));

        // The first row is the older appointment, so deleting it leaves only the new one.
        tapInRow(list(tabs, R.id.listview_reminder), 0, R.id.text_reminder_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.waitFor("the deletion", () -> list(tabs, R.id.listview_reminder).getAdapter().getCount() == 1);
        assertTrue(Phone.rows(list(tabs, R.id.listview_reminder)).get(0).startsWith("12 May 2030"));
    }

    @Test
    public void referralCodeShowsTheUsersCodeAndSharesIt() {
        Activity tabs = startSignedIn();
        Fragment referral = openFromMore(tabs, "Refer a Friend");
        // The signed-in user's referral code is shown and then placed in the shared invite text.
        assertTrue(Phone.texts(referral.getView()).contains("SAMWASH5"));
        Phone.tapView(referral.getView().findViewById(R.id.button_referral_email_invite));
        Intent share = Phone.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("SAMWASH5"));
    }

    @Test
    public void informationScreensShowTheContentAndTheUrlsTheyBuild() {
        Activity tabs = start();
        assertTrue(Phone.texts(openFromMore(tabs, "About").getView()).containsAll(Arrays.asList("About Sample Wash",
                "Sample Wash has cleaned cars in Columbus since 1998. Every wash uses recycled water and biodegradable soaps.")));

        openFromMore(tabs, "Tips & Services");
        // A list from Tips & Services opens its items in a separate fragment.
        Phone.tapRow(list(tabs, R.id.listview_lists), "Wash Tips");
        assertTrue(Phone.shown(tabs) instanceof ListItemFragment);
        assertEquals(2, list(tabs, R.id.listview_list_items).getAdapter().getCount());
        assertTrue(Phone.rows(list(tabs, R.id.listview_list_items)).get(0).startsWith("Fold Your Mirrors"));

        openFromMore(tabs, "Documents");
        Phone.tapRow(list(tabs, R.id.listview_documents), "Price List");
        assertTrue(Phone.shown(tabs) instanceof DocumentFragment);
        // PDF documents are shown through an embedded viewer URL wrapping the document's address.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.mobilebackend.example/docs/price-list.pdf", loadedUrl(tabs, R.id.webview_pdf));

        openFromMore(tabs, "Menu");
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.mobilebackend.example/docs/menu.pdf", loadedUrl(tabs, R.id.webview_pdf));
        openFromMore(tabs, "Book a Table");
        // The table booking page is loaded with the restaurant id placed in both query parameters.
        assertEquals("https://www.opentable.com/single.aspx?rid=123456&restref=123456", loadedUrl(tabs, R.id.webview_opentable));
    }
}
