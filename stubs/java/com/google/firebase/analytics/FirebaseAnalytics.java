// Stand-in for Firebase Analytics' FirebaseAnalytics: keeps the collection flag, consent and user properties
// so they read back, and logs each change.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics(stand-in)";
    private static FirebaseAnalytics instance;

    public enum ConsentType {
        AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION
    }

    public enum ConsentStatus {
        GRANTED, DENIED
    }

    /**
     * Starts true regardless of the manifest; Firebase reads its
     * firebase_analytics_collection_enabled entry, defaulting to on.
     */
    private boolean collectionEnabled = true;
    private final Map<ConsentType, ConsentStatus> consent = new HashMap<>();
    private final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Kept only in memory here; Firebase persists this setting across app launches.
     */
    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setAnalyticsCollectionEnabled " + enabled);
        collectionEnabled = enabled;
    }

    public synchronized void setConsent(Map<ConsentType, ConsentStatus> settings) {
        Log.d(TAG, "setConsent " + settings);
        consent.putAll(settings);
    }

    public synchronized void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty " + name + "=" + value);
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    public synchronized boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public synchronized ConsentStatus getConsent(ConsentType type) {
        return consent.get(type);
    }

    public synchronized String getUserProperty(String name) {
        return userProperties.get(name);
    }
}
