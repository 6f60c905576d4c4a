/*
 * Forwards crash reports, breadcrumb logs and identifying keys from the game to Firebase
 * Crashlytics, with the device id also sent to Firebase Analytics as a user property. init must be
 * called once, on an instance and with a Context, before setDeviceId, because init is the only
 * place the static analytics handle is set. Every string setter returns early on an empty value,
 * so an empty id never overwrites one already recorded.
 */
package com.norrivik.mge;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * CrashLytics helper
 */
public class MGECrashlytics {
    private static final String TAG = "MGECrashlytics";
    /**
     * Set only by init; setDeviceId reads it, so that call depends on init having run first.
     */
    private static FirebaseAnalytics mFA;


    public void init(final Context context)   {
        Log.d(TAG, "MGECrashlytics started");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        mFA = FirebaseAnalytics.getInstance(context);
    }

    // Crashlytics
    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void messageLogged(String message) {
        if(message.isEmpty()) {
            return;
        }
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void exceptionLogged(String exception, String message) {
        if(exception.isEmpty()) {
            return;
        }

        // Joins both strings into one non-fatal report, e.g. ("IOError", "disk full") becomes an
        // Exception with message "IOError: disk full", and an empty message still gives "IOError:
        // ".
        FirebaseCrashlytics.getInstance().recordException(new Exception(exception + ": " + message));
    }

    private static final String USER_ID_KEY = "UserId";
    private static final String TEAM_ID_KEY = "TeamId";
    private static final String DEVICE_ID_KEY = "DeviceId";
    private static final String FACEBOOK_ID_KEY = "FacebookId";
    private static final String GP_ID_KEY = "GooglePlayPlayerId";
    private static final String GC_ID_KEY = "GameCenterPlayerId";


    public static void setPlayerId(String userId) {
        if(userId.isEmpty()) {
            return;
        }
        // The same value is set both as the report user id and as a custom key, so it also shows
        // among the key-value data.
        FirebaseCrashlytics.getInstance().setUserId(userId);
        // for debug purposes
        FirebaseCrashlytics.getInstance().setCustomKey(USER_ID_KEY, userId);
    }

    public static void setTeamId(int teamId) {
        // Unlike the string setters, there is no guard here: any int, including 0 or a negative
        // value, is recorded.
        FirebaseCrashlytics.getInstance().setCustomKey(TEAM_ID_KEY, teamId);
    }

    public static void setDeviceId(String deviceId) {
        if(deviceId.isEmpty()) {
            return;
        }

        // for debug purposes
        FirebaseCrashlytics.getInstance().setCustomKey(DEVICE_ID_KEY, deviceId);
        // device id goes to analytics as user property
        mFA.setUserProperty("device_id", deviceId);
    }

    public static void setFacebookId(String userId) {
        if(userId.isEmpty()) {
            return;
        }
        // for debug purposes
        FirebaseCrashlytics.getInstance().setCustomKey(FACEBOOK_ID_KEY, userId);
    }

    public static void setGameCenterPlayerId(String userId) {
        if(userId.isEmpty()) {
            return;
        }
        // for debug purposes
        FirebaseCrashlytics.getInstance().setCustomKey(GC_ID_KEY, userId);
    }

    public static void setGooglePlayPlayerId(String userId) {
        if(userId.isEmpty()) {
            return;
        }
        // for debug purposes
        FirebaseCrashlytics.getInstance().setCustomKey(GP_ID_KEY, userId);
    }
}
