/*
 * Robolectric tests of the engine's file downloads from three kinds of source: a local file URI
 * that succeeds, a loopback port with no listener, and a socket server that sends part of a
 * chunked reply and then closes its output. Each test starts the game through Game and writes a
 * seven-byte picture into the files directory. It then polls the main looper until the copy
 * reaches its length or the shadowed loading-finished notice has been counted. The second test
 * checks that failed single downloads and failed ids in a batch leave no file, and that a download
 * onto an existing file leaves it unchanged.
 */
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
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** C6: downloads, from a local file:// URL, a loopback port nobody listens on and one that drops. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.ShadowNativeDelegate.class)
public class DownloadTest {
    /** Counts the engine's loading-finished notices. */
    @Implements(NativeDelegate.class)
    public static class ShadowNativeDelegate {
        /**
         * Static, so it outlives a test and is reset in start; volatile, so each read in await
         * sees the latest write.
         */
        static volatile int finished;

        /**
         * Stands in for the engine's native notice, letting a test wait for the end of a batch by
         * counting calls.
         */
        @Implementation protected static void onLoadingFinished() { finished++; }
    }

    /**
     * Port 1 on the loopback address, where the tests expect no listener, so the connection is
     * refused.
     */
    private static final String REFUSED = "http://127.0.0.1:1/picture.png";
    private CoffeeShop game;
    private String source;
    private ServerSocket server;
    /**
     * Sockets accepted by the dropping server, closed in stop after the server itself.
     */
    private final List<Socket> held = new ArrayList<>();

    @Before public void start() throws Exception {
        ShadowNativeDelegate.finished = 0;
        game = Game.start();
        File file = new File(game.getFilesDir(), "picture.png");
        // The seven UTF-8 bytes of "picture" are the length that downloadFileFetchesToThePath
        // waits for.
        Game.write(file, "picture");
        source = file.toURI().toString();
    }

    @After public void stop() throws Exception {
        Game.stop(game);
        // The server exists only in tests that called dropping.
        if (server != null) server.close();
        for (Socket s : held) s.close();
    }

    /** Serves the first chunk of a picture, then the connection drops before the rest. */
    private String dropping() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the returned URL.
        server = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    held.add(s); // kept open, so the unread request draws no reset
                    // The header announces chunked transfer and one 4-byte chunk follows, with no
                    // closing zero-length chunk, so the body ends before a reader expects it to.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\npict\r\n".getBytes());
                    // Half-closes the socket, so the client reads end of stream while the
                    // connection stays open.
                    s.shutdownOutput();
                }
            } catch (Exception e) { }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/picture.png";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks up to 100 times with 20 ms sleeps, about two seconds in all, running queued
        // main-looper tasks each round so that callbacks posted there can run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition never held within the allowed rounds.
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
        File dropped = new File(game.getFilesDir(), "dropped.png");
        String drops = dropping();
        Game.write(present, "kept");
        CoffeeShop.downloadFile(REFUSED, refused.getPath());
        CoffeeShop.downloadFile(drops, dropped.getPath());
        // The source works, but present.png already holds "kept", and the final assert expects it
        // to keep that content.
        CoffeeShop.downloadFile(source, present.getPath());

        // The picture cache takes each friend's picture by id; one notice ends the batch.
        Map<String, String> pictures = new LinkedHashMap<>();
        pictures.put("1001", source);
        pictures.put("1002", REFUSED);
        pictures.put("1003", drops);
        // Three ids in insertion order: one that succeeds, one refused and one dropped part way.
        new DownloadFileFromURL().execute(pictures);
        // A single notice is expected for the whole batch, not one per id.
        await(() -> ShadowNativeDelegate.finished == 1);

        File cache = new File(CoffeeShop.getCachePath());
        assertEquals("picture", Game.read(new File(cache, "1001")));
        assertFalse(new File(cache, "1002").exists());
        assertFalse(new File(cache, "1003").exists());
        assertFalse(refused.exists());
        assertFalse(dropped.exists());
        assertEquals("kept", Game.read(present));
    }
}
