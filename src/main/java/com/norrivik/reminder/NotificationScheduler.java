/*
 * Schedules, shows and cancels the app's notifications, and drives the notification permission
 * flow. For local notifications, AlarmManager fires a broadcast to LocalNotificationReciever that
 * carries the content as extras, and cancelLocalNotification removes both the pending alarm and
 * any shown notification by the same uniqueId. Push notifications are posted here by an AsyncTask
 * that first downloads an optional image off the main thread; tapping one starts
 * LocalNotificationService. The permission helpers either open the settings screen or request
 * POST_NOTIFICATIONS, and they share one RequestPermission dialog through a static field.
 */
package com.norrivik.reminder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.Log;
import com.norrivik.thirdpartylibs.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class NotificationScheduler {


    /**
     * One dialog shared by the show and close helpers. showPermissionRequestCustomView creates it
     * lazily on the main thread and then reuses it, so it keeps the context from the first call.
     */
    public static RequestPermission mRequestPermission;

    private static final String TAG = "NotificationScheduler";

    private static final String CHANNEL_INGAME_ID = "ingame";

    /**
     * The argument is ignored and every type maps to the same channel, so callers may pass null.
     */
    public static String getNotificationChannelId(String notifType)
    {
        // All notification types currently use the in-game channel.
        return CHANNEL_INGAME_ID;
    }

    public static void createNotificationChannels(Context context) {
        // Channels exist only from Android O on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        String name = context.getString(R.string.channel_ingame_notifications_name);
        String description = context.getString(R.string.channel_ingame_notifications_description);
        NotificationChannel channel = new NotificationChannel(CHANNEL_INGAME_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);

        // Register the channel with the system. You can't change the importance or other notification behaviors after this.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not make a duplicate, so this can run on
        // every start.
        notificationManager.createNotificationChannel(channel);
    }

    public static void startLocalNotification(Context context, String notificationCategory, String notificationTextId, String notificationTitle, String notificationMessage, long notificationShowTime, int uniqueId) {

        String applicationName = CoffeeShop.getAppName();

        Intent notificationIntent = new Intent(context, LocalNotificationReciever.class);
        notificationIntent.putExtra("applicationName", applicationName);
        notificationIntent.putExtra("notificationCategory", notificationCategory);
        notificationIntent.putExtra("notificationTextId", notificationTextId);
        notificationIntent.putExtra("notificationMessage", notificationMessage);
        notificationIntent.putExtra("notificationTitle", notificationTitle);
        // These extras are the only data LocalNotificationReciever gets, and it reads them back by
        // the same keys.
        notificationIntent.putExtra("uniqueId", uniqueId);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same uniqueId. Scheduling
        // an id again therefore replaces the earlier alarm and its extras.
        int notificationIntent_flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            notificationIntent_flags = notificationIntent_flags | PendingIntent.FLAG_IMMUTABLE;

        // Using uniqueId as the request code keeps different ids apart, because intents that
        // differ only in their extras would otherwise match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uniqueId, notificationIntent, notificationIntent_flags );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An exact alarm that also fires in Doze is used only on Android S and later, and only
        // when exact alarms are allowed. Otherwise, including on every earlier version, set() lets
        // the system defer delivery. RTC takes epoch milliseconds and does not wake the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, notificationShowTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, notificationShowTime, pendingIntent);
        }
    }

    public static void startPushNotification(Context context, int id, String title, String body, String bitmapUrl, Map<String, String> extra) {
        // Returns before anything is shown: the download runs on a background thread and the
        // notification is posted afterwards on the main thread.
        SchedulePushNotificationAsync async = new SchedulePushNotificationAsync(context, id, title, body, bitmapUrl, extra);
        async.execute();
    }

    public static void cancelLocalNotification(Context context, int uniqueId) {

        // PendingIntent matching ignores extras, so a bare intent to the same receiver with the
        // same request code finds the one made in startLocalNotification.
        int notificationIntent_flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            notificationIntent_flags = notificationIntent_flags | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, uniqueId, new Intent(context, LocalNotificationReciever.class), notificationIntent_flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes the notification if the alarm has already fired, since the receiver posted
        // it under the same uniqueId.
        notificationManager.cancel(uniqueId);
    }

    static public boolean areNotificationsEnabled(Context context) {
        // On O and later, this returns false if notifications are off for the whole app or if any
        // one of the app's channels is blocked. An app with no channels passes the loop.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled()) {
                Log.v("RequestPermission", "Check status step 1 (false)");
                return false;
            }
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    Log.v("RequestPermission", "Check status step 2 (false)");
                    return false;
                }
            }
        }
        // Checked against CoffeeShop.getInstance() rather than the given context. Below O, this is
        // the only check.
        return NotificationManagerCompat.from(CoffeeShop.getInstance()).areNotificationsEnabled();
    }

    static public boolean shouldRequestNotifications() {
        // True only after the user has denied the permission once without asking not to be asked
        // again. False before the first request and after a permanent denial.
        Boolean shouldShowRequest = CoffeeShop.getInstance().shouldShowRequestPermissionRationale( Manifest.permission.POST_NOTIFICATIONS );
        Log.v("RequestPermission", "shouldRequestNotifications " + shouldShowRequest.toString());
        return shouldShowRequest;
    }

    static public void goToDeviceNotificationSettings(Context context) {

        Log.v("RequestPermission", "goToDeviceNotificationSettings");

        Intent intent = new Intent();
        // Both branches open the same settings action. O and later identify the app by
        // EXTRA_APP_PACKAGE; earlier versions use the app_package and app_uid extras.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.v("RequestPermission", "goToDeviceNotificationSettings v1");
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        else {
            Log.v("RequestPermission", "goToDeviceNotificationSettings v2");
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static public void closePermissionRequestCustomView() {
        if(mRequestPermission != null) {
            mRequestPermission.close();
        }
    }

    static public void showPermissionRequestCustomView(final Context context) {
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        // Runs one second later on the main thread, where the dialog is created and shown. A close
        // call made before this runs for the first time finds no dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(null == mRequestPermission) {
                    mRequestPermission = new RequestPermission(context);
                }
                mRequestPermission.show();
            }
        }, 1000);
    }

    static public void showPermissionRequest() {

        Log.v("RequestPermission", "showPermissionRequest");
        Boolean bShowSettings = false;

        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so only the settings
        // screen can help. From 13 on, the system prompt is shown and its result goes to
        // CoffeeShop under NOTIFICATIONS_PERMISSION_REQUEST_CODE.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            bShowSettings = true;
        }
        else
        {
            Log.v("RequestPermission", "showPermissionRequest permissions requested");
            CoffeeShop.removeNotificationGrandStatus();
            CoffeeShop.getInstance().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},CoffeeShop.NOTIFICATIONS_PERMISSION_REQUEST_CODE);
        }
        if(bShowSettings) {
            Log.v("RequestPermission", "showPermissionRequest show settings");
            goToDeviceNotificationSettings(CoffeeShop.getInstance());
        }
    }

    /**
     * All inputs are fixed in the constructor. The bitmap from doInBackground is handed to
     * onPostExecute, which builds and posts the notification.
     */
    private final static class SchedulePushNotificationAsync extends AsyncTask<Void, Void, Bitmap> {
        public SchedulePushNotificationAsync(Context context, int id, String title, String body, String bitmapUrl, Map<String, String> extra) {
            this.ctx = context;
            this.id = id;
            this.title = title;
            this.body = body;
            this.imgUrl = bitmapUrl;
            this.extra = extra;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // No URL gives a text-only notification, and any download or decode failure also
            // yields null. The finally block disconnects on every path.
            if (null == imgUrl) return null;
            HttpURLConnection connection = null;
            try {
                Log.d(TAG, "getting image from " + imgUrl);
                URL url = new URL(imgUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            try {
                PendingIntent pendingIntent;

                Intent intent = new Intent(ctx, LocalNotificationService.class);
                // Every push data entry is copied as an extra, so LocalNotificationService can
                // read keys such as notificationCategory after a tap.
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                int FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? 
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;

                // The push id is the request code, so with FLAG_UPDATE_CURRENT a later push with
                // the same id replaces the extras of the earlier tap intent.
                pendingIntent = PendingIntent.getService(ctx, id, intent, FLAGS);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(ctx, CHANNEL_INGAME_ID)
                                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                                .setContentTitle(title)
                                .setContentText(body)
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent);

                // An image shows as the large icon while the notification is collapsed and as the
                // big picture when it is expanded. bigLargeIcon(null) hides the large icon in the
                // expanded view.
                if (null != result) {
                    notificationBuilder
                            .setLargeIcon(result)
                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(result)
                                    .bigLargeIcon((Bitmap) null));
                }

                NotificationManager notificationManager =
                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notif = notificationBuilder.build();
                // The same id replaces a notification already shown. A failure anywhere in
                // building or posting is only printed.
                notificationManager.notify(id, notif);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Context ctx;
        String title;
        String body;
        String imgUrl;
        int id;
        Map<String, String> extra;
    }


}
