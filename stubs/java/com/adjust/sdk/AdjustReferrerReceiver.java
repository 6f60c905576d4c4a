// Stand-in for the Adjust SDK's AdjustReferrerReceiver: keeps the install referrer it receives
// in the app's preferences and logs it.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE)
                .edit().putString("install_referrer", referrer).apply();
        Log.d("Adjust", "install referrer " + referrer);
    }
}
