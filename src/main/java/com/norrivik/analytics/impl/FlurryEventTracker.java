/*
 * Forwards analytics events to FlurryAgent through the IEventTracker interface. trackEvent passes
 * its name and map through unchanged, while trackEcommerceEvent builds a string map under fixed
 * keys and sends it as an "ecommerce" event. Each call writes a debug log line before sending.
 */
package com.norrivik.analytics.impl;

import com.flurry.android.FlurryAgent;
import com.norrivik.analytics.IEventTracker;
import com.norrivik.thirdpartylibs.Log;

import java.util.HashMap;
import java.util.Map;

public class FlurryEventTracker implements IEventTracker {

	@Override
	public void trackEcommerceEvent(String transactionId, String currency, Double value, String sku, String appName, String cohortValue, String purchaseType) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("orderID", transactionId);
		parameters.put("categoryName", currency);
		// String concatenation turns the Double into text, so a null value is sent as "null"
		// instead of throwing.
		parameters.put("price", value + "");
		parameters.put("itemSKU", sku);
		parameters.put("itemName", appName);

		Log.d("FlurryEventTracker", " trackEcommerceEvent:ecommerce parameters:" + parameters);
		FlurryAgent.logEvent("ecommerce", parameters);
	}

	@Override
	public void trackEvent(String eventName, Map<String, String> parameters) {
		Log.d("FlurryEventTracker", " trackEvent:" + eventName + " params:" + parameters);
		FlurryAgent.logEvent(eventName, parameters);
	}

}
