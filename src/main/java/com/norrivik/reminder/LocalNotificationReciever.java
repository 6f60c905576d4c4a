/*
 * Turns an alarm broadcast into a visible notification. It reads the extras that
 * NotificationScheduler.startLocalNotification put on the intent, logs the delivery to the shared
 * preferences, and posts a notification whose tap opens CoffeeShop with the same extras. uniqueId
 * ties these together: it is the notification id and the request code of the tap intent, and
 * cancelLocalNotification later uses it to cancel.
 */
package com.norrivik.reminder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norrivik.mge.CtxPreferences;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.R;

import java.util.Random;

public class LocalNotificationReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing uniqueId falls back to 0, so all such notifications share id 0 and each
            // one replaces the one before.
            int uniqueId = intent.getIntExtra("uniqueId", 0);
            String applicationName = intent.getStringExtra("applicationName");
            String notificationCategory = intent.getStringExtra("notificationCategory");
            String notificationTextId = intent.getStringExtra("notificationTextId");
            String notificationMessage = intent.getStringExtra("notificationMessage");
            String notificationTitle = intent.getStringExtra("notificationTitle");

            /* Records in the preferences that this notification was received,
               under a random key, as "category:textId:unixTime". */
            Long unixTime = System.currentTimeMillis() / 1000L;
            // A new random long for each delivery keeps earlier entries from being overwritten.
            String prefKey = (String.format("ReceivedLocalNotification-%s", new Random().nextLong()));
            // unixTime is in whole seconds, so 1234567 ms becomes 1234. A missing category or text
            // id is formatted as the text null.
            String prefVal = (String.format("%s:%s:%s", notificationCategory, notificationTextId, unixTime));
            CtxPreferences.inst(context).put(prefKey, prefVal);

            Log.d("LocalNotificationRcv", "call onRecieve()" + " " + notificationCategory + " " + notificationMessage + " " + applicationName);

            // On Android O and later, this channel id must already exist through
            // createNotificationChannels, or the notification is not shown.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, NotificationScheduler.getNotificationChannelId(notificationCategory));

            Intent notificationIntent = new Intent(context, CoffeeShop.class);
            notificationIntent.putExtra("applicationName", applicationName);
            notificationIntent.putExtra("notificationCategory", notificationCategory);
            notificationIntent.putExtra("notificationTextId", notificationTextId);
            notificationIntent.putExtra("notificationMessage", notificationMessage);
            notificationIntent.putExtra("notificationTitle", notificationTitle);
            notificationIntent.putExtra("uniqueId", uniqueId);
            // With CLEAR_TOP and SINGLE_TOP, a CoffeeShop instance already on top of the stack
            // gets the intent through onNewIntent instead of a new instance being started.
            notificationIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_IMMUTABLE is added only from API 30 (R). uniqueId is the request code, so each
            // notification keeps its own extras; FLAG_UPDATE_CURRENT overwrites those of a matching
            // existing PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, uniqueId, notificationIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(notificationMessage);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setWhen(System.currentTimeMillis());
            // Posting with the uniqueId of an earlier notification replaces that notification, and
            // auto-cancel removes it once it is tapped.
            notificationManager.notify(uniqueId, notificationBuilder.build());

        }
        catch (Exception e) {
            // Any exception is only printed, and the broadcast then ends without posting a
            // notification.
            e.printStackTrace();
        }
    }

}
