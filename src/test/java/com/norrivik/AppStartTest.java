/*
 * Drives the real launch chain through AppStart.startApp with the expansion file present. It
 * checks that the last activity is the game, registered as the CoffeeShop instance, with its
 * bridges and payment ready. It then gives the game a surface and steps the shared controller
 * through pause, resume and destroy, waiting each time for the render thread's log line to show
 * that the step reached it.
 */
package com.norrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norrivik.coffeef2p.CoffeeF2P;
import com.norrivik.coffeeshop.CoffeeShopApplication;
import com.norrivik.payment.PaymentManager;
import com.norrivik.thirdpartylibs.CoffeeShop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A1: the start chain brings up the game with its parts wired, and the lifecycle reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startChainReachesTheGameWithItsPartsWired() throws Exception {
        CoffeeShop game = AppStart.startApp(true);

        assertTrue(RuntimeEnvironment.getApplication() instanceof CoffeeShopApplication);
        assertEquals(CoffeeF2P.class, game.getClass());
        assertEquals(game, CoffeeShop.getInstance());
        assertNotNull(CoffeeShop.getFacebookBridge());
        assertNotNull(CoffeeShop.getGooglePlayServicesClient());
        assertNotNull(CoffeeShop.getCCPABridge());
        assertTrue(PaymentManager.getInstance().isAvailable());
        assertNotNull(game.findViewById(com.norrivik.thirdpartylibs.R.id.splashScreen));

        AppStart.createSurface(game.getSurfaceView());
        AppStart.controller.pause();
        awaitLog("Execute: Pause render thread");
        AppStart.controller.resume();
        awaitLog("Execute: Resume render thread");
        AppStart.controller.pause().stop().destroy();
        awaitLog("Stop loop in render thread");
    }

    /**
     * Polls the captured log every 10 ms, up to 200 tries (about two seconds), because the render
     * thread logs on its own schedule. Only an exact message match counts, and running out of
     * tries fails the test.
     */
    private static void awaitLog(String message) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (ShadowLog.getLogs().stream().anyMatch(l -> message.equals(l.msg)))
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("never logged: " + message);
    }
}
