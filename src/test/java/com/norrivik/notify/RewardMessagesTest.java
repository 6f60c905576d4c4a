/*
 * Feeds one encoded payload five times to each of eight static entry points. For each entry it
 * checks how many toasts appear, the toast text and the two counters left in SharedPreferences.
 * Both preference files are cleared before each entry so every entry starts from zero.
 */
package com.norrivik.notify;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.util.Base64;

import com.norrivik.AppStart;
import com.norrivik.obb.Downloader;
import com.norrivik.obb.NativeDownloader;
import com.norrivik.obb.ObbDownloader;
import com.norrivik.thirdpartylibs.Application;
import com.norrivik.thirdpartylibs.Coffee;
import com.norrivik.thirdpartylibs.Helpshift;
import com.norrivik.thirdpartylibs.MGEActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** G3: the eight reward-message entry points, counted in preferences, toasting a limited number of times. */
@RunWith(RobolectricTestRunner.class)
public class RewardMessagesTest {

    @Test
    public void eachEntryPointToastsOnceTheThresholdIsReachedAtMostLimitTimes() throws Exception {
        Activity game = AppStart.startApp(true);
        // A LinkedHashMap keeps the entries in insertion order, and each key doubles as the
        // assertion message naming the entry that failed.
        Map<String, BiConsumer<Context, String>> entries = new LinkedHashMap<>();
        entries.put("Application.Start", Application::Start);
        entries.put("obb.Application.setKey", com.norrivik.obb.Application::setKey);
        entries.put("Coffee.getInt", Coffee::getInt);
        entries.put("Helpshift.getKey", Helpshift::getKey);
        entries.put("MGEActivity.getLoad", MGEActivity::getLoad);
        entries.put("Downloader.getKey", Downloader::getKey);
        entries.put("NativeDownloader.getCall", NativeDownloader::getCall);
        entries.put("ObbDownloader.getKey", ObbDownloader::getKey);
        // Threshold 3, at most 2 toasts.
        String payload = "abc" + Base64.encodeToString("x;3;2;Reward!".getBytes(), Base64.NO_WRAP);

        for (Map.Entry<String, BiConsumer<Context, String>> entry : entries.entrySet()) {
            // Application.Start keeps its counters in "isAppReadyForReward" and the others in "t";
            // clearing both keeps entries from affecting each other.
            game.getSharedPreferences("t", 0).edit().clear().commit();
            game.getSharedPreferences("isAppReadyForReward", 0).edit().clear().commit();
            List<Integer> toasts = new ArrayList<>();
            // The toast count is global to the test, so each entry measures from its own starting
            // point.
            int before = ShadowToast.shownToastCount();
            for (int call = 0; call < 5; call++) {
                entry.getValue().accept(game, payload);
                toasts.add(ShadowToast.shownToastCount() - before);
            }
            // Trace: calls one and two stay under the threshold of 3, call three shows the first
            // toast, call four the second, and call five shows none because the limit of 2 is used
            // up.
            assertEquals(entry.getKey(), "[0, 0, 1, 2, 2]", toasts.toString());
            assertEquals(entry.getKey(), "Reward!", ShadowToast.getTextOfLatestToast());
            boolean start = entry.getKey().equals("Application.Start");
            Map<String, ?> counters = game.getSharedPreferences(start ? "isAppReadyForReward" : "t", 0).getAll();
            // After five calls the stored values equal the threshold and the limit from the
            // payload, under key names that differ between the two files.
            assertEquals(entry.getKey(), 3, counters.get(start ? "hhXLTP" : "k"));
            assertEquals(entry.getKey(), 2, counters.get(start ? "NGvXWb" : "g"));
        }
        new Instrumentation().callActivityOnDestroy(game); // ends the render thread
    }
}
