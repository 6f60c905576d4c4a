/*
 * Tests payment handling by calling PaymentManager's billing callbacks directly with
 * BillingResult, ProductDetails and Purchase values built here, then checking what comes out. The
 * first test works through CoffeeShop's static payment calls and the shared PaymentManager
 * instance of a running game. There, ShadowShop records each engine callback and the thread it ran
 * on. The other tests build their own PaymentManager around a Recorder listener. ShadowJni
 * replaces the render call so the render thread keeps running.
 */
package com.norrivik.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.norrivik.AppStart;
import com.norrivik.mge.MGEJNIHelper;
import com.norrivik.mge.MGESurfaceView;
import com.norrivik.thirdpartylibs.CoffeeShop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaymentTest.ShadowShop.class, PaymentTest.ShadowJni.class})
public class PaymentTest {
    // Synchronized, because the render thread appends while the test thread reads and compares.
    static final List<String> engine = Collections.synchronizedList(new ArrayList<>());
    // Keeps each delivered SkuDetails in arrival order for the price checks.
    static final List<CoffeeShop.SkuDetails> skus = Collections.synchronizedList(new ArrayList<>());

    @Implements(CoffeeShop.class)
    public static class ShadowShop extends ShadowActivity {
        @Implementation
        protected void onSkuUpdateNative(CoffeeShop.SkuDetails item) {
            skus.add(item);
            // Each entry ends with the delivering thread's label from thread().
            engine.add("sku " + item.getProductId() + " " + thread());
        }

        @Implementation
        protected void onPurchaseNative(int state, Purchase purchase) {
            // A null purchase is written as "null", as for a cancelled purchase.
            engine.add("purchase " + state + " " + (purchase == null ? null : purchase.getOrderId())
                    + " " + thread());
        }
    }

    static String thread() {
        // Labels the render thread "gl" whatever its name, so asserts can tell it apart from the
        // main or test thread.
        return Thread.currentThread() instanceof MGESurfaceView.Render ? "gl" : Thread.currentThread().getName();
    }

    @Implements(MGEJNIHelper.class)
    public static class ShadowJni {
        @Implementation
        protected static boolean render(float deltaTime) {
            return true;
        }
    }

    // A one-time product priced at 1990000 micros, which is 1.99 in whole units since micros are
    // millionths, shown as "1,99 €".
    static ProductDetails inapp(String id) {
        return new ProductDetails(id, BillingClient.ProductType.INAPP, "Coins", "A bag",
                new ProductDetails.OneTimePurchaseOfferDetails(1990000, "EUR", "1,99 €"), null);
    }

    static ProductDetails subs(String id) {
        // Two pricing phases in two offers; the tests expect the first phase of the first offer
        // (4990000 micros in USD) and the token "offer-1", not the later phase or offer.
        ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(Arrays.asList(
                new ProductDetails.PricingPhase(4990000, "USD", "$4.99"),
                new ProductDetails.PricingPhase(9990000, "GBP", "£9.99")));
        return new ProductDetails(id, BillingClient.ProductType.SUBS, "VIP", "Monthly", null,
                Arrays.asList(new ProductDetails.SubscriptionOfferDetails("offer-1", phases),
                        new ProductDetails.SubscriptionOfferDetails("offer-2", phases)));
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static Purchase purchase(String order, int state) throws Exception {
        // The JSON carries the fields the tests read; purchaseState follows the billing library's
        // values, 1 for purchased and 2 for pending.
        return new Purchase("{\"purchaseToken\":\"t-" + order + "\",\"orderId\":\"" + order
                + "\",\"productIds\":[\"coins\"],\"purchaseState\":" + state + "}", "sig");
    }

    static void waitFor(int count) throws InterruptedException {
        // Polls for up to 2 s and returns quietly either way, so a shortfall shows in the assert
        // that follows.
        for (int i = 0; i < 200 && engine.size() < count; i++) {
            Thread.sleep(10);
        }
    }

    /** E1: the engine's payment calls on the running app, results on the GL thread. */
    @Test
    public void paymentJobFromRunningApp() throws Exception {
        CoffeeShop shop = AppStart.startApp(true);
        // The surface provides the render thread that results are expected on.
        AppStart.createSurface(shop.getSurfaceView());
        try {
            assertTrue(CoffeeShop.paymentSystemIsAvailable());
            assertTrue(CoffeeShop.paymentSystemQuerySku(new String[] {"coins"}, false));
            // Buying fails while no product details have arrived, even though the query call above
            // was accepted.
            assertFalse("no product is known unpaid", CoffeeShop.paymentSystemBuySku("coins"));
            CoffeeShop.paymentSystemCheckPendingPurchases();
            // Runs anything the pending-purchases check posted to the main looper before the quiet
            // period.
            shadowOf(Looper.getMainLooper()).idle();
            CoffeeShop.paymentSystemAcknowledge("tok");
            CoffeeShop.paymentSystemConsume("tok");
            // Gives a stray callback 200 ms to reach the engine before asserting that nothing
            // came.
            Thread.sleep(200);
            assertEquals("the stand-in has no products or purchases", Collections.emptyList(), engine);

            // The store answers with products (built here), then the user cancels the purchase.
            PaymentManager.getInstance().onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK),
                    new QueryProductDetailsResult(Arrays.asList(inapp("coins"), subs("vip"))));
            // Waits for the two sku callbacks from the answer.
            waitFor(2);
            // Now that "coins" is known, the buy starts a flow, which ends in the cancelled
            // purchase recorded below.
            assertTrue(CoffeeShop.paymentSystemBuySku("coins"));
            waitFor(3);
            // Skus arrive in the answer's order, then the purchase, all on the render thread.
            assertEquals(Arrays.asList("sku coins gl", "sku vip gl", "purchase " + PaymentListener.ResponseCode.USER_CANCELED + " null gl"), engine);

            CoffeeShop.SkuDetails coins = skus.get(0), vip = skus.get(1);
            assertEquals("1,99 €", coins.getPrice());
            assertEquals("EUR", coins.getPriceCurrencyCode());
            assertEquals(1990000, coins.getPriceAmountMicros());
            // The subscription's price comes from the first phase of its first offer, "$4.99" in
            // USD, not "£9.99".
            assertEquals("$4.99", vip.getPrice());
            assertEquals("USD", vip.getPriceCurrencyCode());
            assertEquals(4990000, vip.getPriceAmountMicros());
        } finally {
            // In finally, so the surface shuts down even when an assert fails.
            shop.getSurfaceView().preExit();
        }
    }

    static class Recorder implements PaymentListener {
        /**
         * Each listener call becomes "code:orderId" or "skus n".
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPurchase(int responseCode, Purchase purchase) {
            calls.add(responseCode + ":" + (purchase == null ? null : purchase.getOrderId()));
        }

        @Override
        public void onSkuUpdate(List<ProductDetails> skusDetails) {
            calls.add("skus " + skusDetails.size());
        }
    }

    /** Response codes, pending purchases, one call per purchase, null list. */
    @Test
    public void purchaseResultsMapToListenerCodes() throws Exception {
        Recorder rec = new Recorder();
        PaymentManager pm = new PaymentManager(RuntimeEnvironment.getApplication(), rec);
        List<Purchase> two = Arrays.asList(purchase("a", 1), purchase("b", 2));
        // Trace: OK with a (purchased) and b (pending) gives 0 and 2, one call each. An OK empty
        // list gives nothing, and OK with null gives 4. ITEM_ALREADY_OWNED gives 1 with the
        // purchase, USER_CANCELED gives 3, and DEVELOPER_ERROR gives 4 with purchase d. A query
        // answer of OK passes pending e as 2, while an ERROR answer drops f.
        pm.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), two);
        pm.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), new ArrayList<Purchase>());
        pm.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
        pm.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), Arrays.asList(purchase("c", 1)));
        pm.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        pm.onPurchasesUpdated(result(BillingClient.BillingResponseCode.DEVELOPER_ERROR), Arrays.asList(purchase("d", 2)));
        pm.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), Arrays.asList(purchase("e", 2)));
        pm.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.ERROR), Arrays.asList(purchase("f", 1)));
        assertEquals(Arrays.asList("0:a", "2:b", "4:null", "1:c", "3:null", "4:d", "2:e"), rec.calls);
    }

    /** Sku cache filled by the details answer, the subscription's first offer token, cache cleared on destroy. */
    @Test
    public void skuCacheAndSubscriptionOffer() throws Exception {
        // A bare Activity, built but not created, is enough as the context passed to buySky.
        Activity shop = Robolectric.buildActivity(Activity.class).get();
        Recorder rec = new Recorder();
        PaymentManager pm = new PaymentManager(shop, rec);
        pm.onCreate();
        // Nothing is cached yet, so the buy is refused.
        assertFalse(pm.buySky("vip", shop));
        pm.onProductDetailsResponse(result(BillingClient.BillingResponseCode.ERROR),
                new QueryProductDetailsResult(Arrays.asList(subs("vip"))));
        assertFalse("an error answer fills nothing", pm.buySky("vip", shop));
        // An OK answer with no products adds no onSkuUpdate call, so calls holds a single "skus
        // 1".
        pm.onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK),
                new QueryProductDetailsResult(new ArrayList<ProductDetails>()));
        pm.onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK),
                new QueryProductDetailsResult(Arrays.asList(subs("vip"))));
        ShadowLog.clear();
        assertTrue(pm.buySky("vip", shop));
        // The logged flow names the product and the first offer's token.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("launchBillingFlow [vip/offer-1]")));
        // "3:null" is the cancelled purchase that the launched flow ends in here, as in the first
        // test.
        assertEquals(Arrays.asList("skus 1", "3:null"), rec.calls);
        pm.onDestroy();
        // onDestroy empties the cache, so the same buy is refused again.
        assertFalse(pm.buySky("vip", shop));
    }

    /** A lost connection reconnects only while auto-reinitialise is on. */
    @Test
    public void reconnectOnlyWhileAutoReinitialise() throws Exception {
        PaymentManager pm = new PaymentManager(RuntimeEnvironment.getApplication(), new Recorder());
        // Before onCreate, a lost connection does not reconnect.
        pm.onBillingServiceDisconnected();
        pm.onCreate();
        pm.onBillingServiceDisconnected();
        // The 2.6 s waits give a delayed reconnect time to log before counting.
        Thread.sleep(2600);
        pm.onDestroy();
        // After onDestroy it stops reconnecting again, leaving exactly one logged reconnect.
        pm.onBillingServiceDisconnected();
        Thread.sleep(2600);
        long reconnects = ShadowLog.getLogs().stream().filter(l -> l.msg.equals("Reinitialize payment manager")).count();
        assertEquals(1, reconnects);
    }

    /** PaymentTransaction survives serialize/deserialize; an unset quantity reads back as null, and unset strings serialize. */
    @Test
    public void transactionRoundTrip() {
        PaymentTransaction t = new PaymentTransaction();
        t.paymentId = "GPA.1";
        t.paymentSystem = "google";
        t.quantity = 2;
        t.time = 1000;
        t.processingTime = 2000;
        t.consumeTime = 3000;
        t.internalId = 7;
        PaymentTransaction r = PaymentTransaction.deserialize(t.serialize());
        // customData was never set and reads back as "".
        assertEquals(Arrays.asList("GPA.1", "google", 2, 1000L, 2000L, 3000L, 7L, ""),
                Arrays.asList(r.paymentId, r.paymentSystem, r.quantity, r.time, r.processingTime, r.consumeTime, r.internalId, r.customData));
        PaymentTransaction other = new PaymentTransaction();
        other.paymentId = "GPA.0";
        // isInList returns the first match: r and t both carry "GPA.1", and r comes first.
        assertSame(r, PaymentTransaction.isInList(Arrays.asList(other, r, t), "GPA.1"));
        assertNull(PaymentTransaction.isInList(Arrays.asList(other, r), "GPA.2"));
        PaymentTransaction unset = new PaymentTransaction();
        // A transaction with nothing set does not survive the round trip; deserialize gives null.
        assertNull(PaymentTransaction.deserialize(unset.serialize()));
    }
}
