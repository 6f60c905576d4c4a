// Stand-in for IronSource's IntegrationHelper: checks and logs that the app declares the network
// permissions the SDK needs.
package com.ironsource.mediationsdk.integration;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class IntegrationHelper {
    private static final String TAG = "IntegrationHelper";

    public static void validateIntegration(Activity activity) {
        List<String> declared;
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            declared = info.requestedPermissions == null ? Arrays.<String>asList() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "package not found: " + activity.getPackageName());
            return;
        }
        // Only these two permissions are checked, unlike IronSource's own helper, which also
        // checks each mediation adapter.
        for (String permission : new String[] {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}) {
            Log.d(TAG, permission + (declared.contains(permission) ? " - VERIFIED" : " - MISSING"));
        }
    }
}
