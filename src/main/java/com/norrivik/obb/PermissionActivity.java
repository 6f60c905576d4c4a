/*
 * Gates the expansion-file downloader behind storage read permission. On every resume it checks
 * whether the expansion file, named from the installed version code, can already be read. If it
 * can, or if no file name can be worked out, it goes straight to ObbDownloaderActivity. Otherwise
 * it asks for READ_EXTERNAL_STORAGE with an explanation dialog first, and after a denial it
 * switches to a dialog that opens the app's system settings page. A granted result also hands over
 * to the downloader, which finishes this activity.
 */
package com.norrivik.obb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.vending.expansion.downloader.Helpers;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String LOCAL_PREFS = "LOCAL_PREFS";
    private static final String SHOW_SETTINGS = "SHOW_SETTINGS";

    /**
     * Denials counted in onRequestPermissionsResult; held only in this instance, so it is 0 again
     * whenever the activity is recreated.
     */
    private int mAttempt = 0;
    /**
     * Once true it is stored under SHOW_SETTINGS and read back in onCreate, so later launches go
     * straight to the settings dialog.
     */
    private boolean mSettingsShowed = false;
    private android.app.AlertDialog mAlertDlg = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences local_prefs = getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
        mSettingsShowed = local_prefs.getBoolean(SHOW_SETTINGS, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running on each resume also re-checks after the system permission dialog or the settings
        // screen returns.
        checkPermissions();
    }

    /**
     * Returns true only when a file name was produced but that file cannot be opened for reading,
     * a missing file included; a failure to build the name leaves it empty and gives false.
     */
    public boolean isObbRequiredPermission() {
        String destinationFile = "";

        try {
            String apkFileName = Helpers.getExpansionAPKFileName(this, true, this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            destinationFile = Helpers.generateSaveFileName(this, apkFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (destinationFile.isEmpty()) {
            return false;
        }

        File obbFile = new File(destinationFile);

        boolean PermissionCheckRequired = true;

        // Permission is needed only while the OBB file cannot be read
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(obbFile))) {
            PermissionCheckRequired = false;
        } catch (IOException ignored) {
        }

        return PermissionCheckRequired;
    }

    private void checkPermissions() {
        if (isObbRequiredPermission()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startObbDownloaderActivity();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // When the platform asks for a rationale, the 'again' text is shown with a
                    // grant button that requests the permission once more.
                    showPermissionExplanationDlg(true, false);
                } else {
                    // The condition comes down to mAttempt > 0 or mSettingsShowed. Trace: the
                    // first resume with mAttempt 0 shows the default dialog; a denial makes
                    // mAttempt 1, and the next resume without a rationale lands here, stores the
                    // flag and shows the settings dialog.
                    if ((mAttempt > 0 && !mSettingsShowed) || mSettingsShowed) {

                        mSettingsShowed = true;
                        SharedPreferences local_prefs = getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = local_prefs.edit();
                        editor.putBoolean(SHOW_SETTINGS, mSettingsShowed);

                        // commit writes synchronously, so the flag is saved before the dialog
                        // appears.
                        editor.commit();

                        showPermissionExplanationDlg(true, true);
                    } else if (mAttempt == 0) {
                        showPermissionExplanationDlg(false, false);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CoffeeShop.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                    }
                }

            }
        } else {
            startObbDownloaderActivity();
        }
    }

    /**
     * _again picks the message text; _showSettings picks both the button label and what the button
     * does.
     */
    private void showPermissionExplanationDlg(final boolean _again, final boolean _showSettings) {
        if (mAlertDlg != null) {
            mAlertDlg.dismiss();
            mAlertDlg = null;
        }

        final android.net.Uri uri = android.net.Uri.fromParts("package", getPackageName(), null);
        final PermissionActivity instance = this;

        runOnUiThread(new Runnable() {
            public void run() {
                int str_btn_id = _showSettings ? R.string.goto_settings : R.string.grant_text;
                String btn = getResources().getString(str_btn_id);
                int str_text_id = _again ? R.string.permission_request_text_again : R.string.permission_request_text_default;
                AlertDialog.Builder dlg_builder = new AlertDialog.Builder(PermissionActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                // Not cancelable, so the button is the only way out of the dialog.
                dlg_builder.setTitle(R.string.permission_request_title).setMessage(str_text_id).setCancelable(false).setPositiveButton(btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDlg = null;

                        if (_showSettings) {
                            Intent settingsIntent = new Intent();
                            settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settingsIntent.setData(uri);
                            // NEW_TASK opens the settings screen in its own task; coming back from
                            // it triggers onResume and a fresh check.
                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(settingsIntent);
                        } else {
                            ActivityCompat.requestPermissions(instance, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CoffeeShop.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                        }
                    }
                });

                mAlertDlg = dlg_builder.create();
                mAlertDlg.show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, so nothing is counted.
        if (grantResults.length == 0) {
            return;
        }

        if (requestCode == CoffeeShop.READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            // Only the first result is read, since a single permission is requested.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                ++mAttempt;
            } else {
                startObbDownloaderActivity();
            }
        }
    }

    private void startObbDownloaderActivity() {
        // finish comes first, so this activity leaves the back stack while the downloader starts.
        finish();

        Intent ObbDownloaderIntent = new Intent(this, ObbDownloaderActivity.class);
        ObbDownloaderIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        startActivity(ObbDownloaderIntent);
    }


}
