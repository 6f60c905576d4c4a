/*
 * Bridges OneSignal push callbacks to native reporting functions that run on the game's GL thread.
 * A notification received while the app is in focus is reported at once through
 * ReportsManager_ReportPushClientRunning, with the oth_chnl value from its raw JSON payload. A
 * notification opened while the app is not in focus only stores that value in
 * pendingPushReportCategory, and sendPendingPushNotification must be called later to post
 * ReportsManager_ReportPush and clear it. A payload that fails to parse or lacks the key yields an
 * empty category, so a report is still made.
 */
package com.norrivik.analytics;

import android.util.Log;

import com.norrivik.mge.MGEGameActivity;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalNotificationHandler
    implements
        OneSignal.NotificationReceivedHandler,
        OneSignal.NotificationOpenedHandler {

    /**
     * Null means nothing is pending, while "" means an opened push whose category could not be
     * read, which is still reported. Only one value is held, so a second open before sending
     * overwrites the first.
     */
    protected String pendingPushReportCategory = null;

    public void sendPendingPushNotification()
    {
        if(pendingPushReportCategory!=null) {
            Log.d("OneSignalNotification", "sending repost");
            // The value is copied because the field is cleared right after posting, before the
            // runnable runs on the GL thread; reading the field inside run() would see null.
            final String copyCategory=pendingPushReportCategory;
            MGEGameActivity.getInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ReportsManager_ReportPush(copyCategory);
                }
            });
            pendingPushReportCategory=null;
        }
    }

    @Override
    public void notificationOpened( OSNotificationOpenResult result) {
        Log.d("OneSignalNotification", "result.notification.isAppInFocus is " + result.notification.isAppInFocus);
        // Opens while in focus are skipped here because notificationReceived has already reported
        // them.
        if (!result.notification.isAppInFocus) {
            try {
                JSONObject additionalData = new JSONObject(result.notification.payload.rawPayload);
                pendingPushReportCategory = additionalData.getString("oth_chnl");
            } catch (JSONException e) {
                e.printStackTrace();
                // getString throws when oth_chnl is missing, so a payload without the key also
                // ends here with an empty category.
                pendingPushReportCategory = "";
            }
        }
    }

    @Override
    public void notificationReceived(OSNotification notification) {
        // Pushes arriving while the app is in the background are not reported on receipt, only
        // when opened.
        if(notification.isAppInFocus) {
            String category;
            try {
                JSONObject additionalData = new JSONObject(notification.payload.rawPayload);
                category = additionalData.getString("oth_chnl");
            }catch(JSONException e)
            {
                e.printStackTrace();
                category="";
            }
            final String copyCategory=category;
            MGEGameActivity.getInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    ReportsManager_ReportPushClientRunning(copyCategory);
                }
            });

        }
    }

    /**
     * Both natives are only invoked from runnables posted with runOnGLThread.
     */
    protected static native boolean ReportsManager_ReportPush (String category);
    protected static native boolean ReportsManager_ReportPushClientRunning (String category);
}
