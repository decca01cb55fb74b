package com.jalvator.Washlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.jalvator.Washlink.activities.LoadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The phone's part for tests and the start: the stand-in backend, the launcher, the screen stack, the main looper. */
public final class Phone {
    /**
     * This is the wall-clock limit for one waitFor call: 20 000 ms = 20 s.
     */
    private static final long WAIT_MILLIS = 20_000;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** The backend stand-in, started once per JVM, with fresh sample data. */
    public static BackendServer backend() {
        BackendServer backend = BackendServer.start();
        // The reset runs on every call, so each caller starts from the same sample data.
        backend.reset();
        return backend;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalvator.Washlink.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
    }

    /** The storage a phone keeps after a user went through onboarding and chose a location. */
    public static void returningUser(String locationId) {
        prefs().edit().putBoolean("com.jalvator.Washlink.KEY_USER_COMPLETED_ONBOARDING", true)
                .putString("com.jalvator.Washlink.KEY_LOCATION_ID", locationId).commit();
    }

    /** A phone with its network up, as the app's internet check expects. */
    public Phone() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capability is set on the active network, which is the one the app's internet check
        // reads.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Taps the launcher icon: the loading screen. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoadingActivity.class.getName());
        return open(intent);
    }

    /** Starts the activity an intent names, as the system would, above the current one. */
    public Activity open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // The previous activity is paused before the new one is created and stopped after it,
            // in the order the system uses.
            if (previous != null) previous.pause();
            ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
            if (previous != null) {
                previous.stop();
                // Only a previous activity that called finish() is destroyed and dropped. The
                // others stay on the stack, as a back stack would keep them.
                if (previous.get().isFinishing()) {
                    previous.destroy();
                    stack.remove(previous);
                }
            }
            stack.add(next);
            return next.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the app starts one of its activities, then shows it. The system's
     * own screens (a permission request) are left to the test, which answers for the user.
     */
    public Activity next() {
        List<Intent> started = new ArrayList<>();
        // This is a one-element array because the lambda cannot assign a local variable.
        Intent[] screen = new Intent[1];
        waitFor("a new screen", () -> {
            drain(started);
            // Intents without a component (system or other-app screens) are skipped. If several
            // are started, the last explicit one is opened.
            started.stream().filter(intent -> intent.getComponent() != null).forEach(intent -> screen[0] = intent);
            return screen[0] != null;
        });
        return open(screen[0]);
    }

    /**
     * This removes intents from the application's queue, so next() and startedIntent() never see
     * the same intent twice.
     */
    private static boolean drain(List<Intent> started) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return !started.isEmpty();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            // The phone's clock runs with the wait, so delayed messages (Picasso's deliveries) arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked before the deadline, so one that turns true on the last
            // round still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                // A real sleep gives background threads such as network calls time to answer.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending network answers and messages run for a moment. */
    public static void settle() {
        // Each round idles the looper 10 ms and sleeps at least 10 ms, so the looper clock
        // advances no more than the roughly 500 ms of real time.
        long end = System.currentTimeMillis() + 500;
        waitFor("settling", () -> System.currentTimeMillis() > end);
    }

    /** The texts a screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is invisible or gone hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are left out, so joined rows never contain blank " |  | " parts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The screen TabsActivity shows in its fragment container. */
    public static Fragment shown(Activity tabs) {
        // Idling first commits pending fragment transactions before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Each row of a list as its texts joined by " | ". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null builds a new row view each time; these are not the views on screen.
            rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** Location allowed and its providers on, as the check-in screens ask. */
    public static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
    }

    /** A GPS fix at the given place. */
    public static void gpsFix(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
        settle();
    }

    /** Points the stand-in camera at a QR code holding the text (the frame it will deliver). */
    public static void cameraSees(String text) throws Exception {
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
        // The bitmap matches the 240×240 size requested from the writer, so matrix.get covers
        // every pixel.
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
        }
        File frame = File.createTempFile("frame", ".png");
        frame.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(frame)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The frame path goes through a system property, which lasts for the whole JVM; a later
        // call replaces it.
        System.setProperty("washlink.camera.frame", frame.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    /** The preview surface of a scan screen comes up, as the system would report it. */
    public static void surfaceCreated(android.view.SurfaceView camera) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(camera).getFakeSurfaceHolder();
        // The callbacks run directly on the calling thread, with no looper step.
        for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /** Sam, who signed up earlier on this phone at location 101. */
    public static void signedIn() {
        prefs().edit().putBoolean("com.jalvator.Washlink.KEY_USER_LOGGED_IN", true)
                .putString("com.jalvator.Washlink.KEY_USER_EMAIL_ADDRESS", "sam.driver@mail.example")
                .putString("com.jalvator.Washlink.KEY_USER_FIRST_NAME", "Sam").commit();
        // This writes to the same preferences, so both sets of keys are kept.
        returningUser("101");
    }

    /** Taps the row of a list that shows the given text. */
    public static void tapRow(ListView list, String text) {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            if (texts(row).contains(text)) {
                // Rows with their own click listener take the tap, others go to the list.
                if (!row.performClick()) list.performItemClick(row, position, list.getAdapter().getItemId(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps a tab of the bottom bar by its label. */
    public static void tapTab(Activity tabs, String label) {
        ViewGroup bar = tabs.findViewById(R.id.bottom_tabs_container);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (texts(bar.getChildAt(i)).contains(label)) {
                bar.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    public static void tapView(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On the add-vehicle screen, picks the third make (Toyota), then the second model (RAV4) and colour. */
    public static void pickVehicle(View screen) {
        for (int[] pick : new int[][] {{R.id.text_car_wash_member_club_add_vehicle_make, R.id.listview_vehicle_makes}, {R.id.text_car_wash_member_club_add_vehicle_model, R.id.listview_vehicle_models},
                {R.id.text_car_wash_member_club_add_vehicle_color, R.id.listview_vehicle_colors}}) {
            tapView(screen.findViewById(pick[0]));
            ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(pick[1]);
            // Index 2 is taken for makes and index 1 for models and colours. The pairs run in
            // order: make, model, colour.
            tapRow(choices, rows(choices).get(pick[1] == R.id.listview_vehicle_makes ? 2 : 1));
        }
    }

    /** The message of the alert shown last, or "" if none was. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // If no alert was shown, the result is "". A missing message reads as "null" instead of a
        // null reference.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    public static void tapText(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Only the whole text matches, and the first hit in depth-first order wins. Unlike
        // texts(), hidden views are searched too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The intent the app started last, for another app (browser, mail, store); not shown. */
    public static Intent startedIntent() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // Only the last intent is returned; any earlier ones drained in the same call are lost.
        return drain(started) ? started.get(started.size() - 1) : null;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out. A width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
