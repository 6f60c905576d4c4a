/*
 * Robolectric tests of the engine's file helpers and of start-up cache handling. The first test
 * checks that assets are copied into the cache path, exercises writeFile, copyDirectory and
 * deleteFile, and then restores progress from a folder on external storage. The second test
 * restarts the app under new version names, set through Robolectric's package info, to show that a
 * patch change keeps stale cache files while a minor change removes them. Both tests start the app
 * through Game and stop it in stop.
 */
package com.norrivik.services;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.norrivik.thirdpartylibs.CoffeeShop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

/** C3: the engine's file calls, the assets copied at start and the cache wipe on a new version. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private CoffeeShop game;

    /**
     * Game.stop ignores null, so teardown also works when a test failed before starting the app.
     */
    @After public void stop() { Game.stop(game); }

    /**
     * Deletes children first, because File.delete removes only empty directories.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    @Test public void engineFileCallsAndStartAssets() throws Exception {
        game = Game.start();
        File cache = new File(CoffeeShop.getCachePath());
        try (InputStream in = game.getAssets().open("cacert.pem")) {
            // The copy in the cache must match the packaged asset byte for byte.
            assertEquals(new String(in.readAllBytes(), UTF_8), Game.read(new File(cache, "cacert.pem")));
        }
        assertTrue(new File(cache, "engine.pack").isFile());

        File saves = new File(cache, "saves");
        saves.mkdirs();
        assertTrue(CoffeeShop.writeFile(new File(saves, "a.txt").getPath(), "first"));
        // A second write replaces the content rather than appending to it.
        assertTrue(CoffeeShop.writeFile(new File(saves, "a.txt").getPath(), "second"));
        assertEquals("second", Game.read(new File(saves, "a.txt")));
        // Returns false instead of creating the parent directory when it is absent.
        assertFalse(CoffeeShop.writeFile(new File(cache, "missing/a.txt").getPath(), "x"));

        Game.write(new File(saves, "deep/b.txt"), "b");
        File copy = new File(cache, "copy");
        CoffeeShop.copyDirectory(saves, copy);
        assertEquals("second", Game.read(new File(copy, "a.txt")));
        assertEquals("b", Game.read(new File(copy, "deep/b.txt")));
        // Empties the directory but keeps it, as the next two asserts check.
        CoffeeShop.deleteFile(copy);
        assertTrue(copy.isDirectory());
        assertEquals(0, copy.list().length);

        // The restore folder is on external storage, whatever the working directory.
        File restore = new File(game.getString(com.norrivik.thirdpartylibs.R.string.restore_folder));
        assertTrue(restore.getPath(), restore.getPath().startsWith("/sdcard/"));
        // Records whether the test is about to create the parent directory, so that cleanup
        // removes the parent only in that case and otherwise just the restore folder.
        boolean made = !restore.getParentFile().exists();
        File target = new File(cache, "restored");
        try {
            // Expected to succeed even before the restore folder holds anything.
            assertTrue(CoffeeShop.tryRestoreProgress(target.getPath()));
            Game.write(new File(restore, "progress/save.dat"), "progress");
            assertTrue(CoffeeShop.tryRestoreProgress(target.getPath()));
            assertEquals("progress", Game.read(new File(target, "progress/save.dat")));
            // The restored files are moved out, leaving the restore folder empty.
            assertEquals(0, restore.list().length);
        } finally {
            delete(made ? restore.getParentFile() : restore);
        }
    }

    @Test public void cacheWipedOnlyWhenMajorOrMinorVersionChanges() throws Exception {
        game = Game.start();
        File cache = new File(CoffeeShop.getCachePath());
        File stale = new File(cache, "stale.bin");
        File cert = new File(cache, "cacert.pem");
        long certLength = cert.length();

        Game.write(stale, "old");
        // Truncates the certificate copy; the equal lengths checked after each restart show that
        // start copies it again.
        Game.write(cert, "cut short");
        // A patch-level change from 1.0.0 keeps stale cache files.
        restartAs("1.0.7");
        assertTrue(stale.exists());
        assertEquals(certLength, cert.length());

        // A minor-level change removes them, and only major.minor is stored as the last version.
        restartAs("1.1.0");
        assertFalse(stale.exists());
        assertEquals(certLength, cert.length());
        assertEquals("1.1", game.getSharedPreferences("last_app_version", Context.MODE_PRIVATE).getString("last_app_version", null));
    }

    private void restartAs(String versionName) throws Exception {
        Game.stop(game);
        // Stops the old activity first, then edits the version name that the next start reads from
        // the package manager.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionName = versionName;
        game = Game.start();
    }
}
