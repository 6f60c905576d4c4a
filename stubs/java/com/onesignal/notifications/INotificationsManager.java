// Stand-in for the OneSignal SDK's INotificationsManager (what OneSignal.getNotifications gives).
package com.onesignal.notifications;

public interface INotificationsManager {
    void addClickListener(INotificationClickListener listener);

    void removeClickListener(INotificationClickListener listener);
}
