// Stand-in for Pushwoosh's PushManager. Registering for pushes needs the push servers, which do
// not exist here, so onStartup broadcasts the registration failure: the action
// "<package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION" with the extra
// REGISTER_ERROR_EVENT.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushManager {
    public static final String REGISTER_BROAD_CAST_ACTION = "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";
    public static final String REGISTER_ERROR_EVENT = "REGISTER_ERROR_EVENT";

    private final String appId;
    private final String appName;

    public PushManager(Context context, String appId, String appName) {
        this.appId = appId;
        this.appName = appName;
    }

    public void onStartup(Context context) {
        Log.d("PushManager", "register app " + appName + " (" + appId + "): no push server");
        Intent result = new Intent(context.getPackageName() + "." + REGISTER_BROAD_CAST_ACTION);
        result.setPackage(context.getPackageName());
        result.putExtra(REGISTER_ERROR_EVENT, "Push registration is not available");
        context.sendBroadcast(result);
    }
}
