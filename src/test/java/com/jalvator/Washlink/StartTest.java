package com.jalvator.Washlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.TabsActivity;
import com.jalvator.Washlink.activities.WelcomeActivity;
import com.onesignal.OneSignal;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final BackendServer backend = Phone.backend();
    private final Phone phone = new Phone();

    private static List<String> tabLabels(Activity tabs) {
        // Gives the bar's texts in order, which are the tab labels.
        return Phone.texts(tabs.findViewById(R.id.bottom_tabs_container));
    }

    @Test
    public void returningUserReachesTheTabsWithTheHomeDashboard() throws Exception {
        Phone.returningUser("101");
        phone.launch();
        Activity screen = phone.next();
        assertTrue(screen instanceof TabsActivity);
        // Of the sample's first three features only Messages has its screen in this build.
        assertEquals(Arrays.asList("Home", "Wash Now", "Wash Club", "Messages", "More"), tabLabels(screen));
        List<String> home = Phone.texts(screen.findViewById(R.id.fragment_container));
        assertTrue(home.toString(), home.containsAll(Arrays.asList("Welcome!", "None", "Wash Club", "Messages")));
        // The stand-in registered this phone as a device and got its push ids.
        Phone.waitFor("device token", () -> !backend.requests("savedevicetokenplayerid").isEmpty());
        JSONObject saved = backend.requests("savedevicetokenplayerid").get(0);
        // createappuserdevice hands out 1001 plus the number of devices it already knows, so
        // "1001" is the first device registered.
        assertEquals("1001", saved.getString("deviceid"));
        // The player id sent must be the one the app stored in its preferences.
        assertEquals(Phone.prefs().getString("com.jalvator.Washlink.KEY_ONESIGNAL_PLAYER_ID", ""), saved.getString("playerid"));
        assertEquals("101", backend.requests("getappcontent").get(0).getString("locationid"));
        assertEquals("1001", OneSignal.getTags().getString("deviceId"));
    }

    @Test
    public void firstRunShowsTheWelcomeScreen() {
        phone.launch();
        Activity screen = phone.next();
        assertTrue(screen instanceof WelcomeActivity);
        assertEquals(Arrays.asList("Welcome", "Ready to experience the", "future of car washing?", "Get Started"),
                Phone.texts(screen.findViewById(R.id.activity_welcome)));
        // With several locations nothing is chosen for the user.
        assertFalse(Phone.prefs().contains("com.jalvator.Washlink.KEY_LOCATION_ID"));
    }

    @Test
    public void singleLocationOperatorIsBootstrapped() throws Exception {
        JSONArray locations = backend.data("appcontent").getJSONArray("locations");
        // Removing index 2 before index 0 keeps both indices pointing into the original list. Only
        // the one that was second remains, whose id the test expects to be 102.
        locations.remove(2);
        locations.remove(0);
        phone.launch();
        assertTrue(phone.next() instanceof WelcomeActivity);
        // With a single location, the app stores it without asking the user.
        assertEquals("102", Phone.prefs().getString("com.jalvator.Washlink.KEY_LOCATION_ID", ""));
        Phone.waitFor("location saved", () -> !backend.requests("savelocationid").isEmpty());
        assertEquals("102", backend.requests("savelocationid").get(0).getString("locationid"));
        List<JSONObject> contentRequests = backend.requests("getappcontent");
        // The first content request goes out before any location is chosen, so it carries an empty
        // id; the next one carries 102.
        assertEquals("", contentRequests.get(0).getString("locationid"));
        assertEquals("102", contentRequests.get(1).getString("locationid"));
        assertEquals("102", OneSignal.getTags().getString("locationId"));
    }

    @Test
    public void featureWithoutItsScreenIsLeftOffTheTabBar() throws Exception {
        JSONArray menu = backend.array("menuitems");
        // Replaces the first two menu items: one with a real screen, and one whose fragmentId
        // NoSuchScreen matches no screen and so is left off the bar.
        menu.put(0, new JSONObject().put("id", "quicklinks").put("featureName", "Quick Links").put("fragmentId", "HomeQuickLinksFullScreen").put("imageUrl", ""));
        menu.put(1, new JSONObject().put("id", "unknown").put("featureName", "Unknown").put("fragmentId", "NoSuchScreen").put("imageUrl", ""));
        Phone.returningUser("101");
        phone.launch();
        Activity tabs = phone.next();
        assertEquals(Arrays.asList("Home", "Quick Links", "Messages", "More"), tabLabels(tabs));
        // Tapping the feature shows its screen, full screen without the bar.
        LinearLayout bar = tabs.findViewById(R.id.bottom_tabs_container);
        // Child 0 is Home, so child 1 is the Quick Links tab.
        bar.getChildAt(1).performClick();
        Phone.settle();
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName().equals("HomeQuickLinksFullScreenFragment"));
        assertFalse(bar.isShown());
        // Its quick links and More show over the full-screen image, and a link opens its feature.
        View screen = Phone.shown(tabs).getView();
        ListView links = screen.findViewById(R.id.listview_quick_links);
        View more = screen.findViewById(R.id.button_quick_link_more);
        assertTrue(screen.findViewById(R.id.img_home_view_full_screen).isShown());
        // The list and the More button must have been laid out, and More must end within the
        // screen, not below it.
        assertTrue(links.getHeight() > 0 && more.getHeight() > 0 && more.getBottom() <= screen.getHeight());
        Phone.tapRow(links, "Today's Deals");
        assertEquals("DealsFragment", Phone.shown(tabs).getClass().getSimpleName());
    }
}
