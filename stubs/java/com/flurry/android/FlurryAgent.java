// Stand-in for the Flurry SDK's FlurryAgent: logs sessions and events (there is no Flurry server).
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Context arguments are ignored; the only effects are debug log lines and an open-session count
 * that never drops below zero.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static int openSessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
        Log.d(TAG, "session start (" + openSessions + " open) for key " + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.d(TAG, "session end (" + openSessions + " open)");
    }

    public static void logEvent(String eventName) {
        Log.d(TAG, "event " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventName + " " + parameters);
    }
}
