/*
 * Walks the notification permission flow the engine drives through CoffeeShop's static methods.
 * Whether a request is due depends on notifications being enabled, on two flags kept in the
 * notification preferences, and on whether the system would show a rationale. A request goes out
 * either through the system dialog, with request code 112, or through a custom dialog that is
 * shown after a delay. onRequestPermissionsResult updates the flags and reports to the natives
 * shadow, which records "done:..." and "result:n". After a grant it opens the exact-alarm settings
 * screen, but only when exact alarms are not allowed.
 */
package com.norrivik.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.norrivik.AppStart;
import com.norrivik.reminder.NotificationScheduler;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/** D2: the notification permission flow the engine drives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCoffeeShopNatives.class)
public class NotificationPermissionTest {
    private static final String GRANT = Manifest.permission.POST_NOTIFICATIONS;
    private static final String[] ASKED = {GRANT};
    private CoffeeShop game;
    private NotificationManager nm;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // Both are static, so they are cleared before each test to keep state from leaking between
        // tests.
        ShadowCoffeeShopNatives.calls.clear();
        NotificationScheduler.mRequestPermission = null;
        game = AppStart.startApp(true);
        nm = game.getSystemService(NotificationManager.class);
        // The tests write the flags straight into these preferences to set up each state.
        prefs = game.getSharedPreferences(CoffeeShop.NOTIFICATIONS_SHARED_PREFS, 0);
    }

    @After
    public void stop() {
        new Instrumentation().callActivityOnDestroy(game); // ends the render thread
    }

    private void rationale(boolean show) {
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(GRANT, show);
    }

    private AlertDialog customView() {
        CoffeeShop.showPermissionRequestCustomView();
        // The dialog is shown after a delay; idling the main looper for a second lets it appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void customViewYesRequestsPermissionAndGrantIsRecorded() {
        shadowOf(nm).setNotificationsEnabled(false);
        // With notifications off and no flags recorded yet, a request is due.
        assertTrue(CoffeeShop.shouldRequestNotifications());
        AlertDialog dialog = customView();
        assertEquals(game.getString(R.string.notifications_permission_request_text),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals(GRANT, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // A grant sets both flags and reports "done:system" then "result:1". Because exact alarms
        // are not allowed, it also opens their settings screen and dismisses the dialog.
        game.onRequestPermissionsResult(112, ASKED, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(CoffeeShop.isNotificationFirstRequestShowed() && CoffeeShop.isNotificationWasGranted());
        assertEquals(Arrays.asList("done:system", "result:1"), ShadowCoffeeShopNatives.calls);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                shadowOf(game.getApplication()).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void permissionResultsDeniedAndEmpty() {
        // An empty result, as when the request was interrupted, reports nothing and changes no
        // flag.
        game.onRequestPermissionsResult(112, ASKED, new int[0]);
        assertTrue(ShadowCoffeeShopNatives.calls.isEmpty());

        // The grant is stored first, so the denial below must be seen to clear it.
        prefs.edit().putBoolean(CoffeeShop.KEY_NOTIFICATION_GRANTED, true).commit();
        rationale(false);
        // A denial with no rationale leaves both flags false; with a rationale, the first-request
        // flag is set. Each denial reports "done:system" and "result:0".
        game.onRequestPermissionsResult(112, ASKED, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(CoffeeShop.isNotificationFirstRequestShowed() || CoffeeShop.isNotificationWasGranted());
        rationale(true);
        game.onRequestPermissionsResult(112, ASKED, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(CoffeeShop.isNotificationFirstRequestShowed());
        assertEquals(Arrays.asList("done:system", "result:0", "done:system", "result:0"),
                ShadowCoffeeShopNatives.calls);

        // Granted with exact alarms allowed opens no settings screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        game.onRequestPermissionsResult(112, ASKED, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(game.getApplication()).getNextStartedActivity());
    }

    @Test
    public void shouldRequestEnabledLaterAndSettingsRules() {
        assertTrue(CoffeeShop.areNotificationsEnabled());
        assertFalse(CoffeeShop.shouldRequestNotifications());
        // A single channel at IMPORTANCE_NONE counts as disabled even while the app-level switch
        // is on.
        nm.createNotificationChannel(new NotificationChannel("muted", "m", NotificationManager.IMPORTANCE_NONE));
        assertFalse(CoffeeShop.areNotificationsEnabled());
        nm.deleteNotificationChannel("muted");
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(CoffeeShop.areNotificationsEnabled());

        prefs.edit().putBoolean(CoffeeShop.KEY_FIRST_REQUEST_SHOWED, true).commit();
        rationale(true);
        // Once the first request has been shown, asking again depends on the rationale. A
        // remembered grant makes it due again even without a rationale, since the permission is
        // granted no longer.
        assertTrue(CoffeeShop.shouldRequestNotifications());
        rationale(false);
        assertFalse(CoffeeShop.shouldRequestNotifications());
        prefs.edit().putBoolean(CoffeeShop.KEY_NOTIFICATION_GRANTED, true).commit();
        assertTrue(CoffeeShop.shouldRequestNotifications());

        // The system request first drops the remembered grant.
        CoffeeShop.showPermissionRequest();
        assertFalse(prefs.contains(CoffeeShop.KEY_NOTIFICATION_GRANTED));
        // This is the same request code that the result handler answers.
        assertEquals(112, shadowOf(game).getLastRequestedPermission().requestCode);

        AlertDialog dialog = customView();
        // The No button reports only "done:system-like" and closes the dialog.
        dialog.findViewById(R.id.btn_no).performClick();
        assertEquals(Arrays.asList("done:system-like"), ShadowCoffeeShopNatives.calls);
        assertFalse(dialog.isShowing());

        CoffeeShop.goToDeviceNotificationSettings();
        Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(game.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
