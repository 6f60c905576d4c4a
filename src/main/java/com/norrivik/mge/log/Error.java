package com.norrivik.mge.log;

import com.norrivik.mge.MGECrashlytics;

/**
 * Handles an exception that was caught: it is logged with the place it was caught in and sent to
 * crash reporting as a non-fatal report.
 */
public class Error {
    private static final String TAG = "Error";

    public static void processException(Throwable e) {
        processException(null, e);
    }

    public static void processException(String where, Throwable e) {
        android.util.Log.e(TAG, (where != null ? where + ": " : "") + e, e);
        MGECrashlytics.logException(e);
    }
}
