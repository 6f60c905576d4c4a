// Stand-in for the Google Play licensing server that the expansion downloader asks (through the licensing
// library) whether this install may fetch its expansion files. It always refuses.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.util.Log;

public final class LicenceServer {
    private LicenceServer() {
    }

    /** Logs the request and answers false (not licensed). */
    public static boolean checkAccess(Context context, int versionCode, String publicKey, byte[] salt) {
        Log.w("LicenceServer(stand-in)", "licence check for " + context.getPackageName() + " v" + versionCode
                + " (key " + (publicKey == null ? 0 : publicKey.length()) + " chars, salt "
                + (salt == null ? 0 : salt.length) + " bytes): NOT_LICENSED");
        return false;
    }
}
