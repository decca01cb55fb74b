/*
 * Robolectric tests that drive the app from launch through onboarding, the tabs, messages,
 * changing car wash, NFC, geofences and update prompts, checking both the screens and the requests
 * a fake BackendServer recorded. Each test gets fresh backend and phone fields, because JUnit
 * builds a new instance per test, and often seeds a returning user before launching. Activities
 * are taken one by one with phone.next() and their type is asserted before anything is tapped, so
 * the calls must follow the order in which the app opens screens. Background work is awaited with
 * Phone.waitFor on a condition rather than a fixed delay.
 */
package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.android.gms.location.Geofence;
import com.jalvator.Washlink.activities.FavoriteLocationActivity;
import com.jalvator.Washlink.activities.LoadingActivity;
import com.jalvator.Washlink.activities.LocationRequestActivity;
import com.jalvator.Washlink.activities.NetworkAppLocationDetailActivity;
import com.jalvator.Washlink.activities.NetworkAppLocationsActivity;
import com.jalvator.Washlink.activities.NetworkAppSummaryActivity;
import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.fragments.MessagesFragment;
import com.jalvator.Washlink.utilities.GeofenceTransitionsIntentService;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    /**
     * Fake server shared with the app under test: tests edit its seeded data before launch and
     * read the requests it recorded, looked up by endpoint name such as getappcontent or
     * savelocationid.
     */
    private final BackendServer backend = Phone.backend();
    /**
     * Launches the app and hands back started activities in turn through next(); each test uses
     * its own instance.
     */
    private final Phone phone = new Phone();

    /**
     * Seeds a returning user at location 101 so launch skips onboarding; the assertion fails at
     * once if any screen other than the tabs comes first.
     */
    private Activity startAsReturningUser() {
        Phone.returningUser("101");
        phone.launch();
        Activity tabs = phone.next();
        assertTrue(tabs instanceof TabsActivity);
        return tabs;
    }

    @Test
    public void firstRunOnboardingStoresTheChosenLocationAndIsNotRepeated() throws Exception {
        // No user is seeded here, so the first screen offers Get Started instead of the tabs.
        phone.launch();
        Phone.tapText(phone.next().getWindow().getDecorView(), "Get Started");
        Activity favorite = phone.next();
        assertTrue(favorite instanceof FavoriteLocationActivity);
        ListView locations = favorite.findViewById(R.id.listview_locations_favorite);
        // The three rows come from the backend's seeded locations.
        assertEquals(3, locations.getAdapter().getCount());
        // Continue stays disabled until a row is chosen, which is why the test taps a row before
        // Continue.
        assertFalse(favorite.findViewById(R.id.button_favorite_location_continue).isEnabled());
        Phone.tapRow(locations, "Sample Wash Riverside");
        Phone.tapText(favorite.getWindow().getDecorView(), "Continue");
        // The choice is kept both in shared preferences and as a push tag, each holding the id 102
        // for the tapped row.
        assertEquals("102", Phone.prefs().getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));
        assertEquals("102", OneSignal.getTags().getString("locationId"));
        Activity locationRequest = phone.next();
        assertTrue(locationRequest instanceof LocationRequestActivity);
        // The save is sent in the background, so the test waits for the request instead of reading
        // the list at once.
        Phone.waitFor("location saved", () -> !backend.requests("savelocationid").isEmpty());
        assertEquals("102", backend.requests("savelocationid").get(0).getString("locationid"));
        List<JSONObject> content = backend.requests("getappcontent");
        // Content may be requested more than once during onboarding, so only the latest request
        // has to carry the new location id.
        assertEquals("102", content.get(content.size() - 1).getString("locationid"));
        // The user confirms the location; the system asks and the user allows it.
        Phone.tapText(locationRequest.getWindow().getDecorView(), "Yes, Confirm My Location");
        // The activity is expected to ask with request code 10000; the same code is fed back
        // below.
        assertEquals(10000, shadowOf(locationRequest).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting the permission does not run the activity's callback, so the test calls
        // onRequestPermissionsResult itself with the granted result.
        locationRequest.onRequestPermissionsResult(10000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(phone.next() instanceof TabsActivity);
        // The next start skips onboarding.
        phone.launch();
        assertTrue(phone.next() instanceof TabsActivity);
    }

    @Test
    public void declinedLocationStillCompletesOnboarding() {
        phone.launch();
        // The first screen is taken and dropped so that next() later refers to what this test
        // opens.
        phone.next();
        // The location prompt is opened directly, skipping the favorite-location step.
        Activity locationRequest = phone.open(new Intent(RuntimeEnvironment.getApplication(), LocationRequestActivity.class));
        Phone.tapText(locationRequest.getWindow().getDecorView(), "No Thanks");
        assertTrue(Phone.prefs().getBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_ONBOARDING", false));
        // Declining still ends onboarding by starting the tabs activity.
        assertEquals(TabsActivity.class.getName(), Phone.startedIntent().getComponent().getClassName());
    }

    @Test
    public void moreListsLaterFeaturesAndFixedRowsThatOpenTheirScreens() {
        // Without a Messages feature in the menu, More adds its own Messages row.
        backend.array("menuitems").remove(2);
        // The menu item removed above must be gone before launch, since the menu is read when the
        // tabs load.
        Activity tabs = startAsReturningUser();
        Phone.tapTab(tabs, "More");
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        // The More tab is the bar's last child; child 1 of that tab is its label, expected in the
        // selected colour.
        LinearLayout moreTab = (LinearLayout) bar.getChildAt(bar.getChildCount() - 1);
        assertEquals(Color.rgb(150, 0, 0), ((TextView) moreTab.getChildAt(1)).getCurrentTextColor());
        ListView more = Phone.shown(tabs).getView().findViewById(R.id.listview_more);
        // The menu's own features come first, in menu order, then the fixed rows; Messages appears
        // among the fixed rows only because the menu lost its Messages feature.
        assertEquals(Arrays.asList("Events", "About", "Contact", "Change Car Wash", "Our Website", "Member Deals", "Shop", "Wash Reminders",
                "Refer a Friend", "Tips & Services", "Documents", "Menu", "Book a Table", "Receipts", "Unlimited Club", "Link Your Car", "RFID Tags", "Fleet Wash", "Rain Checks", "Order Food", "Pay a Machine", "Pet Wash", "Coffee Club", "Facebook", "Twitter", "Instagram", "News", "Review Us", "Photo Booth", "Bubble Match", "Wash History", "Messages", "Rate This App", "Tell a Friend", "Contact Us", "Settings"), Phone.rows(more));

        Phone.tapRow(more, "Rate This App");
        // Accepting the rating dialog opens the store page for the app's package id.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.jalvator.Washlink", Phone.startedIntent().getDataString());
        Phone.tapRow(more, "Tell a Friend");
        // Sharing goes through a chooser, so the real send intent sits inside the chooser's
        // EXTRA_INTENT.
        Intent share = Phone.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Washlink Sample Wash App", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Phone.tapRow(more, "Contact Us");
        Intent email = Phone.startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Phone.tapRow(more, "Our Website");
        assertEquals("https://www.samplewash.example", Phone.startedIntent().getDataString());

        Phone.tapRow(more, "Messages");
        // Settling lets the fragment switch finish before the shown fragment is read.
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof MessagesFragment);
    }

    @Test
    public void messagesListTheLocationsHistoryAndMarkWhatWasRead() {
        Activity tabs = startAsReturningUser();
        // Push history is loaded in the background at start; the Messages tab is opened only after
        // that request is seen.
        Phone.waitFor("push history", () -> backend.requests("getpushnotificationhistory").size() > 0);
        Phone.settle();
        Phone.tapTab(tabs, "Messages");
        ListView messages = Phone.shown(tabs).getView().findViewById(R.id.listview_messages);
        List<String> rows = Phone.rows(messages);
        // Three history entries are expected, and the second row holds the Main Street text.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).contains("Main Street: the touchless bay is open again."));
        // A solid circle marks an unread message at the first visit.
        assertEquals(R.drawable.circle_solid, indicator(messages, 0));
        // Seen once, the same messages show as read.
        Phone.tapTab(tabs, "Home");
        // Leaving and reopening Messages rebuilds the list, and now the first row shows the
        // outline circle for read.
        Phone.tapTab(tabs, "Messages");
        assertEquals(R.drawable.circle_outline, indicator(Phone.shown(tabs).getView().findViewById(R.id.listview_messages), 0));
    }

    /**
     * Asks the adapter for a fresh row view and returns the drawable resource id of its viewed
     * marker; this works without the row being laid out on screen.
     */
    private static int indicator(ListView list, int position) {
        ImageView image = list.getAdapter().getView(position, null, list).findViewById(R.id.img_message_viewed_indicator);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openedPushNotificationBringsTheAppToMessages() {
        Phone.returningUser("101");
        // Simulates the user opening a push notification with this text while the app is not
        // running.
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(), "Riverside: every wash is half price this Saturday!");
        // The open goes through the loading screen, then the tabs, where Messages is selected.
        assertTrue(phone.next() instanceof LoadingActivity);
        Activity tabs = phone.next();
        Phone.settle();
        assertTrue(Phone.shown(tabs) instanceof MessagesFragment);
    }

    @Test
    public void changingCarWashReloadsTheChosenLocation() throws Exception {
        Activity tabs = startAsReturningUser();
        Phone.tapTab(tabs, "More");
        Phone.tapRow(Phone.shown(tabs).getView().findViewById(R.id.listview_more), "Change Car Wash");
        // Change Car Wash first opens the summary, which then opens the location list on its own.
        assertTrue(phone.next() instanceof NetworkAppSummaryActivity);
        Activity locations = phone.next();
        assertTrue(locations instanceof NetworkAppLocationsActivity);
        ListView list = locations.findViewById(R.id.listview_network_app_locations);
        // The adapter is set only after the network locations arrive, so null means still loading.
        Phone.waitFor("network locations", () -> list.getAdapter() != null);
        // Each row's texts are joined with " | ", giving name, street and city for each of the two
        // locations.
        assertEquals(Arrays.asList("Sample Wash Main Street | 1200 Main Street | Columbus, OH",
                "Sample Wash Riverside | 3400 Riverside Drive | Upper Arlington, OH"), Phone.rows(list));
        Phone.tapRow(list, "Sample Wash Riverside");
        Activity detail = phone.next();
        assertTrue(detail instanceof NetworkAppLocationDetailActivity);
        ListView programs = detail.findViewById(R.id.listview_pay_per_use_menu_items);
        Phone.waitFor("location detail", () -> programs.getAdapter() != null);
        // The chosen location's first program is listed with its price.
        assertTrue(Phone.rows(programs).get(0).startsWith("Express Wash | $10"));
        Phone.tapText(detail.getWindow().getDecorView(), "Select Car Wash");
        Activity summary = phone.next();
        // The summary now reads as a change rather than first setup and lists the chosen wash
        // first.
        assertTrue(Phone.texts(summary.getWindow().getDecorView()).contains("Change Your Car Wash"));
        assertTrue(Phone.rows(summary.findViewById(R.id.listview_selected_car_washes)).get(0).startsWith("Sample Wash Riverside"));
        Phone.tapText(summary.getWindow().getDecorView(), "Start Washing");
        assertTrue(phone.next() instanceof TabsActivity);
        // Starting to wash stores the new id and reloads content for it, as the last content
        // request shows.
        assertEquals("102", Phone.prefs().getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));
        List<JSONObject> content = backend.requests("getappcontent");
        assertEquals("102", content.get(content.size() - 1).getString("locationid"));
    }

    @Test
    public void nfcTagTextIsPostedToTheBackend() throws Exception {
        Phone.returningUser("101");
        // One NDEF text record whose payload is the bay tag the app must send.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "BAY-7"));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
        // The NFC intent is aimed straight at the loading screen, as tag dispatch would deliver
        // it.
        phone.open(intent);
        Phone.waitFor("nfc tag", () -> !backend.requests("processnfctag").isEmpty());
        JSONObject posted = backend.requests("processnfctag").get(0);
        assertEquals("BAY-7", posted.getString("nfcid"));
        // The tag is posted with the returning user's location id, 101.
        assertEquals("101", posted.getString("locationid"));
    }

    @Test
    public void geofencesAreSetForTheLocationsAndAnEntryRequestsANotification() throws Exception {
        // The permission is granted before start because geofences are only configured when
        // location access is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startAsReturningUser();
        // The request reaches the Play services client, which answers that the services are missing here.
        Phone.waitFor("geofence registration", () -> logged("Configure Geofence... Registration Success [false]"));
        // A geofence is expected to be configured and logged for each of the three seeded
        // locations.
        for (String id : Arrays.asList("101", "102", "103")) {
            assertTrue(logged("Configure Geofence... Location [" + id + "]"));
        }
        // Play services deliver an ENTER at Main Street.
        Geofence geofence = new Geofence.Builder().setRequestId("101").setCircularRegion(39.96, -83.0, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Arrays.asList(parcel.marshall()));
        Location location = new Location("gps");
        location.setLatitude(39.96);
        location.setLongitude(-83.0);
        Intent entered = new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // The intent service is created and given the entry intent directly, as a transition
        // delivery would start it.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, entered).create().startCommand(0, 1);
        Phone.waitFor("geo notification", () -> !backend.requests("requestgeonotification").isEmpty());
        JSONObject posted = backend.requests("requestgeonotification").get(0);
        // The posted location id is the request id of the entered geofence.
        assertEquals("101", posted.getString("locationid"));
        assertEquals("1001", posted.getString("deviceid"));
    }

    /**
     * True if any captured log line equals the message exactly; partial text does not match.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void contentWithoutAnAppVersionStartsWithoutAPrompt() throws Exception {
        // Without androidVersion in the content, no version comparison can ask for an update.
        backend.data("appcontent").getJSONObject("app").remove("androidVersion");
        startAsReturningUser();
        // Null means no dialog was created at all during the start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updatePromptOnlyForANewerVersion() throws Exception {
        startAsReturningUser();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The test treats version 1.3 as newer than the installed app.
        backend.data("appcontent").getJSONObject("app").put("androidVersion", "1.3");
        // The next start is a new app process, which holds no content yet.
        com.jalvator.Washlink.utilities.AppManager.getInstance().appContent = null;
        com.jalvator.Washlink.utilities.AppManager.getInstance().menuItems = null;
        // With the cached content cleared, this launch fetches the content carrying the newer
        // version.
        phone.launch();
        phone.next();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt title quotes the app name and says it is out of date.
        assertEquals("\"Washlink Sample Wash\" Is Out of Date", shadowOf(prompt).getTitle().toString());
    }
}
