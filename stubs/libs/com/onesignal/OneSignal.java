// Stand-in for the OneSignal push SDK (3.x API): the push service itself (Firebase Cloud Messaging and
// OneSignal's cloud) is not reachable, so this keeps what the app hands it and delivers notifications
// the way the SDK would. startInit(..)...init() keeps the handlers; idsAvailable answers at once with a
// player id and a registration token made once per process; sendTags merges into a kept tag map.
// handleNotificationOpen and getTags are the push-service side, for tests and runs.
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class OneSignal {

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static final String PLAYER_ID = UUID.randomUUID().toString();
    private static final String REGISTRATION_ID = UUID.randomUUID().toString();
    private static final Map<String, Object> tags = new LinkedHashMap<>();

    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;
    private static int resumedActivities;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler received;
        private NotificationOpenedHandler opened;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        // Keeps the handlers and follows the app's activities, to tell whether it is in focus.
        public void init() {
            receivedHandler = received;
            openedHandler = opened;
            resumedActivities = 0;
            Context app = context.getApplicationContext();
            if (app instanceof Application) {
                ((Application) app).registerActivityLifecycleCallbacks(new FocusTracker());
            }
        }
    }

    public static void idsAvailable(IdsAvailableHandler handler) {
        handler.idsAvailable(PLAYER_ID, REGISTRATION_ID);
    }

    public static void sendTags(JSONObject newTags) {
        if (newTags == null) {
            return;
        }
        synchronized (tags) {
            for (Iterator<String> keys = newTags.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A blank value is stored here; OneSignal instead deletes a tag sent with one.
                tags.put(key, newTags.opt(key));
            }
        }
    }

    // Push-service side: a copy of the tags the app has sent so far.
    public static JSONObject getTags() {
        // The real getTags takes a handler and answers later; this one returns at once.
        synchronized (tags) {
            return new JSONObject(tags);
        }
    }

    // Push-service side: delivers a notification with this text and the user's tap on it, on the
    // main thread: the received handler, then the opened handler, then the app's launcher activity
    // is started, as tapping a notification does.
    public static void handleNotificationOpen(Context context, String body) {
        Runnable delivery = () -> {
            OSNotification notification = new OSNotification();
            notification.isAppInFocus = resumedActivities > 0;
            notification.payload = new OSNotificationPayload();
            notification.payload.body = body;
            try {
                notification.payload.rawPayload = new JSONObject().put("alert", body).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (receivedHandler != null) {
                receivedHandler.notificationReceived(notification);
            }
            if (openedHandler != null) {
                OSNotificationOpenResult result = new OSNotificationOpenResult();
                result.notification = notification;
                openedHandler.notificationOpened(result);
            }
            // The launcher is always started here; OneSignal 3.x skips this when the manifest
            // disables its default open action.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            delivery.run();
        } else {
            new Handler(Looper.getMainLooper()).post(delivery);
        }
    }

    private static class FocusTracker implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity activity) { resumedActivities++; }
        @Override public void onActivityPaused(Activity activity) { resumedActivities--; }
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
