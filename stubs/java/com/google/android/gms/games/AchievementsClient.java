// Stand-in for Google Play Games' AchievementsClient. Play Games has no signed-in player here: the
// achievements screen request fails, and increments are logged and kept per achievement id.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    private static final String TAG = "PlayGames(stand-in)";
    private static final Map<String, Integer> steps = new HashMap<>();

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        Log.d(TAG, "getAchievementsIntent");
        return Tasks.forException(new Exception("Sign-in required: Play Games has no signed-in player"));
    }

    public void increment(String achievementId, int numSteps) {
        Log.d(TAG, "increment " + achievementId + " by " + numSteps);
        synchronized (steps) {
            Integer old = steps.get(achievementId);
            steps.put(achievementId, (old == null ? 0 : old) + numSteps);
        }
    }

    /** Steps recorded so far for an achievement (0 if none). */
    public static int getRecordedSteps(String achievementId) {
        synchronized (steps) {
            Integer n = steps.get(achievementId);
            return n == null ? 0 : n;
        }
    }
}
