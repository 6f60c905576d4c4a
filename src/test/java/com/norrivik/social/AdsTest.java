/*
 * Unit tests of AdsDelegate, the bridge between the ironSource rewarded-video callbacks and the
 * engine. Each engine call is recorded as a line in calls, inherited from SocialBase, and tagged
 * with the mediation source name. One test drives the delegate held by a started game, and the
 * other drives a fresh delegate with the static impression flag set through reflection.
 */
package com.norrivik.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.norrivik.thirdpartylibs.AdsDelegate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class AdsTest extends SocialBase {
    /**
     * Source name that appears in every recorded engine call.
     */
    private static final String SOURCE = "IronSourceMediation";

    @Test
    public void rewardedVideoCallbacksReachTheEngine() throws Exception {
        start();
        idle();
        // Start-up reports no video, so showVideo refuses.
        assertTrue(logged("ADS_DELEGATE", "called onAdUnavailable"));
        assertFalse(AdsDelegate.isVideoAvailable());
        assertFalse(AdsDelegate.showVideo("DailyBonus"));

        AdsDelegate ads = ReflectionHelpers.getField(game, "mAdsDelegate");
        // Drops the entries made during start-up, so only the callbacks below are compared.
        calls.clear();
        ads.onAdAvailable(new AdInfo("x"));
        ads.onAdOpened(new AdInfo("x"));
        ads.onAdRewarded(new Placement("DailyBonus", "coins", 5), new AdInfo("x"));
        ads.onAdClosed(new AdInfo("x"));
        ads.onAdShowFailed(new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "none"), new AdInfo("x"));

        // Opened records nothing; rewarded becomes complete, closed becomes hidden, and the error
        // code of the show failure is passed on.
        assertEquals(Arrays.asList("available " + SOURCE, "complete " + SOURCE, "hidden " + SOURCE,
                "failed " + SOURCE + " 509"), calls);
    }

    @Test
    public void impressionDataIsReportedOnceAfterAShowOnly() throws Exception {
        AdsDelegate ads = new AdsDelegate();
        ImpressionData data = new ImpressionData(new JSONObject()
                .put("adUnit", "rewarded_video").put("adNetwork", "unity").put("instanceName", "bidding"));
        // Ignored while the static flag is unset.
        ads.onImpressionSuccess(data);
        // As after showVideo of an available video.
        ReflectionHelpers.setStaticField(AdsDelegate.class, "m_need_log_impression_data", true);
        // The flag is used up by the first report, so only one of these two calls is recorded.
        ads.onImpressionSuccess(data);
        ads.onImpressionSuccess(data);

        // The revenue is 0.0 because the impression data carries none.
        assertEquals(Arrays.asList("impression " + SOURCE + " rewarded_video unity bidding 0.0"), calls);
    }
}
