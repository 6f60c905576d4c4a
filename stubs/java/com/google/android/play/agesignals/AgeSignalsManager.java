// Stand-in for Play Age Signals' AgeSignalsManager. No Play Store account supplies age data here, so each
// check succeeds with a result that has no user status. Requests are logged and counted.
package com.google.android.play.agesignals;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
    private final Context context;
    private int requestCount;

    AgeSignalsManager(Context context) {
        this.context = context;
    }

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        requestCount++;
        Log.d("AgeSignals(stand-in)", "checkAgeSignals #" + requestCount + " for " + context.getPackageName());
        return Tasks.forResult(AgeSignalsResult.builder().build());
    }

    public int getRequestCount() {
        return requestCount;
    }
}
