/*
 * Receives Firebase data messages and, only while the app is in the background, passes their
 * fields to NotificationScheduler.startPushNotification to be shown.
 */
package com.norrivik.reminder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norrivik.thirdpartylibs.ActivityLifecycle;
import com.norrivik.thirdpartylibs.Log;

import java.util.Objects;

import java.util.Map;

public class PushNotificationListener extends FirebaseMessagingService {
    private static final String TAG = "PushNotificationListener";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: isForeground=" + ActivityLifecycle.inForeground());

        // While the app is in the foreground, the message is dropped and nothing is shown.
        if (ActivityLifecycle.inForeground()) return;

        Map<String, String> data = remoteMessage.getData();
        String body = data.get("body");
        String title = data.get("title");
        String imgUrl = data.get("image_url");

        // "42" parses to 42. A missing or non-numeric id falls back to 0, so such pushes share one
        // notification id and each replaces the last.
        int id = tryParseInt(data.get("id"), 0);
        NotificationScheduler.startPushNotification(this, id, title, body, imgUrl, data);

    }

    private int tryParseInt(String s, int d) {
        int res = d;
        try {
            res = Integer.parseInt(Objects.requireNonNull(s));
        } catch (Exception e) {
        }
        return res;
    }
}
