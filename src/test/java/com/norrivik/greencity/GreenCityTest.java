/*
 * Exercises the older GreenCity screen, whose own onCreate throws here, by rebuilding its state
 * through reflection. open runs only the engine host's onCreate, sets the static instance and
 * attaches the tick bridge found among the screen's anonymous classes. Shadows replace the
 * Facebook native bridge and the JNI render call and record each native callback, with its thread,
 * in engine. Time-server connections are sent to a closed loopback port. reset clears the static
 * instance, mUuid and the recorders before each test, so one test's state does not leak into the
 * next.
 */
package com.norrivik.greencity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.norrivik.AppStart;
import com.norrivik.coffeef2p.GreenCity;
import com.norrivik.mge.Engine;
import com.norrivik.mge.MGEGameActivity;
import com.norrivik.mge.MGEJNIHelper;
import com.norrivik.mge.MGESurfaceView;
import com.norrivik.payment.PaymentListener;
import com.norrivik.payment.PaymentManager;
import com.norrivik.payment.PaymentTransaction;
import com.norrivik.reminder.LocalNotificationReciever;
import com.norrivik.services.MailTest;
import com.norrivik.thirdpartylibs.DatabaseHelper;
import com.norrivik.thirdpartylibs.GreenCityActivity;

import org.apache.commons.net.SocketClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** H1: the older screen. Its signature check refuses this package; its jobs are tried behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GreenCityTest.ShadowFbNative.class, GreenCityTest.ShadowJni.class, GreenCityTest.ShadowSocketClient.class},
        instrumentedPackages = {"com.norrivik", "org.apache.commons.net"})
public class GreenCityTest {
    // Each entry is one native callback with its arguments and thread. The list is synchronized
    // because the render thread writes to it while the test thread reads.
    static final List<String> engine = Collections.synchronizedList(new ArrayList<>());

    static String thread() {
        // Render threads are reported as gl, so assertions do not depend on a thread's generated
        // name.
        return Thread.currentThread() instanceof MGESurfaceView.Render ? "gl" : Thread.currentThread().getName();
    }

    @Implements(com.norrivik.facebook.NativeDelegate.class)
    public static class ShadowFbNative {
        @Implementation
        protected static boolean Login(int opId, int error) {
            engine.add("login " + opId + " " + error + " " + thread());
            return true;
        }

        @Implementation
        protected static void Logout(int opId, int error) {
            engine.add("logout " + opId + " " + error + " " + thread());
        }

        @Implementation
        protected static void GetUserInfoResponse(int opId, String data, int length, int error, String userId,
                                                  String name, String gender, String email) {
            engine.add("userinfo " + opId + " " + data + " " + length + " " + error + " " + userId + " " + thread());
        }

        @Implementation
        protected static boolean RecieveNotify(int notifyId, String message, String payload, int isClosed, int order) {
            return true;
        }
    }

    @Implements(MGEJNIHelper.class)
    public static class ShadowJni {
        @Implementation
        protected static boolean render(float deltaTime) {
            // Rendering needs no native library: every frame returns true at once.
            return true;
        }
    }

    /** The time servers are public hosts: each is sent to a loopback port where nothing listens. */
    @Implements(SocketClient.class)
    public static class ShadowSocketClient {
        static final List<String> hosts = Collections.synchronizedList(new ArrayList<>());
        /** While closed, a server holds the answer back (up to 2 s, then "waited out"). */
        static CountDownLatch gate;
        @RealObject SocketClient real;

        @Implementation
        protected void connect(String host) throws Exception {
            // The host is recorded before any wait, so tests can check the exact order of servers
            // tried.
            hosts.add(host);
            // While a gate is set, each connect blocks for up to two seconds. If the gate is still
            // closed after that, "waited out" is recorded and the connect goes ahead anyway.
            if (gate != null && !gate.await(2, TimeUnit.SECONDS)) hosts.add("waited out");
            int port;
            // Binding port 0 takes a free loopback port. Closing the socket at once leaves nothing
            // listening, so the real connect is refused quickly instead of reaching the network.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
            real.connect(InetAddress.getLoopbackAddress(), port);
        }
    }

    static void setStatic(String name, Object value) throws Exception {
        // The target is null because only static fields of GreenCityActivity are written this way.
        Field f = GreenCityActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Class<?>[] types, Object target, Object... args) throws Exception {
        // getDeclaredMethod with setAccessible reaches private methods; pass null as target for
        // static ones. An exception thrown by the method arrives wrapped in
        // InvocationTargetException.
        Method m = GreenCityActivity.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static void waitFor(List<?> list, int count) throws InterruptedException {
        // Lets the engine run in steps of 10 ms, at most 200 of them, until the list holds count
        // entries. It returns without failing, so the caller's assertion reports any shortfall.
        for (int i = 0; i < 200 && list.size() < count; i++) {
            Engine.pass(10);
        }
    }

    @Before
    public void reset() throws Exception {
        // Statics set by an earlier test are cleared, so each test starts with no instance and no
        // stored mUuid.
        setStatic("instance", null);
        setStatic("mUuid", null);
        engine.clear();
        ShadowSocketClient.hosts.clear();
    }

    /**
     * The screen as its onCreate leaves it past the signature check: the engine host's own onCreate
     * (super.onCreate), the static instance, and the tick bridge it adds to the render listeners.
     */
    static GreenCity open() throws Throwable {
        // get() builds the activity without calling onCreate, because the real onCreate fails the
        // signature check.
        GreenCity gc = Robolectric.buildActivity(GreenCity.class).get();
        // findSpecial, with GreenCityActivity as the calling class, binds MGEGameActivity.onCreate
        // non-virtually. The superclass body runs while GreenCityActivity's override is skipped.
        MethodHandles.privateLookupIn(GreenCityActivity.class, MethodHandles.lookup())
                .findSpecial(MGEGameActivity.class, "onCreate", MethodType.methodType(void.class, Bundle.class), GreenCityActivity.class)
                .invoke(gc, (Bundle) null);
        setStatic("instance", gc);
        // Looks up the screen's anonymous classes by the names $1, $2 and so on. The first one
        // that implements GameListener is taken as the tick bridge.
        for (int i = 1; i < 30; i++) {
            Class<?> c = Class.forName(GreenCityActivity.class.getName() + "$" + i);
            if (MGEGameActivity.GameListener.class.isAssignableFrom(c)) {
                // The anonymous class's constructor takes its enclosing instance, which here is
                // the screen itself.
                java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor(GreenCityActivity.class);
                k.setAccessible(true);
                gc.addListener((MGEGameActivity.GameListener) k.newInstance(gc));
                return gc;
            }
        }
        // Reached only when $1 to $29 all exist and none is a listener; a gap in the numbering
        // throws ClassNotFoundException first.
        throw new AssertionError("no tick bridge");
    }

    @Test
    public void exitAppFinishesStopsAndExits() throws Throwable {
        GreenCity gc = open();
        MailTest.ExitTrap trap = new MailTest.ExitTrap();
        SecurityManager before = System.getSecurityManager();
        // The earlier security manager is restored in finally, so a failing exitApp does not leave
        // the trap in place for later tests.
        System.setSecurityManager(trap);
        try {
            GreenCityActivity.exitApp();
            // Idling the main looper runs anything exitApp posted there before the assertions read
            // the result.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(gc.isFinishing());
        assertEquals(0, trap.status);
    }

    @Test
    public void signatureCheckRefusesThisPackage() {
        // A full create runs the real onCreate, whose check throws for this package.
        assertThrows(Throwable.class, () -> Robolectric.buildActivity(GreenCity.class).create());
        assertNull("nothing past the check ran", GreenCityActivity.getInstance_2());
    }

    /** Facebook session log-in (cancelled, then opened with a token), publishStory, isLoggedIn, tick listeners. */
    @Test
    public void sessionLoginPublishAndTicks() throws Throwable {
        GreenCity gc = open();
        // The surface and the focus calls match what the OS gives a visible screen; the tick
        // checks below rely on frames being drawn.
        AppStart.createSurface(gc.getSurfaceView());
        gc.onWindowFocusChanged(true);
        gc.getSurfaceView().onWindowFocusChanged(true);
        try {
            List<String> ticks = Collections.synchronizedList(new ArrayList<>());
            GreenCityActivity.ActivityTickListener tick = new GreenCityActivity.ActivityTickListener() {
                public void onBeginTick() { ticks.add("b"); }
                public void onEndTick() { ticks.add("e"); }
            };
            gc.addTickListener(tick);
            // The same listener is added twice. The bebebe check then shows it still gets one
            // begin and one end per frame, not two.
            gc.addTickListener(tick);
            waitFor(ticks, 6);
            gc.removeTickListener(tick);
            // One 50 ms pass lets a frame already in progress finish. The count taken after it
            // must not grow over the next 100 ms.
            Engine.pass(50);
            int count = ticks.size();
            Engine.pass(100);
            assertEquals("no ticks once removed", count, ticks.size());
            assertEquals("one tick pair per frame", "bebebe", String.join("", ticks.subList(0, 6)));

            // With no open session the result is reported as a logout. The expected record shows
            // it reaches native code on the render thread, not on the caller's thread.
            GreenCityActivity.facebookLogin();
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(engine, 1);
            assertEquals(Arrays.asList("logout 0 0 gl"), engine);
            assertFalse(GreenCityActivity.isLoggedIn());

            // Clearing the log here limits the count below to lines written from this point on.
            ShadowLog.clear();
            // SessionStatusCallback(4, 9) carries op id 4 and error 9 into the Login record, so
            // engine.get(1) shows which callback ran and on which thread.
            Session.openActiveSessionWithAccessToken(gc, new AccessToken("tok", "app", "u1",
                    Arrays.asList("public_profile"), null, null), gc.new SessionStatusCallback(4, 9));
            waitFor(engine, 2);
            assertEquals("login 4 9 gl", engine.get(1));
            assertTrue(GreenCityActivity.isLoggedIn());
            // This token holds only public_profile. publishStory must log the authorization
            // request for the two publish permissions, exactly twice, rather than posting.
            GreenCityActivity.publishStory("cup", "brew", "Title", "Desc", "http://img");
            assertEquals(2, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("authorization for [publish_actions, user_friends]")).count());
            shadowOf(Looper.getMainLooper()).idle();

            // A session that holds both publish permissions, with no callback, lets the next
            // publishStory post at once, logged as a POST in an open session.
            Session.openActiveSessionWithAccessToken(gc, new AccessToken("tok", "app", "u1",
                    Arrays.asList("publish_actions", "user_friends"), null, null), null);
            ShadowLog.clear();
            GreenCityActivity.publishStory("cup", "brew", "Title", "Desc", "http://img");
            assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("POST me/coffeesocial:brew") && l.msg.contains("in an open session")));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The active session is static, so it is cleared even when an assertion fails; later
            // tests then start logged out.
            Session.setActiveSession(null);
            gc.getSurfaceView().preExit();
        }
    }

    /** World time with no server answering is "-1", and the no-internet dialog shows until a recheck succeeds. */
    @Test
    public void worldTimeUnreachableShowsNoInternetDialog() throws Throwable {
        GreenCity gc = open();
        // Called directly, the private check tries both servers in order. With both refused, the
        // cached world time becomes the string -1 and the dialog carries the no-internet text.
        assertEquals(true, call("checkNoInternetDialogWillShow", new Class<?>[0], gc));
        assertEquals(Arrays.asList("time-d.nist.gov", "time-c.nist.gov"), ShadowSocketClient.hosts);
        assertEquals("-1", GreenCityActivity.getCachedWolrdTime());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(gc.getString(com.norrivik.thirdpartylibs.R.string.no_internet_connection_text),
                shadowOf(dialog).getMessage().toString());
        // The neutral button starts a recheck. While still offline, a new dialog instance replaces
        // the old one and is showing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertNotSame("still offline: shown again", dialog, dialogAfter(dialog));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    /** The dialog shown after the one given, once the time query off the UI thread ends. */
    static AlertDialog dialogAfter(AlertDialog shown) throws InterruptedException {
        // Up to 300 rounds, each an Engine.pass(10) followed by a main-looper idle so a posted
        // dialog gets shown. It returns the latest dialog, which may still be the one given.
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestDialog() == shown; i++) {
            Engine.pass(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** A resume does not wait for slow time servers on the UI thread; the dialog still follows. */
    @Test
    public void resumeLeavesTimeQueryOffUiThread() throws Throwable {
        GreenCity gc = open();
        // open does not run GreenCityActivity's own onCreate, so the helper that onResume uses is
        // supplied here.
        setField(gc, "mUiHelper", new UiLifecycleHelper(gc, null));
        // The gate stays closed until onResume returns. A query made on the UI thread would block
        // two seconds per host and add "waited out" to hosts, which the exact two-host list at the
        // end rules out.
        ShadowSocketClient.gate = new CountDownLatch(1);
        try {
            gc.onResume();
        } finally {
            ShadowSocketClient.gate.countDown();
        }
        assertNotNull(dialogAfter(null));
        assertEquals(Arrays.asList("time-d.nist.gov", "time-c.nist.gov"), ShadowSocketClient.hosts);
    }

    /** getConfigString aliases, getDeviceId_2, sendMail, flurry, chartboost, GameCircle. */
    @Test
    public void staticServicesBehindTheCheck() throws Throwable {
        Class<?>[] str = {String.class};
        // With no instance yet, config strings and the device id come back empty.
        assertEquals("", call("getConfigString", str, null, "RateMeUrl"));
        assertEquals("", GreenCityActivity.getDeviceId_2());
        GreenCity gc = open();
        assertEquals("YOUR_RATE_ME_URL", call("getConfigString", str, null, "RateMeUrl"));
        assertEquals("YOUR_FULL_VERSION_URL", call("getConfigString", str, null, "FullVersionUrl"));
        assertEquals("YOUR_TWITTER_TAG", call("getConfigString", str, null, "twitter_tag"));
        assertEquals("YOUR_TWITTER_URL", call("getConfigString", str, null, "twitter_url"));
        assertEquals("", call("getConfigString", str, null, "other"));

        // Expected: getDeviceId_2 builds a name-based UUID from the UTF-8 bytes of ANDROID_ID and
        // keeps it under device_id in device_id.xml.
        Settings.Secure.putString(gc.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        String id = UUID.nameUUIDFromBytes("abc123".getBytes("utf8")).toString();
        assertEquals(id, GreenCityActivity.getDeviceId_2());
        assertEquals(id, gc.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).getString("device_id", null));

        GreenCityActivity.sendMail("feedback");
        // The started activity carries the mail as its EXTRA_INTENT, the way Intent.createChooser
        // wraps it.
        Intent mail = shadowOf(gc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(gc.getResources().getStringArray(com.norrivik.thirdpartylibs.R.array.feedback_address),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("UUID " + id + "."));
        assertEquals(gc.getString(com.norrivik.thirdpartylibs.R.string.feedback_body), mail.getStringExtra(Intent.EXTRA_TEXT));

        ShadowLog.clear();
        GreenCityActivity.flurryLogEvent("open");
        // Event parameters are name-value pairs in one flat array. The log line must hold each
        // pair, in any order inside the braces.
        GreenCityActivity.flurryLogEvent("level", new Object[] {"n", "3", "mode", "easy"});
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("event open")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("event level {") && l.msg.contains("n=3") && l.msg.contains("mode=easy")));

        // Chartboost's shared instance is set directly, since open skips the screen's own setup.
        setField(gc, "mChartboost", com.chartboost.sdk.Chartboost.sharedChartboost());
        // With nothing cached, each show returns false and asks for an interstitial to be cached.
        // The norrivik location is expected in the log as Default, while shop keeps its own name.
        assertFalse("no ad is cached", GreenCityActivity.chartboostShowInterstitial("norrivik"));
        assertFalse(GreenCityActivity.chartboostShowInterstitial("shop"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("cacheInterstitial Default")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("cacheInterstitial shop")));

        assertFalse("no GameCircle player", GreenCityActivity.showAmazonGameCircleAchievementView());
        // This call only has to complete without a player signed in.
        GreenCityActivity.unlockAmazonGameCircleAchievement("first_cup");
    }

    static void setField(Object target, String name, Object value) throws Exception {
        Field f = GreenCityActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** start replaces its one alarm (code 123) and its text, which cancel drops; create sets one under its own code. */
    @Test
    public void localNotifications() throws Throwable {
        GreenCity gc = open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) gc.getSystemService(Context.ALARM_SERVICE));
        // Trigger times are compared against the shadow clock read before scheduling, with 5 s of
        // slack.
        long now = org.robolectric.shadows.ShadowSystem.currentTimeMillis();
        GreenCityActivity.startLocalNotification("Espresso is ready", 1, 30);
        GreenCityActivity.startLocalNotification("Latte is ready", 2, 30);
        // Both start calls use request code 123, so the second replaces the first. The arguments 2
        // and 30 give a trigger of now plus 7,230,000 ms, two hours and thirty seconds.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(now + 2 * 3600_000L + 30_000L, alarm.getTriggerAtMs(), 5000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalNotificationReciever.class.getName(), fired.getComponent().getClassName());
        assertEquals("the newest text", "Latte is ready", fired.getStringExtra("notificationMessage"));
        assertEquals(123, fired.getIntExtra("uniqueId", 0));
        GreenCityActivity.cancelLocalNotification();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // create schedules under its own request code, and the uniqueId extra must equal it. The
        // default of 123 passed to getIntExtra means a missing extra passes only if that code
        // happens to be 123.
        GreenCityActivity.createLocalNotification("Later", 0, 60);
        Intent later = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals("Later", later.getStringExtra("notificationMessage"));
        assertEquals(shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode(), later.getIntExtra("uniqueId", 123));
    }

    /** The stored transaction is read, stamped, saved and handed to the payment manager; an unknown id stops there. */
    @Test
    public void purchaseProcessedStampsAndConsumes() throws Throwable {
        GreenCity gc = open();
        // The listener ignores every callback; only the log lines below are checked.
        PaymentManager pm = new PaymentManager(gc, new PaymentListener() {
            public void onPurchase(int responseCode, com.android.billingclient.api.Purchase purchase) { }
            public void onSkuUpdate(List<com.android.billingclient.api.ProductDetails> skusDetails) { }
        });
        pm.onCreate();
        PaymentTransaction t = new PaymentTransaction();
        t.paymentId = "GPA.9";
        t.paymentSystem = "google";
        t.quantity = 1;
        DatabaseHelper db = DatabaseHelper.getHelper(gc);
        // Only id 42 is stored, so purchaseProcessed(43) ends in the error 1209 line instead of a
        // consume.
        db.saveTransaction(42, t);
        ShadowLog.clear();
        GreenCityActivity.purchaseProcessed(42);
        GreenCityActivity.purchaseProcessed(43);
        // Idling runs whatever the two calls posted to the main looper before the stored time and
        // the log are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getTransaction(42).processingTime > 0);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("consumeAsync GPA.9")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("error 1209")));
    }

    /** The profile's Cyrillic-lettered keys are rewritten in place (the path is the one the code names). */
    @Test
    public void modifyProfileWithCyrillicsSymbols() throws Exception {
        // The absolute path is the one the code under test reads. made records whether /data had
        // to be created, so cleanup removes only directories this test made.
        File dir = new File("/data/data/com.norrivik.coffeeshop/files/Profiles");
        boolean made = !new File("/data").exists();
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File profile = new File(dir, "00000001_json.json");
        try {
            // Written as UTF-8 so the escaped letters reach the file as multi-byte characters; the
            // key without them is a control.
            Files.write(profile.toPath(), "{\"\u0441aramel_syrup\":1,\"\u0441ream\":2,\"handsome\":3}\n".getBytes("utf8"));
            GreenCityActivity.modifyProfileWithCyrillicsSymbols();
            // The file is rewritten in place, the plain handsome key is also expected to change,
            // and the temporary tmp.json must be gone afterwards.
            assertEquals("{\"syrup_caramel\":1,\"cream\":2,\"hand444\":3}\n", new String(Files.readAllBytes(profile.toPath()), "utf8"));
            assertFalse(new File(dir, "tmp.json").exists());
        } finally {
            profile.delete();
            if (made) {
                // Walks up from Profiles, deleting each directory under /data. delete removes only
                // empty directories, so anything else left there stays.
                for (File f = dir; f != null && f.getPath().startsWith("/data"); f = f.getParentFile()) {
                    f.delete();
                }
            }
        }
    }
}
