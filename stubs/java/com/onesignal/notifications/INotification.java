// Stand-in for the OneSignal SDK's INotification: a received notification.
package com.onesignal.notifications;

public interface INotification {
    String getNotificationId();

    String getLaunchURL();
}
