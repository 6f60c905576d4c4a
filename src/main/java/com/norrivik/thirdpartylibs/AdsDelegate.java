/*
 * Connects the IronSource rewarded-video SDK to native code. init does nothing unless
 * CoffeeShop.getInstance() is non-null; otherwise it makes this object the rewarded-video and
 * impression listener, sets a user id built from the generated device id, starts the mediation and
 * ad-quality SDKs with consent granted, and loads the first video. SDK callbacks go to the native
 * static methods with moduleName as the source, and a new video is requested after each close or
 * reward. showVideo arms a one-shot flag, so only the first impression after a successful show is
 * reported with its revenue.
 */
package com.norrivik.thirdpartylibs;

import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

public class AdsDelegate implements LevelPlayRewardedVideoListener, ImpressionDataListener {

    private static  String TAG_NAME = "ADS_DELEGATE";
    private static String moduleName = "IronSourceMediation";
    /**
     * Shared by all instances. showVideo sets it when it starts a video, and onImpressionSuccess
     * clears it once it forwards an impression, so impressions with no show before them are logged
     * but not reported.
     */
    private static Boolean m_need_log_impression_data = false;

    private String getIronSourceId() {
        // For example, a generated id "abc" gives "mcabc"; init uses the same value for the
        // mediation and ad-quality user ids.
        return "mc" + CoffeeShop.getGeneratedDeviceId();
    }

    public void init() {
        Log.d(TAG_NAME, "[ADS] called init");

        CoffeeShop coffeeShop = CoffeeShop.getInstance();
        if (coffeeShop != null) {
            String deviceId = getIronSourceId();
            // Registered before the SDK starts and before fetchVideo below, so the load results
            // reach this object.
            IronSource.setLevelPlayRewardedVideoListener(this);
            IronSource.setUserId(deviceId);
            IronSource.init(coffeeShop, "YOUR_IRONSOURCE_APP_KEY");
            IntegrationHelper.validateIntegration(coffeeShop);
            IronSource.shouldTrackNetworkState(coffeeShop, true);
            IronSource.addImpressionDataListener(this);
            IronSource.setConsent(true);

            ISAdQualityConfig.Builder builder = new ISAdQualityConfig.Builder();
	        builder.setUserId(deviceId);
	        builder.setTestMode(false);

	        ISAdQualityConfig config = builder.build();

	        IronSourceAdQuality.getInstance().initialize(coffeeShop, "YOUR_IRONSOURCE_APP_KEY", config);

            IronSourceAdQuality.getInstance().setUserConsent(true);

            // Requests the first video; when one loads, onAdAvailable tells native code it is
            // ready.
            fetchVideo();
        }
    }

    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
        Log.d(TAG_NAME, "[ADS] called onImpressionSuccess");
        if (! m_need_log_impression_data)
        {
            return;
        }

        if (impressionData != null) {
            Log.d(TAG_NAME, "called onImpressionSuccess");
            Double revenue = impressionData.getRevenue();
            String instanceName = impressionData.getInstanceName();
            String adNetwork = impressionData.getAdNetwork();
            String placementName = impressionData.getAdUnit();
            // A missing revenue is sent as 0.0 because the native method takes a primitive double.
            onVideoImpressionData(moduleName, placementName, adNetwork, instanceName, revenue == null ? 0.0 : revenue);
            // Cleared only after a non-null impression, so a null impression leaves the report
            // pending for the next one.
            m_need_log_impression_data = false;
        }
    }

    @Override
    public void onAdAvailable(AdInfo adInfo) {
        Log.d(TAG_NAME, "[ADS] called onAdAvailable");
        if (CoffeeShop.getInstance() != null) {
            OnVideoAvailable(moduleName);
        }
    }

    @Override
    public void onAdUnavailable() {
        Log.d(TAG_NAME, "[ADS] called onAdUnavailable");
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        Log.d(TAG_NAME, "[ADS] called onAdOpened");
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        Log.d(TAG_NAME, "[ADS] called onAdClosed");
        if (CoffeeShop.getInstance() != null){
            onVideoHidden(moduleName);
            // Closing reloads so another video can be offered; onAdRewarded does the same after a
            // reward.
            fetchVideo();
        }
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        Log.d(TAG_NAME, "[ADS] called onAdRewarded " + placement);
        if (CoffeeShop.getInstance() != null){
            OnVideoComplete(moduleName);
            fetchVideo();
        }
    }

    @Override
    public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
        Log.d(TAG_NAME, "[ADS] called onAdShowFailed " + error);
        if (CoffeeShop.getInstance() != null){
            // A show failure is reported through the fetch-failure callback with the SDK's error
            // code.
            onFetchFailed(moduleName, error.getErrorCode());
        }
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        Log.d(TAG_NAME, "[ADS] called onAdClicked " + placement);
    }

    /**
     * These are implemented in native code, and each receives moduleName as sourceName.
     */
    public native static void OnVideoAvailable(final String sourceName);
    public native static void OnVideoComplete(final String sourceName);
    public native static void OnVideoCanceled(final String sourceName);
    public native static void onFetchFailed(final String sourceName, final int errorCode);
    public native static void onVideoHidden(final String sourceName);
    public native static void onVideoImpressionData(final String sourceName,
                                                    final String placementName,
                                                    final String networkName,
                                                    final String adId,
                                                    final double revenue);

    public static boolean isVideoAvailable() {
        Log.d(TAG_NAME, "[ADS] called isVideoAvailable");
        return IronSource.isRewardedVideoAvailable();
    }

    public static void fetchVideo() {
        Log.d(TAG_NAME, "[ADS] called fetchVideo");
        IronSource.loadRewardedVideo();
    }

    public static boolean showVideo(final String placementName) {
        Log.d(TAG_NAME, "[ADS] called showVideo " + placementName);
        // When nothing is loaded it returns false and leaves the flag untouched, so no impression
        // gets reported for this call.
        if (isVideoAvailable()){
            m_need_log_impression_data = true;
            IronSource.showRewardedVideo(placementName);
            return true;
        }
        return false;
    }
}
