/*
 * Keeps a small pool of rewarded ads loading and promotes one loaded ad into mRewardedAd for
 * showing, reporting outcomes to native code through static native methods posted to the GL
 * thread. init must run first: it creates mAdsPool, sets consent on several mediation networks,
 * initializes MobileAds and then fills the pool. updateVideoState, posted to the UI thread, moves
 * a loaded pool ad into mRewardedAd, sets mIsAdAvailable, and tops the pool back up to POOL_SIZE.
 * Load completion, load failure, ad close and show failure all call updateVideoState again, so
 * promotion and refilling follow every change of state.
 */
package com.norrivik.thirdpartylibs;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.android.ads.mediationtestsuite.MediationTestSuite;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class FyberDelegate {
    /**
     * Log tag shared by every message in this class.
     */
    static  String TAG_NAME ="ADMOB_NETWORK";

    /**
     * This is true only after a loaded ad has been moved into mRewardedAd. It is reset when that
     * ad closes or fails to show.
     */
    Boolean mIsAdAvailable = false;
    /**
     * The ad held for showing, taken out of the pool; null means none is ready. Up to POOL_SIZE +
     * 1 ads can exist at once.
     */
    RewardedAd mRewardedAd = null;
    /**
     * Number of ads kept in the pool in addition to the one held in mRewardedAd.
     */
    static final int POOL_SIZE = 2;
    /**
     * Null until init runs; updateVideoState and the load callbacks dereference it without a
     * check.
     */
    ArrayList<RewardedAd> mAdsPool = null;

    public static native void OnVideoAvailable();
    public static native void OnVideoComplete();
    public static native void OnVideoCanceled();
    public static native void onFetchFailed();

    /**
     * Reads only the flag, which the UI thread writes in updateVideoState and the rewarded-ad
     * callbacks.
     */
    boolean isVideoLoaded()
    {
        return mIsAdAvailable;
    }

    /**
     * Does not start a load itself; it asks updateVideoState to promote a loaded ad and refill the
     * pool.
     */
    void loadVideo()
    {
        updateVideoState();
    }

    /**
     * The work is posted to the UI thread, so it is not done when this returns. Every access goes
     * through CoffeeShop.getInstance(), so it acts on whatever delegate the current instance
     * holds.
     */
    static void updateVideoState()
    {
        CoffeeShop coffeeShop = CoffeeShop.getInstance();

        if(coffeeShop != null) {
            coffeeShop.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside run() because the runnable executes later, after the
                    // state may have changed.
                    if(coffeeShop != null && coffeeShop.getFyberDelegate() != null) {
                        // Promotes only while the slot is empty, so a held, unshown ad is never
                        // replaced. For example, pool [A loading, B loaded] promotes B, leaving
                        // [A], and the refill below then adds C.
                        if (coffeeShop.getFyberDelegate().mRewardedAd == null) {
                            Iterator<RewardedAd> iterator = coffeeShop.getFyberDelegate().mAdsPool.iterator();
                            while (iterator.hasNext()) {
                                RewardedAd ad = iterator.next();
                                if (ad.isLoaded()) {
                                    coffeeShop.getFyberDelegate().mRewardedAd = ad;
                                    coffeeShop.getFyberDelegate().mAdsPool.remove(ad);
                                    coffeeShop.getFyberDelegate().mIsAdAvailable = true;
                                    Log.d(TAG_NAME, "updateVideoState mRewardedAd is ready");
                                    // The break is required: calling remove on the list and then
                                    // continuing with the same iterator would throw
                                    // ConcurrentModificationException.
                                    break;
                                }
                            }
                        }
                        else{
                            Log.d(TAG_NAME, "updateVideoState thiz.getFyberDelegate().mRewardedAd != null");
                        }

                        // keep the pool filled with ads that are loading
                        while (coffeeShop.getFyberDelegate().mAdsPool.size() < POOL_SIZE) {
                            RewardedAd ad = coffeeShop.getFyberDelegate().createAndLoadRewardedAd();
                            coffeeShop.getFyberDelegate().mAdsPool.add(ad);
                            Log.d(TAG_NAME, "updateVideoState video added to pool");
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts an asynchronous load whose result arrives through the callback. The callback is given
     * this ad so that a failure removes exactly this ad from the pool.
     */
    RewardedAd createAndLoadRewardedAd() {
        CoffeeShop coffeeShop = CoffeeShop.getInstance();
        if(coffeeShop != null) {
            RewardedAd rewardedAd = new RewardedAd(coffeeShop,"YOUR_ADMOB_REWARDED_AD_UNIT_ID");
            RewardedAdLoadCallback adLoadCallback = new
                    ExtendedRewardedAdLoadCallback(rewardedAd);
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
            return rewardedAd;
        }
        return null;
    }

    /**
     * Consent for AdColony, Unity, AppLovin and Vungle is set before MobileAds.initialize, so it
     * is already in place when initialization starts.
     */
    public void init()
    {
        CoffeeShop coffeeShop = CoffeeShop.getInstance();
        if(coffeeShop != null)
        {
            mAdsPool = new ArrayList<>();
            AdColonyAppOptions adColonyAppOptions = AdColonyMediationAdapter.getAppOptions();
            adColonyAppOptions.setGDPRConsentString("1");
            adColonyAppOptions.setGDPRRequired(true);
            final MetaData myData = new MetaData(coffeeShop);
            myData.set("gdpr.consent", true);
            myData.commit();
            AppLovinPrivacySettings.setHasUserConsent(true, coffeeShop);
            VungleConsent.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");

            // Captured so that the completion listener can detect whether getInstance() has
            // changed by the time initialization finishes.
            final CoffeeShop thiz = CoffeeShop.getInstance();

            MobileAds.initialize(coffeeShop, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d(TAG_NAME,"onInitializationComplete");
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.d(TAG_NAME,String.format(
                                "Adapter name: %s, Status: %s, Description: %s, Latency: %d",
                                adapterClass, status.getInitializationState().toString(),
                                status.getDescription(), status.getLatency()));
                    }

                    // If another CoffeeShop instance has replaced the captured one, this
                    // delegate's pool is left unfilled.
                    if(thiz == CoffeeShop.getInstance()) {
                        // Fills the pool directly on the listener's thread, then calls
                        // updateVideoState. The loads have only just begun, so promotion usually
                        // happens later, when onRewardedAdLoaded calls updateVideoState again.
                        while (mAdsPool.size() < POOL_SIZE) {
                            RewardedAd ad = createAndLoadRewardedAd();
                            mAdsPool.add(ad);
                        }
                        FyberDelegate.updateVideoState();
                    }
                }
            });
        }
    }


    /**
     * Returns false when there is no CoffeeShop instance; otherwise it returns the delegate's
     * mIsAdAvailable flag.
     */
    static boolean isVideoAvailable()
    {
        if(CoffeeShop.getInstance() != null) {
            return CoffeeShop.getInstance().getFyberDelegate().isVideoLoaded();
        }
        return false;
    }

    /**
     * Opens the mediation test suite on the UI thread.
     */
    public static void showTestAdsView()
    {
        final CoffeeShop coffeeShop = CoffeeShop.getInstance();
        if(coffeeShop != null) {
            coffeeShop.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MediationTestSuite.launch(CoffeeShop.getInstance());
                }
            });
        }
    }


    /**
     * Static entry point that forwards to the current delegate's loadVideo.
     */
    public static void fetchVideo()
    {
        if(CoffeeShop.getInstance() != null) {
            CoffeeShop.getInstance().getFyberDelegate().loadVideo();
        }
    }

    /**
     * The return value is computed right after posting, before the show runs, so it reflects
     * availability at call time rather than the outcome of showing. If mRewardedAd is null, show
     * throws; the exception is caught and only logged, and no native callback follows.
     */
    public static boolean showVideo() {
        final CoffeeShop coffeeShop = CoffeeShop.getInstance();
        if(coffeeShop != null) {
            coffeeShop.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(coffeeShop.getFyberDelegate() != null) {
                        try {
                            coffeeShop.getFyberDelegate().mRewardedAd.show(coffeeShop, rewardedAdCallback);
                        } catch (Exception e) {
                            Log.d(TAG_NAME,"showVideo throw exception " + e.getMessage());
                        }
                    }
                }
            });

            return isVideoAvailable();
        }
        return false;

        }

    /**
     * A single static callback serves every shown ad and reaches the delegate through
     * CoffeeShop.getInstance() rather than holding a reference to it.
     */
    static RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            // Ad opened.
            Log.d(TAG_NAME,"onRewardedAdOpened was called");
        }

        @Override
        public void onRewardedAdClosed() {
            // Ad closed.
            Log.d(TAG_NAME,"onRewardedAdClosed was called");
            // Clearing the slot and the flag lets the following updateVideoState promote the next
            // loaded ad from the pool.
            final CoffeeShop thiz = CoffeeShop.getInstance();
            if(thiz != null && thiz.getFyberDelegate() != null) {
                thiz.getFyberDelegate().mRewardedAd = null;
                thiz.getFyberDelegate().mIsAdAvailable = false;
            }
            updateVideoState();
        }

        @Override
        public void onUserEarnedReward(RewardItem reward) {
            Log.d(TAG_NAME,"onUserEarnedReward was called");
            final CoffeeShop coffeeShop = CoffeeShop.getInstance();
            if(coffeeShop != null) {
                // The reward is forwarded to the GL thread so that the native OnVideoComplete runs
                // there.
                coffeeShop.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        OnVideoComplete();
                    }
                });
            }
        }

        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            // Ad failed to display
            Log.d(TAG_NAME,"onRewardedAdFailedToShow was called");
            final CoffeeShop coffeeShop = CoffeeShop.getInstance();
            if(coffeeShop != null && coffeeShop.getFyberDelegate() != null) {
                // The failed ad is dropped instead of being retried. Native code is told through
                // onFetchFailed, and updateVideoState then promotes or refills.
                coffeeShop.getFyberDelegate().mRewardedAd = null;
                coffeeShop.getFyberDelegate().mIsAdAvailable = false;
                coffeeShop.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        onFetchFailed();
                    }
                });

            }
            updateVideoState();
        }

    };

    /**
     * Inner class whose own mRewardedAd shadows the outer field: here it is the ad being loaded,
     * not the one held for showing.
     */
    class ExtendedRewardedAdLoadCallback extends RewardedAdLoadCallback
    {
        private RewardedAd mRewardedAd;
        ExtendedRewardedAdLoadCallback(RewardedAd rewardedAd)
        {
            mRewardedAd = rewardedAd;
        }

        @Override
        public void onRewardedAdLoaded() {
            Log.d(TAG_NAME,"onRewardedAdLoaded was called");
            // Any successful load triggers promotion, which succeeds only if the slot is currently
            // empty.
            updateVideoState();
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            Log.d(TAG_NAME,"onRewardedAdFailedToLoad was called");
            final CoffeeShop coffeeShop = CoffeeShop.getInstance();
            if(coffeeShop != null && coffeeShop.getFyberDelegate() != null)
            {
                // Removing the failed ad shrinks the pool so that the following refill replaces
                // it; for example, [A failed, B] becomes [B] and then [B, C].
                coffeeShop.getFyberDelegate().mAdsPool.remove(mRewardedAd);
                }
            updateVideoState();
        }
    }

}
