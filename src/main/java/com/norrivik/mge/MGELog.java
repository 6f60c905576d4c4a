package com.norrivik.mge;

import android.content.Context;

import com.norrivik.mge.log.Log;

/**
 * Raises the errors that the engine reports. A warning is logged and sent to crash reporting as
 * a non-fatal report; an error is thrown, so the application's uncaught-exception handler ends
 * the game with it.
 */
public class MGELog {
    private static final String TAG = "MGELog";

    public static void init(Context context) {
        Log.d(TAG, "MGELog started for " + context.getPackageName());
    }

    public static void throwException(String error, boolean isWarning) {
        if (isWarning) {
            Log.w(TAG, error);
            MGECrashlytics.exceptionLogged("EngineWarning", error);
            return;
        }
        Log.e(TAG, error);
        MGECrashlytics.messageLogged(error);
        throw new RuntimeException(error);
    }
}
