// Stand-in for IronSource's IronSource mediation entry point. There is no ad network here, so no
// rewarded video is ever available: a load reports onAdUnavailable and a show reports
// onAdShowFailed (code 509) to the listener that was set, both on the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IronSource {
    private static final String TAG = "IronSource";
    private static final List<ImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    private static volatile LevelPlayRewardedVideoListener rewardedVideoListener;
    private static volatile String userId;
    private static volatile String appKey;
    private static volatile boolean consent;

    private IronSource() {
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void init(Activity activity, String key) {
        // Only keeps the key and logs it, unlike IronSource, which starts the SDK and its ad
        // networks here.
        appKey = key;
        Log.d(TAG, "init app " + key + " for user " + userId);
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        Log.d(TAG, "track network state " + track);
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        // Listeners are kept but never called in this stub, unlike IronSource, which tells them of
        // each impression.
        impressionListeners.add(listener);
    }

    public static void setConsent(boolean given) {
        consent = given;
        Log.d(TAG, "consent " + given);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static boolean isRewardedVideoAvailable() {
        // Always false in this stub, unlike IronSource, where it turns true once a rewarded video
        // has loaded.
        return false;
    }

    public static void loadRewardedVideo() {
        Log.d(TAG, "load rewarded video (app " + appKey + "): no ad available");
        final LevelPlayRewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdUnavailable();
            }
        });
    }

    public static void showRewardedVideo(final String placementName) {
        Log.d(TAG, "show rewarded video at " + placementName + ": no ad available");
        final LevelPlayRewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW,
                        "Show Fail - No ads to show for placement " + placementName), new AdInfo("rewarded_video"));
            }
        });
    }
}
