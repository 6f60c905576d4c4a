/*
 * Feeds app log lines and player identifiers into Crashlytics crash reports. `init` starts Fabric
 * with both the Java and the NDK crash kits. The static methods then forward log text and attach
 * identifiers, either as custom string or int keys or as the report's user identifier.
 */
package com.norrivik.thirdpartylibs;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsDelegate {
    private static final String TAG = "Crashlytics";

    /**
     * Custom key names under which each identifier appears in crash reports.
     */
    private static final String DEVICE_ID_KEY = "DeviceId";
    private static final String FACEBOOK_ID_KEY = "FacebookId";
    private static final String GC_ID_KEY = "GameCenterPlayerId";
    private static final String GP_ID_KEY = "GooglePlayPlayerId";
    private static final String TEAM_ID_KEY = "TeamId";

    public void init(final Context context) {
        android.util.Log.d(TAG, "Crashlytics started");
        Fabric.with(context, new Crashlytics(), new CrashlyticsNdk());
    }

    /**
     * Returns without logging when `sendSync` is true or `text` is empty. Level 1 maps to INFO, 2
     * to VERBOSE and 3 to ERROR, and any other value also falls to INFO, so level 7 logs as INFO.
     * A null text throws from `isEmpty`.
     */
    public static void messageLogged(String text, int level, final boolean writeInRelease, String tag, boolean sendSync) {
        if (sendSync == true) {
            return;
        }
        if (text.isEmpty()) {
            return;
        }
        switch (level) {
            case 1:
                Crashlytics.log(Log.INFO, tag, text);
                break;
            case 2:
                Crashlytics.log(Log.VERBOSE, tag, text);
                break;
            case 3:
                Crashlytics.log(Log.ERROR, tag, text);
                break;
            default:
                Crashlytics.log(Log.INFO, tag, text);
        }
    }

    /**
     * Empty IDs are skipped, so a key that was set earlier keeps its old value.
     */
    public static void setDeviceId(String deviceId) {
        if (deviceId.isEmpty()) {
            return;
        }
        Crashlytics.setString(DEVICE_ID_KEY, deviceId);
    }

    public static void setFacebookId(String facebookId) {
        if (facebookId.isEmpty()) {
            return;
        }
        Crashlytics.setString(FACEBOOK_ID_KEY, facebookId);
    }

    public static void setGameCenterPlayerId(String playerId) {
        if (playerId.isEmpty()) {
            return;
        }
        Crashlytics.setString(GC_ID_KEY, playerId);
    }

    public static void setGooglePlayPlayerId(String playerId) {
        if (playerId.isEmpty()) {
            return;
        }
        Crashlytics.setString(GP_ID_KEY, playerId);
    }

    /**
     * Sets Crashlytics' built-in user identifier rather than a custom key.
     */
    public static void setPlayerId(String playerId) {
        if (playerId.isEmpty()) {
            return;
        }
        Crashlytics.setUserIdentifier(playerId);
    }

    /**
     * There is no guard here, so every int, including 0, is recorded.
     */
    public static void setTeamId(int teamId) {
        Crashlytics.setInt(TEAM_ID_KEY, teamId);
    }
}
