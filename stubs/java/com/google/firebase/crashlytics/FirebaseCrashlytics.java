// Stand-in for Firebase Crashlytics' FirebaseCrashlytics: keeps the user id, custom keys, log lines and
// recorded exceptions so they read back, and logs each of them.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics(stand-in)";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Starts false in this stub; Crashlytics collection is on by default unless the manifest or
     * app settings turn it off.
     */
    private boolean collectionEnabled;
    private String userId;
    private final Map<String, String> customKeys = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setCrashlyticsCollectionEnabled " + enabled);
        collectionEnabled = enabled;
    }

    /**
     * A null throwable is stored here, unlike Crashlytics, which ignores null with a warning.
     */
    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
        exceptions.add(throwable);
    }

    public synchronized void log(String message) {
        Log.d(TAG, "log " + message);
        logs.add(message);
    }

    public synchronized void setUserId(String id) {
        Log.d(TAG, "setUserId " + id);
        userId = id;
    }

    public synchronized void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey " + key + "=" + value);
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }

    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public synchronized String getUserId() {
        return userId;
    }

    /** Custom keys as text (an int key reads back as its decimal form). */
    public synchronized String getCustomKey(String key) {
        return customKeys.get(key);
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(exceptions);
    }
}
