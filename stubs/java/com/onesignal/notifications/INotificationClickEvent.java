// Stand-in for the OneSignal SDK's INotificationClickEvent: the user opened a notification.
package com.onesignal.notifications;

public interface INotificationClickEvent {
    INotification getNotification();
}
