package com.norrivik.analytics;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.Log;

import java.io.IOException;

/**
 * Ids that analytics know the player by.
 */
public class AnalyticsUtil {
    private static final String TAG = "AnalyticsUtil";

    /**
     * The advertising id; blocks, so it must not run on the main thread.
     */
    public static String getIDFA(Context context) throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    /**
     * The advertising id, or the game's generated device id when there is none.
     */
    public static String getUserId(Context context) {
        String id = null;
        try {
            id = getIDFA(context);
        } catch (Exception e) {
            Log.e(TAG, "no advertising id: " + e);
        }
        return id != null && !id.isEmpty() ? id : CoffeeShop.getGeneratedDeviceId();
    }
}
