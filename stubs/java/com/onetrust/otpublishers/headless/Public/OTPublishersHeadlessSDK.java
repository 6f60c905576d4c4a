// Stand-in for OneTrust's headless consent SDK: there is no consent server here, so the SDK
// keeps what it was started with and reports a started SDK to the callback.
package com.onetrust.otpublishers.headless.Public;

import android.content.Context;
import android.util.Log;

import com.onetrust.otpublishers.headless.Public.Response.OTResponse;

public class OTPublishersHeadlessSDK {
    private final Context mContext;
    private String mDomainId;
    private String mLanguage;

    public OTPublishersHeadlessSDK(Context context) {
        mContext = context;
    }

    public void startSDK(String storageLocation, String domainId, String languageCode, Object params, OTCallback callback) {
        mDomainId = domainId;
        mLanguage = languageCode;
        Log.d("OneTrust", "startSDK " + storageLocation + " " + domainId + " " + languageCode + " for " + mContext.getPackageName());
        callback.onSuccess(new OTResponse("success", 200, "SDK started for " + domainId + " (" + languageCode + ")", ""));
    }
}
