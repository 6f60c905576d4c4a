// Stand-in for Amazon GameCircle's AmazonGamesClient. Nobody is signed in to GameCircle here, so
// initialize reports onServiceNotReady(NOT_AUTHENTICATED) on the main looper and no client is
// handed out.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;

import java.util.EnumSet;

public class AmazonGamesClient {
    private static final String TAG = "AmazonGamesClient";

    private final AchievementsClient achievementsClient = new AchievementsClient();

    private AmazonGamesClient() {
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback,
                                  EnumSet<AmazonGamesFeature> features) {
        Log.d(TAG, "initialize with " + features + ": no GameCircle player signed in");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceNotReady(AmazonGamesStatus.NOT_AUTHENTICATED);
            }
        });
    }

    public static void release() {
        Log.d(TAG, "release");
    }

    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }
}
