/*
 * Drives the game's notification paths under Robolectric and checks what reaches the system tray,
 * preferences and the engine. An FCM data message given to the push service while the game is
 * stopped becomes a posted notification. Firing that notification's tap intent through
 * LocalNotificationService stores the launch reason and starts the next activity. OneSignal clicks
 * and the OneSignalNotificationHandler's received and opened events end as tagged strings in the
 * shared calls list, filled by ShadowCoffeeShopNatives and by the Reports shadow. Each test starts
 * a fresh game after resetting the ActivityLifecycle singleton and destroys it afterwards, and
 * results that arrive off the test thread are polled for.
 */
package com.norrivik.notify;

import static com.norrivik.notify.ShadowCoffeeShopNatives.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;


import com.google.firebase.messaging.RemoteMessage;
import com.norrivik.AppStart;
import com.norrivik.analytics.OneSignalNotificationHandler;
import com.norrivik.coffeeshop.NotificationListener;
import com.norrivik.mge.CtxPreferences;
import com.norrivik.mge.MGEJNIHelper;
import com.norrivik.obb.ObbDownloaderActivity;
import com.norrivik.reminder.LocalNotificationService;
import com.norrivik.reminder.PushNotificationListener;
import com.norrivik.thirdpartylibs.ActivityLifecycle;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.onesignal.notifications.INotification;
import com.onesignal.notifications.NotificationsManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** D3: FCM pushes, the push tap, OneSignal clicks and reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCoffeeShopNatives.class, PushNotificationsTest.Engine.class})
public class PushNotificationsTest {
    /** Test shadow: the engine keeps rendering, and push reports are recorded. */
    @Implements(MGEJNIHelper.class)
    public static class Engine {
        @Implementation
        protected static boolean render(float delta) { return true; }
    }

    // Shadows only the two report calls of OneSignalNotificationHandler, and only for the test
    // whose @Config names it. Each call appends "report:" or "running:" plus its argument to calls
    // and returns the list's add result, which is true.
    @Implements(OneSignalNotificationHandler.class)
    public static class Reports {
        @Implementation
        protected static boolean ReportsManager_ReportPush(String c) { return calls.add("report:" + c); }

        @Implementation
        protected static boolean ReportsManager_ReportPushClientRunning(String c) { return calls.add("running:" + c); }
    }

    private CoffeeShop game;
    // The app's NotificationManager, whose shadow lists what was posted.
    private NotificationManager nm;

    @Before
    public void start() throws Exception {
        // calls is static and also written by other shadows, so entries left by an earlier test
        // are dropped first.
        calls.clear();
        // One Application a process: forget the lifecycle watcher of an earlier test's app.
        Field watcher = ActivityLifecycle.class.getDeclaredField("instance");
        watcher.setAccessible(true);
        // setAccessible allows the write whatever the field's access, and Field.set takes null as
        // its target for a static field.
        watcher.set(null, null);
        game = AppStart.startApp(true);
        nm = game.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        new Instrumentation().callActivityOnDestroy(game); // ends the render thread
    }

    // Pauses then stops the activity, the order Android uses when the game leaves the screen; the
    // push services post nothing while the game is in the foreground, as the second test checks.
    private void toBackground() {
        new Instrumentation().callActivityOnPause(game);
        new Instrumentation().callActivityOnStop(game);
    }

    // Builds a data-only RemoteMessage from alternating keys and values; an odd number of
    // arguments throws ArrayIndexOutOfBoundsException on the last key.
    private static RemoteMessage message(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(data);
    }

    // Polls up to 100 times: it idles the main looper so queued work runs, looks for a
    // notification with the given id, then sleeps 10 ms. That allows about one second for work
    // started on other threads, and it returns null when nothing with that id was posted.
    private Notification awaitNotification(int id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowOf(nm).getNotification(id);
            if (n != null) return n;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void backgroundPushIsShownAndItsTapOpensTheGame() throws Exception {
        // resolveService picks the single service in this package that handles the FCM
        // MESSAGING_EVENT action, so the manifest must route pushes to PushNotificationListener.
        assertEquals("Firebase's one push service", PushNotificationListener.class.getName(), game.getPackageManager()
                .resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(game.getPackageName()), 0).serviceInfo.name);
        toBackground();
        PushNotificationListener fcm = Robolectric.buildService(PushNotificationListener.class).create().get();
        // The id "42" becomes the notification id, while the category and text id are not shown
        // but ride along in the tap intent.
        fcm.onMessageReceived(message("id", "42", "title", "Fresh beans", "body", "Tap to brew",
                "notificationCategory", "push_cat", "notificationTextId", "t9"));
        Notification shown = awaitNotification(42);
        assertEquals("ingame", shown.getChannelId());
        assertEquals("Tap to brew", shown.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent reads the Intent wrapped in the notification's PendingIntent, which is
        // what a tap would send.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LocalNotificationService.class.getName(), tap.getComponent().getClassName());
        // Starting the service with that intent plays the tap; flags 0 and start id 1 are only the
        // arguments startCommand takes.
        Robolectric.buildService(LocalNotificationService.class, tap).create().startCommand(0, 1);
        Bundle saved = CtxPreferences.inst(game).strings();
        // The three launch preferences are joined with slashes to compare in one assert: the
        // reason, then push_cat and t9 copied from the message.
        assertEquals("LocalNotification/push_cat/t9", saved.getString("LaunchReason") + "/"
                + saved.getString("LaunchNotificationCategory") + "/" + saved.getString("LaunchNotificationTextId"));
        // After saving, the tap starts ObbDownloaderActivity.
        assertEquals(ObbDownloaderActivity.class.getName(),
                shadowOf(game.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushShownOnlyInBackgroundWithParsedIdAndPicture() throws Exception {
        PushNotificationListener fcm = Robolectric.buildService(PushNotificationListener.class).create().get();
        fcm.onMessageReceived(message("id", "7", "title", "T"));
        Robolectric.buildService(NotificationListener.class).create().get().onMessageReceived(message("id", "8", "title", "T"));
        // Both push services are tried in the foreground; size 0 shows that no notification at all
        // was posted, not only the one with id 7.
        assertNull(awaitNotification(7));
        assertEquals(0, shadowOf(nm).size());

        toBackground();
        // A non-numeric id such as "x7" falls back to notification id 0.
        fcm.onMessageReceived(message("id", "x7", "title", "bad id"));
        assertEquals("bad id", awaitNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // Clears the id-0 notification so the next lookup can only find the one posted for the
        // message without an id.
        nm.cancelAll();
        fcm.onMessageReceived(message("title", "no id"));
        assertEquals("no id", awaitNotification(0).extras.getString(Notification.EXTRA_TITLE));

        // A 4×4 RGB image encoded as PNG in memory is the body the server returns.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Binding port 0 on the loopback address lets the system pick a free port, read back below
        // through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/p.png", ex -> {
            // The exact length goes in the headers before the body is written; close ends the
            // exchange.
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            // With image_url set, the notification carries the picture fetched from that URL in
            // EXTRA_PICTURE.
            fcm.onMessageReceived(message("id", "9", "title", "pic",
                    "image_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png"));
            assertNotNull(awaitNotification(9).extras.get(Notification.EXTRA_PICTURE));
        } finally {
            // Stops at once, in finally, so a failing assert does not leave the server bound.
            server.stop(0);
        }
    }

    @Test
    @Config(shadows = Reports.class)
    public void oneSignalClickAndReportsReachTheEngine() throws Exception {
        // Only the id and the launch URL are given; the click reaches CoffeeShop.pushNotification
        // with the URL as its additional data, hence "push:n1:" followed by the URL.
        INotification clicked = new INotification() {
            public String getNotificationId() { return "n1"; }
            public String getLaunchURL() { return "mycafegame://x"; }
        };
        ((NotificationsManager) OneSignal.getNotifications()).notificationOpened(clicked);
        assertEquals("push:n1:mycafegame://x", calls.get(0));
        // Dropped so the later comparison holds only the handler's reports.
        calls.clear();

        // The surface is created before the handler is driven; the reports land in calls from
        // another thread and are polled for below.
        AppStart.createSurface(game.getSurfaceView());
        OneSignalNotificationHandler handler = new OneSignalNotificationHandler();
        // Trace: a received push in focus gives "running:daily"; received out of focus adds
        // nothing; opened in focus adds nothing even after a send; opened out of focus gives
        // "report:weekly"; a payload that is not JSON reports an empty channel, "report:"; the
        // extra send at the end adds no fourth entry.
        handler.notificationReceived(received(true, "{\"oth_chnl\":\"daily\"}"));
        handler.notificationReceived(received(false, "{\"oth_chnl\":\"ignored\"}"));
        handler.notificationOpened(opened(true, "{\"oth_chnl\":\"ignored\"}"));
        handler.sendPendingPushNotification();
        handler.notificationOpened(opened(false, "{\"oth_chnl\":\"weekly\"}"));
        handler.sendPendingPushNotification();
        handler.notificationOpened(opened(false, "not json"));
        handler.sendPendingPushNotification();
        handler.sendPendingPushNotification();
        // Waits up to 2 s for three entries; the extra 50 ms lets an unexpected fourth entry
        // arrive before the exact comparison.
        for (int i = 0; i < 200 && calls.size() < 3; i++) Thread.sleep(10);
        Thread.sleep(50);
        assertEquals("[running:daily, report:weekly, report:]", calls.toString());
    }

    // Builds an OSNotification with only the focus flag and the raw payload string set; opened
    // wraps the same in an open result.
    private static OSNotification received(boolean inFocus, String raw) {
        OSNotification n = new OSNotification();
        n.isAppInFocus = inFocus;
        n.payload = new OSNotificationPayload();
        n.payload.rawPayload = raw;
        return n;
    }

    private static OSNotificationOpenResult opened(boolean inFocus, String raw) {
        OSNotificationOpenResult r = new OSNotificationOpenResult();
        r.notification = received(inFocus, raw);
        return r;
    }
}
