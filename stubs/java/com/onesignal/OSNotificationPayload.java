// Stand-in for the old OneSignal SDK's OSNotificationPayload: a notification's content.
package com.onesignal;

public class OSNotificationPayload {
    public String notificationID;
    public String rawPayload;
}
