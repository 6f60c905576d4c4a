/*
 * Drives multi-touch gestures and hardware keys into the game activity and compares the exact
 * ordered strings the Input shadow records. Touch entries name pointer indexes and coordinates,
 * while key entries give the key code and whether the key is down. The text keys also build
 * MGEInput.keyboardValue, a static field that setUp clears together with the 30-symbol limit
 * before each test.
 */
package com.norrivik.mge;

import static com.norrivik.mge.Engine.calls;
import static org.junit.Assert.*;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norrivik.AppStart;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** B2: touches and keys reach the engine on the render thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.JNI.class, Engine.Input.class})
public class TouchKeysTest {
    @Before
    public void setUp() {
        Engine.reset();
        // These MGEInput fields are static, so without a reset each test would inherit text from
        // the previous one.
        MGEInput.keyboardValue = "";
        MGEInput.symbolsLimit = 30;
    }

    @After
    public void tearDown() {
        Engine.stopGame();
    }

    @Test
    public void touchesAndKeysReachTheEngine() throws Exception {
        new Instrumentation().setInTouchMode(false); // a hardware keyboard: keys go to the focused view
        MGEGameActivity game = AppStart.startApp(true);
        AppStart.createSurface(game.getSurfaceView());
        Engine.await("onResize 1280x720");
        // Drops the start-up calls so that the list holds only the input entries being compared.
        calls.clear();

        touch(game, MotionEvent.ACTION_DOWN, 10, 20);
        // Pointer index 1 is shifted into the action, so only the second finger is reported, as
        // "begin 1".
        touch(game, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40);
        touch(game, MotionEvent.ACTION_MOVE, 11, 21, 31, 41);
        // Only pointer 1 lifts here, so the engine gets "end 1" while pointer 0 stays down until
        // ACTION_UP.
        touch(game, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41);
        touch(game, MotionEvent.ACTION_UP, 12, 22);
        // A cancel reports every pointer in one entry, in the same index:x,y form that moves use.
        touch(game, MotionEvent.ACTION_CANCEL, 1, 2);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Key code 29 is KEYCODE_A; the boolean is true for the press and false for the release.
        Engine.await("onKey 29 false");
        assertEquals(Arrays.asList("begin 0 10.0,20.0", "begin 1 30.0,40.0", "move 0:11.0,21.0 1:31.0,41.0",
                "end 1 31.0,41.0", "end 0 12.0,22.0", "cancel 0:1.0,2.0", "onKey 29 true", "onKey 29 false"), calls);

        // ACTION_MULTIPLE with a repeat count of 2 appends "bb", and the characters-only event
        // appends "xy"; the leading "a" came from the A key pressed earlier.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 2));
        game.dispatchKeyEvent(new KeyEvent(0, "xy", 0, 0));
        assertEquals("abbxy", MGEInput.keyboardValue);
    }

    private static void touch(MGEGameActivity game, int action, float... xy) {
        // xy holds x,y pairs, so n is the pointer count, and pointer i gets id i.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant. Precision is 1, and meta state, button
        // state, device, edge flags, source and flags are all zero.
        game.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
