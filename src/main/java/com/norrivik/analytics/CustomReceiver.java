/*
 * Handles the install referrer broadcast by first passing the intent to Adjust's own receiver,
 * then rewriting the referrer extra in place when it contains adjust_reftag. Any exception is
 * caught and only printed, so a bad extra never escapes onReceive.
 */
package com.norrivik.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.norrivik.thirdpartylibs.Log;

public class CustomReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CustomReceiver", "onReceive install intent.");
        try {
            // Adjust sees the referrer before it is rewritten below.
            new AdjustReferrerReceiver().onReceive(context, intent);

            String referrerStr = intent.getStringExtra("referrer");
            Log.d("CustomReceiver", "onReceive referrer=" + referrerStr);
            if(referrerStr!=null&&referrerStr.contains("adjust_reftag"))
            {
                // Everything after the first encoded equals sign becomes the medium, e.g.
                // "adjust_reftag%3Dabc" has index 13, keeps "abc" and yields
                // "utm_source%3Dadjust%26utm_medium%3Dabc".
                int channelIndex=referrerStr.indexOf("%3D");
                referrerStr = "utm_source%3Dadjust" +"%26utm_medium%3D"+ referrerStr.substring(channelIndex+3);
                Log.d("CustomReceiver", "onReceive change referrer to " + referrerStr);
                intent.removeExtra("referrer");
                intent.putExtra("referrer", referrerStr);
                Log.d("CustomReceiver", "onReceive res in intent=" + intent.getStringExtra("referrer"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
