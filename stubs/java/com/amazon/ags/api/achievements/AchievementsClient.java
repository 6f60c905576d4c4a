// Stand-in for Amazon GameCircle's AchievementsClient. Nobody is signed in, so the overlay cannot
// open and progress updates answer with an error response.
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;

public class AchievementsClient {
    public void showAchievementsOverlay() {
        Log.d("AchievementsClient", "achievements overlay: no GameCircle player signed in");
    }

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete,
                                                                   Object... userData) {
        Log.d("AchievementsClient", "progress " + achievementId + " " + percentComplete + "%: no GameCircle player signed in");
        return new AGResponseHandle<>(new UpdateProgressResponse(achievementId, "NOT_AUTHENTICATED", userData));
    }
}
