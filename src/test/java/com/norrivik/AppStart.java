package com.norrivik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.vending.expansion.downloader.Helpers;
import com.norrivik.mge.MGEGameActivity;
import com.norrivik.mge.MGESurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;

/**
 * The host's part of starting the app (README: mvn -q test -Dtest=AppStart). Not a test of its
 * own: its name is outside surefire's patterns, so mvn -q test leaves it alone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** The controller of the activity that startApp brought up last. */
    public static ActivityController<? extends Activity> controller;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MGEGameActivity game = startApp(true);
        createSurface(game.getSurfaceView());
        Thread.sleep(500);
        System.out.println("AppStart: " + game.getClass().getName() + " is up");
    }

    /**
     * Places the main expansion file where the store puts it (when asked), then brings up the
     * launcher activity and each activity it starts, as Android would. Returns the last one.
     */
    public static <T extends Activity> T startApp(boolean withExpansionFile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (withExpansionFile) {
            int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            File obb = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, versionCode)));
            obb.getParentFile().mkdirs();
            obb.createNewFile();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null && intent.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("AppStart: starting " + cls.getName());
            controller = Robolectric.buildActivity(cls, intent).setup();
            activity = controller.get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        @SuppressWarnings("unchecked") T last = (T) activity;
        return last;
    }

    /** Creates the game surface as the OS would: a valid surface, then its size. */
    public static void createSurface(MGESurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(AppStart.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSurface": return surface;
                        case "getSurfaceFrame": return new Rect(0, 0, 1280, 720);
                        case "isCreating": return false;
                        default: return null;
                    }
                });
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 1280, 720);
    }
}
