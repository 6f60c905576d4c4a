// Stand-in for the old OneSignal SDK's OSNotification: a received notification.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
