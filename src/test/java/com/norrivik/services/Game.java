/*
 * Shared set-up for the service tests. start writes a fixed ANDROID_ID into the secure settings,
 * clears the static DatabaseHelper instance and the CoffeeShop ids through reflection, and starts
 * the app with AppStart. read and write handle whole files as UTF-8 text, and stop finishes and
 * destroys a started activity.
 */
package com.norrivik.services;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.provider.Settings;

import com.norrivik.AppStart;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts the app on a device that has an ANDROID_ID, as every device since Android 8 has
 * (Robolectric's has none), with the process-wide ids and database of an earlier test forgotten.
 */
final class Game {
    static final String ANDROID_ID = "3f2a9c1b7d4e5a60";

    static CoffeeShop start() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // The helper lives in a static field, so a test would otherwise get the instance that an
        // earlier test created.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        forgetIds();
        return AppStart.startApp(true);
    }

    static void forgetIds() {
        // forgetIds can also be called on its own, without a restart.
        ReflectionHelpers.setStaticField(CoffeeShop.class, "mUuid", null);
        ReflectionHelpers.setStaticField(CoffeeShop.class, "mGeneratedUuid", null);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    static void write(File file, String text) throws IOException {
        // Creates any missing parent directories; Files.write replaces any existing content.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    static void stop(Activity game) {
        // Null is allowed so that teardown works after a failed start.
        if (game == null) return;
        game.finish();
        // Drives the activity's destroy step explicitly, after finish has marked it as finishing.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(game);
    }
}
