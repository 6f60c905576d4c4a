/*
 * Covers the start chain of the storage-permission screen, the expansion-file downloader screen
 * and the game. When the file is present, startApp(true) ends in CoffeeF2P and no service is
 * started. When the file is missing, the downloader starts its service, shows the unlicensed
 * state, and its alarm receiver starts the service again. PermissionActivity picks its dialog text
 * and button from past results and the rationale flag. A denial without a rationale is remembered,
 * so even a new start shows the settings dialog, and a later grant moves on to the downloader.
 */
package com.norrivik.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.norrivik.AppStart;
import com.norrivik.coffeef2p.CoffeeF2P;
import com.norrivik.obb.ObbAlarmReceiver;
import com.norrivik.obb.ObbDownloaderActivity;
import com.norrivik.obb.ObbDownloaderService;
import com.norrivik.obb.PermissionActivity;
import com.norrivik.thirdpartylibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** G1, G2: the permission screen and the expansion-file downloader screen of the start chain. */
@RunWith(RobolectricTestRunner.class)
public class ObbStartTest {
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String[] ASKED = {STORAGE};
    /**
     * The shared test application, used for granting permissions, reading strings and reading the
     * started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Compares the message and the positive button text as one string, so a failure shows both.
     */
    private void assertDialog(int text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(text) + "/" + app.getString(button),
                shadowOf(dialog).getMessage() + "/" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    private static void pressDialogButton() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withTheFileTheChainHandsOverToTheGame() throws Exception {
        Activity game = AppStart.startApp(true);
        assertTrue(game instanceof CoffeeF2P);
        // With the file present, the chain starts no downloader service.
        assertNull(shadowOf(app).getNextStartedService());
        new Instrumentation().callActivityOnDestroy(game); // ends the render thread
    }

    @Test
    public void withoutTheFileTheRefusedLicenceIsShown() throws Exception {
        // Granting storage in advance lets the chain skip the permission screen and stop at the
        // downloader.
        shadowOf(app).grantPermissions(STORAGE);
        ObbDownloaderActivity downloader = AppStart.startApp(false);
        assertFalse(downloader.isFinishing());
        Intent serviceStart = shadowOf(downloader).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), serviceStart.getComponent().getClassName());

        // One service start without a licence sets STATE_FAILED_UNLICENSED, and the screen then
        // shows obb_unlicensed in the first child of its content view.
        Robolectric.buildService(ObbDownloaderService.class, serviceStart).create().startCommand(0, 1);
        assertEquals(IDownloaderClient.STATE_FAILED_UNLICENSED, DownloaderService.getDownloaderState());
        ViewGroup content = downloader.findViewById(android.R.id.content);
        assertEquals(downloader.getString(R.string.obb_unlicensed), ((TextView) content.getChildAt(0)).getText().toString());

        // The downloader's alarm starts the service again while the file is missing.
        new ObbAlarmReceiver().onReceive(app, new Intent(app, ObbAlarmReceiver.class));
        assertEquals(ObbDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void permissionAttemptsLeadToTheRememberedSettingsDialog() {
        // setup runs the activity up to resumed, where it finds the permission missing and shows
        // the default dialog.
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity screen = controller.get();
        assertTrue(screen.isObbRequiredPermission());
        assertDialog(R.string.permission_request_text_default, R.string.grant_text);
        pressDialogButton();
        // The permission screen asks with request code 113.
        assertEquals(113, shadowOf(screen).getLastRequestedPermission().requestCode);
        // An empty result, as when the request was interrupted, leaves the default dialog for the
        // next resume.
        screen.onRequestPermissionsResult(113, ASKED, new int[0]);
        controller.pause().resume();
        assertDialog(R.string.permission_request_text_default, R.string.grant_text);

        // While the system would show a rationale, the text changes to the "again" variant but the
        // button still grants.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        controller.pause().resume();
        assertDialog(R.string.permission_request_text_again, R.string.grant_text);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);

        // A denial with no rationale switches the button to open the settings; pressing it opens
        // the app's details screen for this package.
        screen.onRequestPermissionsResult(113, ASKED, new int[] {PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertDialog(R.string.permission_request_text_again, R.string.goto_settings);
        pressDialogButton();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Remembered: a new start goes straight to the settings dialog.
        Robolectric.buildActivity(PermissionActivity.class).setup();
        assertDialog(R.string.permission_request_text_again, R.string.goto_settings);

        // Once the permission is granted, the chain continues to the downloader screen.
        screen.onRequestPermissionsResult(113, ASKED, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(ObbDownloaderActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
