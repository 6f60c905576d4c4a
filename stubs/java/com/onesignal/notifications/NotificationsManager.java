// Stand-in for the OneSignal SDK's notifications manager: keeps the click listeners and tells
// them when a notification is opened (notificationOpened is what the system open would call).
package com.onesignal.notifications;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationsManager implements INotificationsManager {
    private final List<INotificationClickListener> clickListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addClickListener(INotificationClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void removeClickListener(INotificationClickListener listener) {
        clickListeners.remove(listener);
    }

    public void notificationOpened(final INotification notification) {
        Log.d("OneSignal", "notification " + notification.getNotificationId() + " opened");
        INotificationClickEvent event = new INotificationClickEvent() {
            @Override
            public INotification getNotification() {
                return notification;
            }
        };
        for (INotificationClickListener listener : clickListeners) {
            listener.onClick(event);
        }
    }
}
