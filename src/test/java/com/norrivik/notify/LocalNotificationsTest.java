/*
 * Covers the local-notification round trip through CoffeeShop's static methods.
 * startLocalNotification schedules an AlarmManager alarm; firing that alarm posts on the "ingame"
 * channel and stores an entry in CtxPreferences, and cancelLocalNotification removes both the
 * alarm and the posted notification. A tap brings the running game up with the notification's
 * extras, even when a newer notification was posted after it. Other tests check that exact alarms
 * need permission and that MyNotificationManager creates the channel, schedules and cancels. Each
 * test starts the game first and destroys the activity afterwards.
 */
package com.norrivik.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norrivik.AppStart;
import com.norrivik.coffeef2p.CoffeeF2P;
import com.norrivik.mge.CtxPreferences;
import com.norrivik.reminder.MyNotificationManager;
import com.norrivik.thirdpartylibs.CoffeeShop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** D1: local notifications scheduled by the engine, posted by the receiver, cancelled again. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private CoffeeShop game;

    @Before
    public void start() throws Exception {
        game = AppStart.startApp(true);
    }

    @After
    public void stop() {
        new Instrumentation().callActivityOnDestroy(game); // ends the render thread
    }

    @Test
    public void engineSchedulesAlarmThatPostsOnIngameChannelAndCancelRemovesIt() throws Exception {
        NotificationManager nm = game.getSystemService(NotificationManager.class);
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        assertNotNull("channel made at start", nm.getNotificationChannel("ingame"));

        // CoffeeShop takes the trigger time in seconds, and the alarm is set at that value times
        // 1000 milliseconds.
        long at = System.currentTimeMillis() / 1000 + 90;
        CoffeeShop.startLocalNotification("daily", "text_7", "Coffee is ready", "Come back", at, 0);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at * 1000, alarm.triggerAtTime);

        // Sending the alarm's PendingIntent runs the receiver; idling the main looper lets it
        // post.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // With id argument 0, the notification is posted under 123.
        Notification posted = shadowOf(nm).getNotification(123);
        assertEquals("ingame", posted.getChannelId());
        assertEquals("Coffee is ready", posted.extras.getString(Notification.EXTRA_TITLE));
        // The stored entry begins with the category and text id joined by colons.
        assertTrue(CtxPreferences.inst(game).strings().toString().contains("daily:text_7:"));

        posted.contentIntent.send(); // the tap brings up the running game with the notification's extras
        Intent tap = shadowOf(game.getApplication()).getNextStartedActivity();
        // The tap intent resolves to an activity whose target is CoffeeF2P.
        assertEquals(CoffeeF2P.class.getName(), game.getPackageManager().resolveActivity(tap, 0).activityInfo.targetActivity);
        // The intent is delivered to the running activity through newIntent, and getIntent must
        // then return its extras.
        AppStart.controller.newIntent(tap);
        assertEquals("text_7", game.getIntent().getStringExtra("notificationTextId"));

        // Cancelling id 0 clears both the alarm and notification 123.
        CoffeeShop.cancelLocalNotification(0);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(nm).getNotification(123));
    }

    @Test
    public void tapOnAnOlderNotificationCarriesItsOwnExtras() throws Exception {
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // Each alarm is fired before the next one is scheduled, so two notifications, ids 1 and 2,
        // end up posted. Tapping the older one must still carry text_1, so the second post must
        // not overwrite the first one's extras.
        CoffeeShop.startLocalNotification("daily", "text_1", "Coffee", "Come back", 60, 1);
        alarms.getNextScheduledAlarm().operation.send();
        CoffeeShop.startLocalNotification("daily", "text_2", "Tea", "Come back", 90, 2);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(game.getSystemService(NotificationManager.class)).getNotification(1).contentIntent.send();
        assertEquals("text_1", shadowOf(game.getApplication()).getNextStartedActivity().getStringExtra("notificationTextId"));
    }

    @Test
    public void exactAlarmOnlyWithPermission() throws Exception {
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // allowWhileIdle must match whether exact alarms are allowed, checked first with
        // permission and then without.
        for (boolean exact : new boolean[] {true, false}) {
            ShadowAlarmManager.setCanScheduleExactAlarms(exact);
            CoffeeShop.startLocalNotification("c", "t", "m", "x", 1000, 5);
            assertEquals(exact, alarms.getNextScheduledAlarm().allowWhileIdle);
        }
    }

    @Test
    public void myNotificationManagerSchedulesCancelsAndMakesChannel() throws Exception {
        Context app = game.getApplicationContext();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The channel made at start is deleted first, so the helper has to create it again, with
        // default importance.
        nm.deleteNotificationChannel("ingame");
        MyNotificationManager.createNotificationChannels(app);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("ingame").getImportance());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // MyNotificationManager takes the trigger time in milliseconds, so 5000 stays 5000.
        MyNotificationManager.startLocalNotification(app, "c", "Title", "Msg", 5000L, 9);
        assertEquals(5000L, alarms.peekNextScheduledAlarm().triggerAtTime);
        MyNotificationManager.cancelLocalNotification(app, 9);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
