// Stand-in for the OneSignal push SDK: what the opened-handler gets when the user taps a notification.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
