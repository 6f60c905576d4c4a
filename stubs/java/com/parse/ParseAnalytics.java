// Stand-in for Parse's ParseAnalytics: logs the events it is given (there is no Parse server).
package com.parse;

import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class ParseAnalytics {
    private static final String TAG = "ParseAnalytics";

    public static void trackAppOpened(Intent intent) {
        Log.d(TAG, "app opened" + (intent == null ? "" : " by " + intent));
    }

    public static void trackEvent(String name, Map<String, String> dimensions) {
        Log.d(TAG, "event " + name + " " + dimensions);
    }
}
