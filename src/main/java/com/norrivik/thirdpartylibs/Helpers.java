/*
 * Static helpers: an int conversion that falls back to a default, and wrappers that run Facebook
 * SDK requests and web dialogs on an activity's UI thread. The dialog helpers build a requests or
 * feed dialog for the active session on the calling thread and show it on the UI thread.
 */
package com.norrivik.thirdpartylibs;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

class Helpers {
    static int goGetIntValue(Object object, int default_value) {
        int res = default_value;

        if (object != null) {
            try {
                // Any non-Integer object, such as a Long or a String, throws ClassCastException
                // here and the default is returned; null also returns the default.
                Integer value = (Integer) object;
                res = value;
            } catch (Exception e) {
            }
        }

        return res;
    }

    /**
     * Facebook requests and dialogs must start on the UI thread; these hand them over to it.
     */
    static void runFbRequestOnUiThread(Activity activity, final Request request) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Runs asynchronously, so run returns at once and the UI thread is not held while
                // the request runs.
                request.executeAsync();
            }
        });
    }

    static void showRequestDialogWithoutNotificationBar(Activity activity, Bundle parameters, WebDialog.OnCompleteListener listener) {
        showDialog(activity, new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), parameters)
                .setOnCompleteListener(listener).build());
    }

    static void showFeedDialogWithoutNotificationBar(Activity activity, Bundle parameters, WebDialog.OnCompleteListener listener) {
        showDialog(activity, new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), parameters)
                .setOnCompleteListener(listener).build());
    }

    private static void showDialog(Activity activity, final WebDialog dialog) {
        // runOnUiThread runs the task at once when called on the UI thread; from any other thread
        // it posts the task and returns before the dialog shows.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog.show();
            }
        });
    }
}
