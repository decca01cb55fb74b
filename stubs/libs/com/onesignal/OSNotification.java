// Stand-in for the OneSignal push SDK: a notification as the SDK hands it to the app's handlers.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
