package com.norrivik.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrivik.downloader.DownloadFileFromURL;
import com.norrivik.thirdpartylibs.CoffeeShop;
import com.norrivik.thirdpartylibs.NativeDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** C6: downloads, from a local file:// URL and from a loopback port nobody listens on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.ShadowNativeDelegate.class)
public class DownloadTest {
    /** Counts the engine's loading-finished notices. */
    @Implements(NativeDelegate.class)
    public static class ShadowNativeDelegate {
        static volatile int finished;

        @Implementation protected static void onLoadingFinished() { finished++; }
    }

    private static final String REFUSED = "http://127.0.0.1:1/picture.png";
    private CoffeeShop game;
    private String source;

    @Before public void start() throws Exception {
        ShadowNativeDelegate.finished = 0;
        game = Game.start();
        File file = new File(game.getFilesDir(), "picture.png");
        Game.write(file, "picture");
        source = file.toURI().toString();
    }

    @After public void stop() { Game.stop(game); }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void downloadFileFetchesToThePath() throws Exception {
        File target = new File(game.getFilesDir(), "copy.png");
        CoffeeShop.downloadFile(source, target.getPath());
        await(() -> target.length() == 7);
        assertEquals("picture", Game.read(target));
    }

    @Test public void failuresLeaveNoFileAndPresentFilesStay() throws Exception {
        File refused = new File(game.getFilesDir(), "refused.png");
        File present = new File(game.getFilesDir(), "present.png");
        Game.write(present, "kept");
        CoffeeShop.downloadFile(REFUSED, refused.getPath());
        CoffeeShop.downloadFile(source, present.getPath());

        // The picture cache takes each friend's picture by id; one notice ends the batch.
        Map<String, String> pictures = new LinkedHashMap<>();
        pictures.put("1001", source);
        pictures.put("1002", REFUSED);
        new DownloadFileFromURL().execute(pictures);
        await(() -> ShadowNativeDelegate.finished == 1);

        File cache = new File(CoffeeShop.getCachePath());
        assertEquals("picture", Game.read(new File(cache, "1001")));
        assertFalse(new File(cache, "1002").exists());
        assertFalse(refused.exists());
        assertEquals("kept", Game.read(present));
    }
}
