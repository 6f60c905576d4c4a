// Stand-in for IronSource's IronSourceAdQuality: keeps its settings and consent and logs them
// (there are no ads here to watch).
package com.ironsource.adqualitysdk.sdk;

import android.content.Context;
import android.util.Log;

public class IronSourceAdQuality {
    private static final IronSourceAdQuality instance = new IronSourceAdQuality();
    private ISAdQualityConfig config;
    private boolean userConsent;

    public static IronSourceAdQuality getInstance() {
        return instance;
    }

    /**
     * Only stores config and logs, unlike the real SDK, which starts ad monitoring here.
     */
    public synchronized void initialize(Context context, String appKey, ISAdQualityConfig config) {
        this.config = config;
        Log.d("IronSourceAdQuality", "initialised for " + appKey + ", user " + config.getUserId()
                + (config.isTestMode() ? " (test mode)" : ""));
    }

    public synchronized void setUserConsent(boolean consent) {
        userConsent = consent;
        Log.d("IronSourceAdQuality", "user consent " + consent);
    }

    public synchronized boolean getUserConsent() {
        return userConsent;
    }
}
