package com.norrivik.thirdpartylibs;

import android.app.Activity;

import com.onetrust.otpublishers.headless.Public.OTCallback;
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK;

/**
 * CCPA consent: starts the OneTrust SDK for the game's domain in the device's language and
 * reports the result through the callback it is given.
 */
public class CCPA {
	private static final String STORAGE_LOCATION = "cdn.cookielaw.org";
	private static final String DOMAIN_ID = "YOUR_ONETRUST_DOMAIN_ID";

	public CCPA(Activity activity, OTCallback callback)
	{
		Log.d("CCPA", "start " + DOMAIN_ID);
		new OTPublishersHeadlessSDK(activity).startSDK(STORAGE_LOCATION, DOMAIN_ID, activity.getResources().getConfiguration().locale.getLanguage(), null, callback);
	}
}
