/*
 * Shadows for MGEJNIHelper, MGEInput and NativeThread turn each native call into one line of text
 * in a shared list. Tests then read that list to see what reached the engine, in what order and on
 * which thread. reset clears the list and the init bundle between tests, and stopGame destroys the
 * game so its render thread ends. The render thread paces frames by Robolectric's clock, so await
 * and pass move that clock forward as well as sleeping.
 */
package com.norrivik.mge;

import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Surface;

import com.norrivik.AppStart;
import com.norrivik.utils.NativeThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The engine as the tests see it: shadows of the native methods record each call as text. */
public class Engine {
    /**
     * Other threads append while the test thread reads; a copy-on-write list lets contains and
     * iteration run over a snapshot without ConcurrentModificationException.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so the test thread sees the bundle that init stored on the render thread.
     */
    public static volatile Bundle initBundle;

    /**
     * Package-private, so the shadows and tests in this package can record their own lines;
     * EngineServicesTest records crashes here.
     */
    static void add(String call) {
        calls.add(call);
    }

    /**
     * Called after a start, this drops the startup calls so later assertions see only what
     * follows.
     */
    public static void reset() {
        calls.clear();
        initBundle = null;
    }

    /** Destroys the game the last start brought up, so its render thread ends. */
    public static void stopGame() {
        // The check skips a second destroy when a test has already destroyed the game itself.
        if (AppStart.controller != null && !AppStart.controller.get().isDestroyed())
            AppStart.controller.pause().stop().destroy();
    }

    /** Waits up to 2 s for the call (the render thread is a real thread). */
    public static void await(String call) throws InterruptedException {
        // Each try passes 10 ms, so 200 tries give about 2 s of both clock and real time; the loop
        // stops as soon as the call appears.
        for (int i = 0; i < 200 && !calls.contains(call); i++)
            pass(10);
        assertTrue("engine never got " + call + " in " + calls, calls.contains(call));
    }

    /** Lets time pass: the render thread paces frames by Robolectric's clock, which moves only when a test moves it. */
    public static void pass(long ms) throws InterruptedException {
        // Time moves in 5 ms steps, and a value not divisible by 5 rounds up: ms = 7 runs steps at
        // t = 0 and t = 5, moving the clock 10 ms.
        for (long t = 0; t < ms; t += 5) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            // The real sleep lets the render thread run against the clock just moved.
            Thread.sleep(5);
        }
    }

    @Implements(MGEJNIHelper.class)
    public static class JNI {
        /**
         * Keeps the bundle passed to init so tests can inspect what the engine was started with.
         */
        @Implementation protected static void init(Surface surface, AssetManager assets, Bundle bundle) { initBundle = bundle; add("init"); }
        /** Keeps the loop going, as the engine does while the game runs (the stand-in's false ends it). */
        @Implementation protected static boolean render(float deltaTime) { add("render"); return true; }
        @Implementation protected static void onResize(Surface surface, int w, int h) { add("onResize " + w + "x" + h); }
        @Implementation protected static void onPause() { add("onPause"); }
        @Implementation protected static void onResume() { add("onResume"); }
        @Implementation protected static void onTermWindow() { add("onTermWindow"); }
        @Implementation protected static void onTerminate() { add("onTerminate"); }
        @Implementation protected static void onLowMemory() { add("onLowMemory"); }
        @Implementation protected static void onKey(int keyCode, boolean down) { add("onKey " + keyCode + " " + down); }
        @Implementation protected static void onTouchesBegin(int tid, float x, float y) { add("begin " + tid + " " + x + "," + y); }
        @Implementation protected static void onTouchesEnd(int tid, float x, float y) { add("end " + tid + " " + x + "," + y); }
        @Implementation protected static void onTouchesMove(int[] tid, float[] x, float[] y) { add("move " + touches(tid, x, y)); }
        @Implementation protected static void onTouchesCancel(int[] tid, float[] x, float[] y) { add("cancel " + touches(tid, x, y)); }
        @Implementation protected static void onSafeAreaChanged(int l, int t, int r, int b) { add("safeArea " + l + "," + t + "," + r + "," + b); }
    }

    @Implements(MGEInput.class)
    public static class Input {
        @Implementation protected static void changeOrientation(float orientation) { add("changeOrientation " + orientation); }
        @Implementation protected static void EditBoxEditingDidEnd() { add("editingDidEnd"); }
        @Implementation protected static void KeyboardHidden(Boolean canceled) { add("keyboardHidden " + canceled); }
        @Implementation protected static void KeyboardOpen() { add("keyboardOpen"); }
    }

    @Implements(NativeThread.class)
    public static class Native {
        /**
         * The thread name is recorded so tests can tell which thread ran the callback.
         */
        @Implementation protected static void nativeCallback(long ptr) { add("nativeCallback " + ptr + " on " + Thread.currentThread().getName()); }
    }

    /**
     * Joins the pointers as "id:x,y" separated by spaces, reading x and y at each index of tid:
     * tid {3, 4}, x {1, 2}, y {5, 6} gives "3:1.0,5.0 4:2.0,6.0".
     */
    private static String touches(int[] tid, float[] x, float[] y) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tid.length; i++)
            s.append(i == 0 ? "" : " ").append(tid[i]).append(':').append(x[i]).append(',').append(y[i]);
        return s.toString();
    }
}
