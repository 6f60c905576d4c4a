/*
 * Follows the game surface through its whole life, with every effect read back from the strings
 * the Engine shadows record. Work queued on the GL thread before a surface exists waits until the
 * engine's init. The stored launch reason is passed in init's bundle and then removed from the
 * "Default" preferences. Each frame is bracketed by the listener's begin and end callbacks, at
 * roughly one frame per 30 ms. After the surface is destroyed, queued work again waits for the
 * next init, and destroying the activity terminates the engine.
 */
package com.norrivik.mge;

import static com.norrivik.mge.Engine.calls;
import static org.junit.Assert.*;

import android.content.Context;

import com.norrivik.AppStart;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** B1: the game surface drives the engine through the render thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.JNI.class, Engine.Input.class})
public class SurfaceRenderTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    @After
    public void tearDown() {
        Engine.stopGame();
    }

    @Test
    public void surfaceLifecycleAndFramesReachTheEngine() throws Exception {
        MGEGameActivity game = AppStart.startApp(true);
        // Stored before the surface exists, so it must appear in the init bundle; after init it
        // must be gone from the "Default" preferences.
        CtxPreferences.inst(game).put("launch_reason", "notification");
        game.addListener(new MGEGameActivity.GameListener() {
            @Override public void onRenderBegin() { Engine.add("renderBegin"); }
            @Override public void onRenderEnd() { Engine.add("renderEnd"); }
        });
        game.runOnGLThread(() -> Engine.add("queued"));
        // No surface exists yet, so after 100 ms the queued task must still not have run.
        Thread.sleep(100);
        assertFalse(calls.contains("queued"));

        AppStart.createSurface(game.getSurfaceView());
        Engine.await("queued");
        // The queued task runs only after init.
        assertTrue(calls.indexOf("init") < calls.indexOf("queued"));
        assertEquals("notification", Engine.initBundle.getString("launch_reason"));
        assertFalse(game.getSharedPreferences("Default", Context.MODE_PRIVATE).contains("launch_reason"));
        Engine.await("onResize 1280x720");

        // Gaining window focus is what starts frames.
        game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        Engine.await("renderEnd");
        int render = calls.indexOf("render");
        assertEquals("renderBegin", calls.get(render - 1));
        assertEquals("renderEnd", calls.get(render + 1));
        int before = Collections.frequency(calls, "render");
        // At one frame per 30 ms, 300 ms gives about 10 frames; the bounds of 3 to 11 leave room
        // for thread scheduling.
        Engine.pass(300);
        int frames = Collections.frequency(calls, "render") - before;
        assertTrue("one frame per 30 ms, not " + frames, frames >= 3 && frames <= 11);

        AppStart.controller.pause();
        Engine.await("onPause");
        AppStart.controller.resume();
        Engine.await("onResume");
        game.getSurfaceView().surfaceDestroyed(game.getSurfaceView().getHolder());
        Engine.await("onTermWindow");
        game.runOnGLThread(() -> Engine.add("queued again"));
        Thread.sleep(100);
        assertFalse(calls.contains("queued again")); // released: waits for the next init
        AppStart.createSurface(game.getSurfaceView());
        Engine.await("queued again");
        // lastIndexOf confirms that the second init, made for the new surface, ran before the held
        // task.
        assertTrue(calls.lastIndexOf("init") < calls.indexOf("queued again"));
        AppStart.controller.pause().stop().destroy();
        assertTrue(calls.contains("onTerminate"));
    }
}
