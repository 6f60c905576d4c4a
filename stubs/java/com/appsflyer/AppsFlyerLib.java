// Stand-in for the AppsFlyer SDK's AppsFlyerLib. It keeps the dev key and customer id, hands a
// generated AppsFlyer id (kept in preferences so it stays the same), and logs events. Conversion
// data needs the AppsFlyer server, so start reports onConversionDataFail on the main looper.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private String customerUserId;
    private AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        Log.d(TAG, "init with dev key " + devKey);
        return this;
    }

    public synchronized String getDevKey() {
        return devKey;
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized String getCustomerUserId() {
        return customerUserId;
    }

    public void start(Context context) {
        final AppsFlyerConversionListener listener;
        final String key;
        synchronized (this) {
            listener = conversionListener;
            key = devKey;
        }
        Log.d(TAG, "start, AppsFlyer id " + getAppsFlyerUID(context) + ", customer " + getCustomerUserId());
        if (listener == null) {
            return;
        }
        final String reason = key == null || key.isEmpty() ? "AppsFlyer dev key is missing" : "No AppsFlyer server to fetch conversion data from";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConversionDataFail(reason);
            }
        });
    }

    /** Made once ("<millis>-<random digits>") and then kept in the app's preferences. */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String id = preferences.getString("uid", null);
        if (id == null) {
            id = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            preferences.edit().putString("uid", id).apply();
        }
        return id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "event " + eventName + " " + eventValues);
    }
}
