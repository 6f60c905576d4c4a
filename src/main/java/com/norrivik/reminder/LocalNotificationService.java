/*
 * Started when the user taps a push notification built by NotificationScheduler. It records the
 * launch reason in the shared preferences and then opens ObbDownloaderActivity. It cannot be
 * bound, and it stops itself when the app's task is removed.
 */
package com.norrivik.reminder;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.norrivik.mge.CtxPreferences;
import com.norrivik.obb.ObbDownloaderActivity;

public class LocalNotificationService extends Service {

    private NotificationManager mManager;

    final static String TAG = LocalNotificationService.class.getName();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "call LocalNotificationService::onCreate()");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The system can restart a service with a null intent, and in that case nothing is
        // recorded or launched.
        if(null != intent) {
            Log.d(TAG, "call LocalNotificationService::onStart()");
            Intent i = new Intent(getApplicationContext(),
                    ObbDownloaderActivity.class);
            // NEW_TASK is required because the activity is started from a service context, not
            // from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notificationCategory and notificationTextId extras come from the push data map.
            // apply() updates the in-memory values at once, so the activity started next can read
            // them.
            CtxPreferences.inst(this).edit()
                    .putString("LaunchReason", "LocalNotification")
                    .putString("LaunchNotificationCategory", intent.getStringExtra("notificationCategory"))
                    .putString("LaunchNotificationTextId", intent.getStringExtra("notificationTextId")) 
                    .apply();
            getApplicationContext().startActivity(i);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "call LocalNotificationService::onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
        // Ends the service when the user swipes the app's task away.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "call LocalNotificationService::onDestroy()");
        super.onDestroy();
    }
}
