/*
 * Tests of the expansion manager, the crash and trace helpers, the application's callbacks and the
 * native thread, with JNI and NativeThread shadowed so engine calls land in Engine.calls. Each
 * test starts the game, then clears the record so startup calls are not asserted, and tearDown
 * stops the game. A default uncaught-exception handler is installed once for the class and
 * restored after it. It records into the same list, so a crash and engine calls can be checked in
 * one sequence.
 */
package com.norrivik.mge;

import static com.norrivik.mge.Engine.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrivik.AppStart;
import com.norrivik.mge.exp.ActivityState;
import com.norrivik.mge.exp.ExpansionsManager;
import com.norrivik.mge.exp.IEngineExpansion;
import com.norrivik.utils.NativeThread;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** B5 expansions, B6 crash reporting and traces, B7 the application and native threads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.JNI.class, Engine.Native.class})
public class EngineServicesTest {
    // Holds the handler in place before the class runs, so restoreHandler can put it back.
    private static Thread.UncaughtExceptionHandler original;
    private MGEGameActivity game;

    /** The handler the system has in place before the application starts. */
    @BeforeClass
    public static void systemHandler() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before any test starts the application, so this is the handler the crash test
        // expects crashes to be passed on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Engine.add("system handler: " + e.getMessage() + " on " + t.getName()));
    }

    @AfterClass
    public static void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Before
    public void setUp() throws Exception {
        game = AppStart.startApp(true);
        // Reset after the start, so the calls made while starting are dropped.
        Engine.reset();
    }

    @After
    public void tearDown() {
        // stopGame skips the destroy when the test already destroyed the game.
        Engine.stopGame();
    }

    @Test
    public void expansionsGetAddRemoveLifecycleAndResults() {
        List<String> got = new ArrayList<>();
        IEngineExpansion expansion = new IEngineExpansion() {
            public void onAddExpansion() { got.add("added"); }
            public void onRemoveExpansion() { got.add("removed"); }
            public void onActivityResult(Context activity, int requestCode, int resultCode, Intent data) { got.add("result " + requestCode); }
            public void onActivitySateChange(ActivityState state, Context activity, Handler handler) { got.add(state.name()); }
        };
        ExpansionsManager manager = ExpansionsManager.getInstance(game);
        assertTrue(manager.addExpansion(expansion));
        assertSame(expansion, manager.getExpansion(IEngineExpansion.class));
        // Pausing and stopping yield PAUSE and STOP, in that order, on the expansion.
        AppStart.controller.pause().stop();
        game.startActivityForResult(new Intent("com.example.PICK"), 7);
        // Delivers a result for request code 7, which reaches the expansion as "result 7".
        shadowOf(game).receiveResult(new Intent("com.example.PICK"), Activity.RESULT_OK, null);
        AppStart.controller.destroy();
        // Removal returns true once and then false, calls onRemoveExpansion (the last "removed"),
        // and leaves nothing to find by class.
        assertTrue(manager.removeExpansion(expansion));
        assertFalse(manager.removeExpansion(expansion));
        assertNull(manager.getExpansion(IEngineExpansion.class));
        assertEquals(Arrays.asList("added", "PAUSE", "STOP", "result 7", "DESTROY", "removed"), got);
    }

    @Test
    public void expansionsMayRemoveThemselvesFromTheirCallbacks() {
        ExpansionsManager manager = ExpansionsManager.getInstance(game);
        List<String> got = new ArrayList<>();
        class Leaving implements IEngineExpansion {
            public void onAddExpansion() {}
            public void onRemoveExpansion() {}
            public void onActivityResult(Context activity, int requestCode, int resultCode, Intent data) { got.add("result"); manager.removeExpansion(this); }
            public void onActivitySateChange(ActivityState state, Context activity, Handler handler) { got.add(state.name()); manager.removeExpansion(this); }
        }
        manager.addExpansion(new Leaving());
        manager.addExpansion(new Leaving());
        manager.fireActivityStateChange(ActivityState.PAUSE, game, null);
        // These two are added after the PAUSE went out, so they receive only the result.
        manager.addExpansion(new Leaving());
        manager.addExpansion(new Leaving());
        manager.fireActivityResult(game, 7, Activity.RESULT_OK, null);
        // Two of each: each pair got its one event, though each left during it.
        assertEquals(Arrays.asList("PAUSE", "PAUSE", "result", "result"), got);
        // All four removed themselves, so none remains.
        assertNull(manager.getExpansion(Leaving.class));
    }

    @Test
    public void crashReportsAndTracesReadBack() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        assertTrue(crashlytics.isCrashlyticsCollectionEnabled());
        MGECrashlytics.messageLogged("level 3 loaded");
        // An empty message is not logged; the last log stays "level 3 loaded".
        MGECrashlytics.messageLogged("");
        List<String> logs = crashlytics.getLogs();
        assertEquals("level 3 loaded", logs.get(logs.size() - 1));
        // The count is taken first so reports from earlier work do not affect the check.
        int reported = crashlytics.getRecordedExceptions().size();
        MGECrashlytics.exceptionLogged("IOError", "file missing");
        // An empty name drops the report, so the count grows by 2 for three calls; name and text
        // are joined as "IOError: file missing".
        MGECrashlytics.exceptionLogged("", "dropped");
        MGECrashlytics.logException(new IllegalStateException("bad state"));
        List<Throwable> exceptions = crashlytics.getRecordedExceptions();
        assertEquals(reported + 2, exceptions.size());
        assertEquals("IOError: file missing", exceptions.get(reported).getMessage());
        assertEquals("bad state", exceptions.get(reported + 1).getMessage());

        MGECrashlytics.setPlayerId("p1");
        // The int team id is stored as the text "42".
        MGECrashlytics.setTeamId(42);
        MGECrashlytics.setDeviceId("d1");
        MGECrashlytics.setFacebookId("fb1");
        MGECrashlytics.setGooglePlayPlayerId("gp1");
        assertEquals("p1", crashlytics.getUserId());
        assertEquals("42", crashlytics.getCustomKey("TeamId"));
        assertEquals("d1", crashlytics.getCustomKey("DeviceId"));
        // The device id is also set as the analytics user property device_id.
        assertEquals("d1", FirebaseAnalytics.getInstance(game).getUserProperty("device_id"));
        assertEquals("fb1", crashlytics.getCustomKey("FacebookId"));
        assertEquals("gp1", crashlytics.getCustomKey("GooglePlayPlayerId"));

        MGEFirebasePerformance.startTraceWithName("load");
        MGEFirebasePerformance.setTraceMetricInt("load", "items", 5);
        // The second start keeps the running trace, so its metric is not reset.
        MGEFirebasePerformance.startTraceWithName("load"); // already running: kept
        MGEFirebasePerformance.incrementTraceMetricInt("load", "items", 2);
        // 5 set, plus 2 added, gives 7.
        assertEquals(7, MGEFirebasePerformance.getTraceMetricInt("load", "items"));
        MGEFirebasePerformance.stopTraceWithName("load");
        // After stopping, the trace's metric reads 0.
        assertEquals(0, MGEFirebasePerformance.getTraceMetricInt("load", "items"));
    }

    @Test
    public void applicationChainsCrashesAndPassesMemoryAndTerminate() throws Exception {
        // The worker has no handler of its own, so its exception goes to the default handler; join
        // makes sure the entry is recorded before the check.
        Thread worker = new Thread(() -> { throw new IllegalStateException("boom"); }, "worker");
        worker.start();
        worker.join();
        // Exactly one entry: the system handler recorded the crash, and nothing else reached the
        // list.
        assertEquals(Arrays.asList("system handler: boom on worker"), calls);

        MGEApplication app = (MGEApplication) RuntimeEnvironment.getApplication();
        app.onLowMemory();
        app.onTerminate();
        // subList(1, 3) skips the crash line at index 0.
        assertEquals(Arrays.asList("onLowMemory", "onTerminate"), calls.subList(1, 3));
        AppStart.controller.pause().stop().destroy();
        calls.clear();
        // With the game destroyed, onTerminate records nothing.
        app.onTerminate(); // the game is gone: nothing to terminate
        assertTrue(calls.isEmpty());

        // start returns the thread, and join waits for it; the callback ran with 42 on a thread
        // named "API".
        NativeThread.start(42).join();
        assertEquals(Arrays.asList("nativeCallback 42 on API"), calls);
    }
}
