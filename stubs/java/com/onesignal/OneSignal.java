// Stand-in for the OneSignal SDK's OneSignal entry point: keeps the app id, hands out the
// notifications manager (new API), and declares the old API's handler interfaces.
package com.onesignal;

import android.content.Context;
import android.util.Log;

import com.onesignal.notifications.INotificationsManager;
import com.onesignal.notifications.NotificationsManager;

public final class OneSignal {
    private static final NotificationsManager notifications = new NotificationsManager();
    private static volatile String appId;

    private OneSignal() {
    }

    /** Old API: told when a notification arrives. */
    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    /** Old API: told when the user opens a notification. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static void initWithContext(Context context, String appId) {
        OneSignal.appId = appId;
        Log.d("OneSignal", "initialised for app " + appId);
    }

    public static String getAppId() {
        return appId;
    }

    public static INotificationsManager getNotifications() {
        return notifications;
    }
}
