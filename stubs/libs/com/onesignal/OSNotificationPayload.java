// Stand-in for the OneSignal push SDK: the content of a notification (its text and the raw JSON it came as).
package com.onesignal;

public class OSNotificationPayload {
    public String body;
    public String rawPayload;
}
