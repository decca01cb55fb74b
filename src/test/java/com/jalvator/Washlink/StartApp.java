package com.jalvator.Washlink;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app on Robolectric as a phone would, with the backend stand-in:
 * launcher icon, loading, then the first screen after loading, whose texts it prints and which it
 * saves as target/start-screen.png. A returning user by default; -Dwashlink.firstRun=true starts
 * as a new install. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Started before anything else, because the launch below talks to this backend.
        Phone.backend();
        // Boolean.getBoolean is true only when the property reads "true", ignoring case, so
        // leaving the property unset starts a returning user.
        if (!Boolean.getBoolean("washlink.firstRun")) {
            Phone.returningUser(System.getProperty("washlink.locationId", "101"));
        }
        Phone phone = new Phone();
        phone.launch();
        Activity screen = phone.next();
        Phone.settle();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        for (String text : Phone.texts(screen.getWindow().getDecorView())) {
            // Prints one line per text, with its line breaks turned into spaces.
            System.out.println("   " + text.replace('\n', ' '));
        }
        File png = Phone.screenshot(screen, "start-screen");
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
