/*
 * Checks that the platform queries the engine makes through MGEJNIHelper and MGEGameActivity are
 * answered from the live activity that setUp starts. The Engine shadows record each native call as
 * a string in Engine.calls, and Engine.await blocks until a given string appears there. setUp must
 * reach "onResize 1280x720" before a test runs, because the screen-size and safe-area queries read
 * the sized window. tearDown stops the game so its render thread does not outlive the test. The
 * cutout helper feeds display cutouts in through the window's insets controller, the same way the
 * system delivers them.
 */
package com.norrivik.mge;

import static com.norrivik.mge.Engine.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norrivik.AppStart;
import com.norrivik.obb.PermissionActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** B4: the platform queries the engine makes on the running game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.JNI.class, Engine.Input.class})
public class PlatformQueriesTest {
    // setUp starts a fresh activity before each test, so no test sees another test's window or
    // engine state.
    private MGEGameActivity game;

    @Before
    public void setUp() throws Exception {
        // Clears the recorded calls before the start, so an await cannot be satisfied by a string
        // left over from an earlier test.
        Engine.reset();
        game = AppStart.startApp(true);
        AppStart.createSurface(game.getSurfaceView());
        // Waits for the engine to see the 1280x720 surface, so the decor view already has its
        // final size when the width and height queries compare against it.
        Engine.await("onResize 1280x720");
    }

    @After
    public void tearDown() {
        Engine.stopGame();
    }

    @Test
    public void queriesAnswerFromTheRunningGame() throws Exception {
        View decor = game.getWindow().getDecorView();
        assertEquals(decor.getWidth(), MGEJNIHelper.getScreenWidth());
        assertEquals(decor.getHeight(), MGEJNIHelper.getScreenHeigth());
        assertEquals("en", MGEJNIHelper.getPlatformLanguage());
        assertEquals("US", MGEJNIHelper.platformCountry());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 × 1,073,741,824 = 3,221,225,472 bytes, and getDeviceMemory must hand
        // totalMem back in bytes, unscaled.
        memory.totalMem = 3L << 30;
        shadowOf(game.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(3L << 30, MGEJNIHelper.getDeviceMemory());
        // The stats are registered for getSharedPath, so the storage query must read that path:
        // 2,000,000 total blocks with 1,000,000 free and 1,000,000 available.
        ShadowStatFs.registerStats(MGEGameActivity.getSharedPath(), 2_000_000, 1_000_000, 1_000_000);
        // The result is in megabytes: 1,000,000 available blocks times BLOCK_SIZE, shifted right
        // by 20 (divided by 1,048,576).
        assertEquals(1_000_000L * ShadowStatFs.BLOCK_SIZE >> 20, MGEJNIHelper.getAvailableStorageSpace());
        // No cutout has been sent yet, so all four safe-area values are zero.
        assertArrayEquals(new int[4], MGEJNIHelper.getSafeArea());
        assertTrue(MGEGameActivity.isNetworkAvailable());

        // Passing false to setCanSleep must set FLAG_KEEP_SCREEN_ON on the game window.
        MGEJNIHelper.setCanSleep(false);
        assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The argument holds '|'-separated alternatives; only the first is started, and the null
        // on the next line proves there was no second launch.
        MGEJNIHelper.openUrl("https://a.example/x|https://b.example/y");
        assertEquals("https://a.example/x", shadowOf(game).getNextStartedActivity().getDataString());
        assertNull(shadowOf(game).getNextStartedActivity());
        MGEJNIHelper.shareUrl("https://a.example/invite", "Invite");
        // shareUrl starts a chooser, so the shared text is read from the intent wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://a.example/invite", share.getStringExtra(Intent.EXTRA_TEXT));

        MGEJNIHelper.showMessage("Title", "Message");
        // While the message dialog is up the surface view stays locked; the positive button, once
        // the main looper has run, unlocks it.
        assertTrue(game.getSurfaceView().isLocked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.getSurfaceView().isLocked());

        // Counting first gives the index of the next report, whatever earlier code has already
        // recorded.
        int reported = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();
        // With true, the message is recorded as a non-fatal with an "EngineWarning: " prefix; with
        // false, it is thrown as a RuntimeException carrying the bare message.
        MGEJNIHelper.throwException("low texture memory", true);
        assertEquals("EngineWarning: low texture memory",
                FirebaseCrashlytics.getInstance().getRecordedExceptions().get(reported).getMessage());
        assertEquals("broken pack", assertThrows(RuntimeException.class,
                () -> MGEJNIHelper.throwException("broken pack", false)).getMessage());

        // Haptic level 2 maps to a 70 ms vibration.
        game.playHaptic(2);
        assertEquals(70, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
        String dir = MGEGameActivity.getCachePath() + "/levels/1";
        assertFalse(MGEGameActivity.isPathExists(dir));
        // The directory is two levels below the cache path and is absent beforehand, so createPath
        // has to create both levels.
        assertTrue(MGEGameActivity.createPath(dir));
        assertTrue(MGEGameActivity.isPathExists(dir));
        String version = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionName;
        // The fingerprint starts with the package versionName followed directly by "(".
        assertTrue(MGEGameActivity.getApplicationFingerPrint().startsWith(version + "("));

        // The restart only completes after the main looper runs for 100 ms: the game finishes, the
        // engine gets onTerminate, and PermissionActivity is started.
        MGEGameActivity.restartApp();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(game.isFinishing());
        assertTrue(calls.contains("onTerminate"));
        assertEquals(PermissionActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageGetsTheScriptForChineseAndTheNewCodeForIndonesian() {
        // Each pair is an input locale tag and the expected language. Taiwan and Hong Kong give
        // zh-Hant and mainland China gives zh-Hans, an explicit script outranks the region
        // (zh-Hant-CN gives zh-Hant), and the old code "in" becomes "id".
        String[][] cases = {{"zh-TW", "zh-Hant"}, {"zh-HK", "zh-Hant"}, {"zh-CN", "zh-Hans"},
                {"zh-Hant-CN", "zh-Hant"}, {"zh-Hans-HK", "zh-Hans"}, {"in-ID", "id"}};
        Resources res = game.getResources();
        for (String[] c : cases) {
            // Copies the current configuration so that only the locale changes. The input tag is
            // passed as the assertion message, which names the failing case.
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(Locale.forLanguageTag(c[0]));
            res.updateConfiguration(config, res.getDisplayMetrics());
            assertEquals(c[0], c[1], MGEJNIHelper.getPlatformLanguage());
        }
    }

    @Test
    public void safeAreaReachesTheEngineOnlyWhenItChanges() throws Exception {
        cutout(40);
        // A 40-pixel top cutout reaches the engine as "safeArea 0,40,0,0", with the top inset in
        // the second slot.
        Engine.await("safeArea 0,40,0,0");
        assertArrayEquals(new int[] {0, 40, 0, 0}, MGEJNIHelper.getSafeArea());
        // Applying the unchanged insets again must not send another safeArea. The final count of
        // two, one for 40 and one for 60, shows that only changes get through.
        game.getWindow().getDecorView().requestApplyInsets();
        shadowOf(Looper.getMainLooper()).idle();
        cutout(60);
        Engine.await("safeArea 0,60,0,0");
        assertEquals(2, calls.stream().filter(c -> c.startsWith("safeArea")).count());
    }

    @Test
    public void openUrlFallsToTheNextAlternativeWhenNoAppTakesOne() {
        // With activity checking on, starting an intent that no installed activity resolves fails
        // instead of silently succeeding.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // Only this browser, which handles https VIEW intents, is registered, and the test expects
        // the second alternative to be the one opened.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(browser, filter);

        MGEJNIHelper.openUrl("https://instagram.com/_u/coffee|https://example.com/coffee");
        assertEquals("https://example.com/coffee", shadowOf(game).getNextStartedActivity().getDataString());
    }

    /** The window gets a display cutout of the given height at the top, as the system sends it. */
    private void cutout(int top) {
        // Copies the window's current insets state so that only the cutout differs. Its bounding
        // rect spans x 100 to 200 and runs from the top of the screen down to the given height.
        // Idling the main looper lets the inset dispatch reach the activity before the caller
        // awaits the engine.
        ViewRootImpl root = game.getWindow().getDecorView().getViewRootImpl();
        InsetsState state = new InsetsState(root.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, top, 0, 0), null, new Rect(100, 0, 200, top), null, null));
        root.getInsetsController().onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
