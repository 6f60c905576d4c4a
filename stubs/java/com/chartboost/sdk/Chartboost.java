// Stand-in for the Chartboost SDK's Chartboost: there is no ad server here, so no interstitial is
// ever cached; cache and show requests are logged as unavailable.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static final String DEFAULT_LOCATION = "Default";
    private static Chartboost shared;

    private String appId;
    private boolean sessionStarted;

    private Chartboost() {
    }

    public static synchronized Chartboost sharedChartboost() {
        if (shared == null) {
            shared = new Chartboost();
        }
        return shared;
    }

    /**
     * The signature and delegate are ignored here, so no delegate callbacks ever fire.
     */
    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        this.appId = appId;
        Log.d(TAG, "onCreate app " + appId);
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public void onDestroy(Activity activity) {
        sessionStarted = false;
        Log.d(TAG, "onDestroy");
    }

    /** No ad is showing, so Back is never consumed. */
    public boolean onBackPressed() {
        return false;
    }

    public void startSession() {
        sessionStarted = true;
        Log.d(TAG, "session started for app " + appId);
    }

    public void cacheInterstitial() {
        cacheInterstitial(DEFAULT_LOCATION);
    }

    public void cacheInterstitial(String location) {
        Log.d(TAG, "cacheInterstitial " + location + (sessionStarted ? "" : " before startSession")
                + ": no ad available");
    }

    public boolean hasCachedInterstitial() {
        return hasCachedInterstitial(DEFAULT_LOCATION);
    }

    /**
     * Always false in this stub, unlike Chartboost, where it reports whether an interstitial is
     * cached for that location.
     */
    public boolean hasCachedInterstitial(String location) {
        return false;
    }

    public void showInterstitial() {
        showInterstitial(DEFAULT_LOCATION);
    }

    public void showInterstitial(String location) {
        Log.d(TAG, "showInterstitial " + location + ": no ad available");
    }
}
