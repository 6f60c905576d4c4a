// Stand-in for the OneSignal SDK's INotificationClickListener.
package com.onesignal.notifications;

public interface INotificationClickListener {
    void onClick(INotificationClickEvent event);
}
