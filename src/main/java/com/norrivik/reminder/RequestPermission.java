/*
 * Shows a custom dialog asking the user to enable notifications. The dialog is built once in the
 * constructor and filled in each time show() runs. Yes leads to the system permission prompt or to
 * the settings screen, depending on the Android version; no reports the outcome to CoffeeShop.
 * Both buttons dismiss the dialog.
 */
package com.norrivik.reminder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.Log;
import com.norrivik.thirdpartylibs.R;

public class RequestPermission implements View.OnClickListener {

    private Context     mContext = null;
    private AlertDialog dialog = null;
    private String      appName = null;
    private Button yesButton = null;
    private Button noButton = null;

    public RequestPermission(Context context) {
        super();
        mContext = context;
        ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the app label is a plain string rather than a resource, so
        // nonLocalizedLabel is read instead.
        appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : mContext.getString(stringId);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(R.layout.grant_permission);
        // Back presses and outside taps do not close the dialog; only the two buttons or close()
        // do.
        builder.setCancelable(false); 
        dialog = builder.create();
    }

    public void close() {
        if ( null != dialog )
        {
            dialog.cancel();
        }
    }

    public void show() {
        dialog.show();

        // The layout's views exist only once the dialog is shown, so they are looked up after
        // show(). The button fields are refreshed on each call for the identity checks in onClick.
        TextView tv = dialog.findViewById(R.id.message);
        tv.setText(R.string.notifications_permission_request_text);

        yesButton = dialog.findViewById(R.id.btn_yes);

        noButton = dialog.findViewById(R.id.btn_no);
        noButton.setText(R.string.notifications_permission_request_later);

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
    }
    public void onClick(View view) {
        if(view == yesButton) {

            Boolean bShowSettings = false;
            // Same version split as NotificationScheduler.showPermissionRequest, but without its
            // removeNotificationGrandStatus call.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                bShowSettings = true;
            }
            else {
                Log.v("RequestPermission", "RequestPermission permissions requested");
                CoffeeShop.getInstance().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},CoffeeShop.NOTIFICATIONS_PERMISSION_REQUEST_CODE);
            }
            if(bShowSettings) {
                Log.v("RequestPermission", "RequestPermission show settings");
                NotificationScheduler.goToDeviceNotificationSettings(CoffeeShop.getInstance());
            }
            dialog.dismiss();
        }
        else if(view == noButton)
        {
            // Declining reports "system-like" to CoffeeShop and makes no permission request.
            CoffeeShop.getInstance().onPermissionRequestDone("system-like");
            dialog.dismiss();
        }
    }

}
