package com.norrivik.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.norrivik.analytics.CustomReceiver;
import com.norrivik.analytics.EventLogAgent;
import com.norrivik.analytics.EventTracker;
import com.norrivik.analytics.impl.ComplexGameEvent;
import com.norrivik.analytics.impl.EventHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AnalyticsTest extends SocialBase {
    /**
     * Log tags looked up by logged.
     */
    private static final String FB = "AppEventsLogger", AF = "AppsFlyerLib";

    @Test
    public void gameEventsPurchasesAndReferrerReachTheTrackers() throws Exception {
        start();
        // 0x0C combines 0x04 and 0x08, so both trackers get the event.
        EventLogAgent.logEvent("level", new Object[] {"level_num", "4"}, 0x0C);
        // The price "1 234,5" is read as 1234.5, with the space dropped and the comma used as the
        // decimal point; the empty currency becomes USD.
        EventLogAgent.logEcommerceEvent("GPA.1", "bank", "1 234,5", "coins_pack", "Coins", "{}", "sig", "0", "");
        Context app = RuntimeEnvironment.getApplication();
        // Addressed to this package so the broadcast reaches the app's receiver, which stores the
        // referrer in adjust_preferences.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "adjust_reftag%3Dc0ffee"));
        idle();

        assertTrue(logged(FB, "event level ", "level_num=4"));
        // A level event is also sent as the standard level-achieved and tutorial-completion
        // events.
        assertTrue(logged(FB, "event fb_mobile_level_achieved", "fb_level=4"));
        assertTrue(logged(FB, "event fb_mobile_tutorial_completion"));
        assertTrue(logged(FB, "event ecommerce value 1234.5", "itemSKU=coins_pack"));
        assertTrue(logged(FB, "event fb_mobile_purchase value 1234.5", "fb_currency=USD"));
        assertTrue(logged(AF, "event level {level_num=4}"));
        assertTrue(logged(AF, "event af_purchase", "af_price=1234.5", "af_currency=USD", "af_order_id=GPA.1"));
        assertEquals("adjust_reftag%3Dc0ffee", app.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE)
                .getString("install_referrer", null));
    }

    @Test
    public void serviceMaskPairsAndPricesDecideWhatIsSent() {
        EventTracker.initInstance(RuntimeEnvironment.getApplication());
        EventLogAgent.logEvent("to_af", new Object[] {"k", "v"}, 0x04);
        EventLogAgent.logEvent("to_fb", new Object[] {"k", "v"}, 0x08);
        // A zero mask sends to no tracker.
        EventLogAgent.logEvent("to_none", new Object[] {"k", "v"}, 0);
        // An odd item count drops the event for every tracker.
        EventLogAgent.logEvent("odd", new Object[] {"k"}, 0x0C);
        // A repeated key keeps the last value, here 2.
        EventLogAgent.logEvent("twice", new Object[] {"k", "1", "k", "2"}, 0x04);
        assertTrue(logged(AF, "event to_af") && !logged(FB, "to_af"));
        assertTrue(logged(FB, "event to_fb") && !logged(AF, "to_fb"));
        assertFalse(logged(AF, "to_none") || logged(FB, "to_none") || logged(AF, "odd") || logged(FB, "odd"));
        assertTrue(logged(AF, "event twice {k=2}"));

        ShadowLog.clear();
        // "abc" is not a price, so no purchase is sent.
        EventLogAgent.logEcommerceEvent("o1", "bank", "abc", "sku", "Coins", "{}", "sig", "0", "");
        // The last two arguments, "3,75" and EUR, replace the price 2,5 and the default currency.
        EventLogAgent.logEcommerceEvent("o2", "bank", "2,5", "sku", "Coins", "{}", "sig", "3,75", "EUR");
        assertFalse(logged(AF, "o1") || logged(FB, "o1"));
        assertTrue(logged(AF, "event af_purchase", "af_price=3.75", "af_currency=EUR", "af_order_id=o2"));
        assertTrue(logged(FB, "event fb_mobile_purchase value 3.75", "fb_currency=EUR"));

        // Names that fit a pattern map to the complex event with the number replaced by XX;
        // level_12 fits none.
        assertEquals(ComplexGameEvent.xp_level_XX, EventHelper.getComplexEvent("xp_level_12"));
        assertEquals(ComplexGameEvent.FIRST_m_coins_XX_level, EventHelper.getComplexEvent("FIRST_m_coins_3_level"));
        assertNull(EventHelper.getComplexEvent("level_12"));
    }

    @Test
    public void adjustReftagReferrerIsRewrittenAfterAdjustGotIt() {
        Context app = RuntimeEnvironment.getApplication();
        Intent adjust = new Intent().putExtra("referrer", "adjust_reftag%3Dc0ffee");
        Intent other = new Intent().putExtra("referrer", "utm_source%3Dgoogle");
        // The receiver rewrites the referrer extra in the intent it is given.
        new CustomReceiver().onReceive(app, adjust);
        new CustomReceiver().onReceive(app, other);

        // adjust_reftag%3DX becomes utm_source%3Dadjust%26utm_medium%3DX; other referrers stay
        // unchanged.
        assertEquals("utm_source%3Dadjust%26utm_medium%3Dc0ffee", adjust.getStringExtra("referrer"));
        assertEquals("utm_source%3Dgoogle", other.getStringExtra("referrer"));
        assertTrue(logged("Adjust", "install referrer adjust_reftag%3Dc0ffee"));
    }
}
