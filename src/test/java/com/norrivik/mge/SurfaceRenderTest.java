package com.norrivik.mge;

import static com.norrivik.mge.Engine.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.norrivik.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        Activity game = AppStart.controller.get();
        if (!game.isDestroyed())
            AppStart.controller.pause().stop().destroy();
    }

    @Test
    public void surfaceLifecycleAndFramesReachTheEngine() throws Exception {
        MGEGameActivity game = AppStart.startApp(true);
        CtxPreferences.inst(game).put("launch_reason", "notification");
        game.addListener(new MGEGameActivity.GameListener() {
            @Override public void onRenderBegin() { Engine.add("renderBegin"); }
            @Override public void onRenderEnd() { Engine.add("renderEnd"); }
        });
        game.runOnGLThread(() -> Engine.add("queued"));
        Thread.sleep(100);
        assertFalse(calls.contains("queued"));

        AppStart.createSurface(game.getSurfaceView());
        Engine.await("queued");
        assertEquals(calls.indexOf("init") + 1, calls.indexOf("queued"));
        assertEquals("notification", Engine.initBundle.getString("launch_reason"));
        assertFalse(game.getSharedPreferences("Default", Context.MODE_PRIVATE).contains("launch_reason"));
        Engine.await("onResize 1280x720");

        game.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        Engine.await("renderEnd");
        int render = calls.indexOf("render");
        assertEquals("renderBegin", calls.get(render - 1));
        assertEquals("renderEnd", calls.get(render + 1));

        AppStart.controller.pause();
        Engine.await("onPause");
        AppStart.controller.resume();
        Engine.await("onResume");
        game.getSurfaceView().surfaceDestroyed(game.getSurfaceView().getHolder());
        Engine.await("onTermWindow");
        AppStart.controller.pause().stop().destroy();
        assertTrue(calls.contains("onTerminate"));
    }
}
