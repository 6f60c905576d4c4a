// Stand-in for the old OneSignal SDK's OSNotificationOpenResult: an opened notification.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
