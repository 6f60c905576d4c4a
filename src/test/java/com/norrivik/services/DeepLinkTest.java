package com.norrivik.services;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.norrivik.coffeef2p.CoffeeF2P;
import com.norrivik.thirdpartylibs.CoffeeShop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

/** C5: links that open the game reach the engine only through the api host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeepLinkTest.ShadowCoffeeShop.class, DeepLinkTest.ShadowCoffeeF2P.class})
public class DeepLinkTest {
    /** Records what reaches the engine's setDeepLinkEncoded. */
    @Implements(CoffeeShop.class)
    public static class ShadowCoffeeShop extends ShadowActivity {
        static final List<String> links = new ArrayList<>();

        @Implementation protected boolean setDeepLinkEncoded(String query) {
            links.add(query);
            return true;
        }
    }

    /** Names the running class too, so a shadow looked up for it in an earlier test is not reused. */
    @Implements(CoffeeF2P.class)
    public static class ShadowCoffeeF2P extends ShadowCoffeeShop {}

    private CoffeeShop game;

    @Before public void start() throws Exception { game = Game.start(); }
    @After public void stop() { Game.stop(game); }

    /** Delivers the intent to the running game as Android does for its singleTask activity. */
    private List<String> open(Intent intent) {
        ShadowCoffeeShop.links.clear();
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(game, intent);
        return new ArrayList<>(ShadowCoffeeShop.links);
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test public void longCampaignLinkReachesEngine() {
        String campaign = "spring-sale-" + "x".repeat(34);
        assertEquals(List.of(campaign), open(view("mycafegame://?campaign=" + campaign)));
    }

    @Test public void onlyApiHostLinksPassTheirEncodedQuery() {
        Intent both = view("mycafegame://?campaign=" + "x".repeat(46))
                .putExtra("dynamic_link", "http://api.game-studio.example/?gift=coffee%20cup");
        assertEquals(List.of("gift=coffee%20cup"), open(both));
        assertEquals(List.of(), open(view("mycafegame://?campaign=" + "x".repeat(45))));
        assertEquals(List.of(), open(new Intent().putExtra("dynamic_link", "http://link.game-studio.example/?gift=1")));
    }
}
