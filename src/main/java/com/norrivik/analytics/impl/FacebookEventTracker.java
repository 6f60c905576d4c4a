/*
 * Forwards events to Facebook's AppEventsLogger and answers to bit 0x08 of EventTracker's service
 * mask. trackEvent first logs the raw event with all its parameters. If the name is exactly a
 * GameEvent constant, it then logs a second, mapped Facebook event built from specific parameter
 * keys. trackEcommerceEvent picks a price and currency, then logs a custom "ecommerce" event
 * followed by a purchase. Exceptions from missing or unparsable parameters are not caught here;
 * they reach EventTracker's catch, after any event already logged in the call has gone out.
 */
package com.norrivik.analytics.impl;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.norrivik.analytics.IEventTracker;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FacebookEventTracker implements IEventTracker {

    /**
     * Created once, in the constructor, from the context EventTracker supplies, and reused for
     * every event.
     */
    AppEventsLogger logger;

	public FacebookEventTracker(Context context) {
        this.logger = AppEventsLogger.newLogger(context);
    }

    @Override
    public void trackEvent(String name, Map<String, String> params) {
        Log.d("FacebookEventTracker", " trackEvent:"+name+" params:"+params);

		Bundle fb_parameters = new Bundle();
		for (String key: params.keySet()) {
			fb_parameters.putString(key, params.get(key));
		}
		logger.logEvent(name, fb_parameters);

		// A fresh Bundle keeps the raw parameters out of the mapped event.
		fb_parameters = new Bundle();
		GameEvent event = EventHelper.getSimpleEvent(name);
		// Names that are not a GameEvent constant stop here, after only the raw event was logged.
		if (event == null) {
			return;
		}

		switch(event) {
			case bind_profile:
				fb_parameters.putString("fb_registration_method", params.get("service"));
				logger.logEvent("fb_mobile_complete_registration", fb_parameters);
				break;

			case five_lvl_with_facebook:
				logger.logEvent("fb_mobile_add_payment_info");
				break;

			case level:
				// If level_num is missing, level is null and level.equals throws, but only after
				// fb_mobile_level_achieved has been logged.
				String level = params.get("level_num");
				fb_parameters.putString("fb_level", level);
				logger.logEvent("fb_mobile_level_achieved", fb_parameters);
				// This is a string comparison, so only the exact text "4" triggers the tutorial
				// event; "04" does not.
				if(level.equals("4")) {
					// A new Bundle, so fb_level is not sent with the tutorial event.
					fb_parameters = new Bundle();
					fb_parameters.putInt("fb_success", 1);
					logger.logEvent("fb_mobile_tutorial_completion", fb_parameters);
				}
				break;

			case achievement:
				fb_parameters.putString("fb_description", params.get("achieve_id"));
				logger.logEvent("fb_mobile_achievement_unlocked", fb_parameters);
				break;

			case offer_click: {
				String purchaseId = params.get("purchase_id");
				String packageId = params.get("package_id");
				String currency = params.get("currency");
				String price = params.get("item_price");
				// Locale.US keeps a dot as the decimal separator, and %f gives six decimals:
				// package "gold" at "0.99" yields
				// [{"id":"gold","quantity":1,"item_price":0.990000}]. A missing or non-numeric
				// item_price throws here, before anything is put in the Bundle.
				String content = String.format(Locale.US, "[{\"id\":\"%s\",\"quantity\":1,\"item_price\":%f}]", packageId, Float.parseFloat(price));
				fb_parameters.putString("fb_content_type", "product");
				fb_parameters.putString("fb_content_id", purchaseId);
				fb_parameters.putString("fb_currency",currency);
				fb_parameters.putString("fb_content", content);
				// The price is parsed a second time as a double to serve as the event's value to
				// sum.
				logger.logEvent("fb_mobile_content_view", Double.parseDouble(price), fb_parameters);
				break;
			}

			// Builds the same fields as offer_click and logs the same Facebook event.
			case start_purchase_info_step: {
				String purchaseId = params.get("purchase_id");
				String packageId = params.get("package_id");
				String currency = params.get("currency");
				String price = params.get("item_price");
				String content = String.format(Locale.US, "[{\"id\":\"%s\",\"quantity\":1,\"item_price\":%f}]", packageId, Float.parseFloat(price));
				fb_parameters.putString("fb_content_type", "product");
				fb_parameters.putString("fb_content_id", purchaseId);
				fb_parameters.putString("fb_currency",currency);
				fb_parameters.putString("fb_content", content);
				logger.logEvent("fb_mobile_content_view", Double.parseDouble(price), fb_parameters);
				break;
			}

			case start_purchase: {
				String purchaseId = params.get("purchase_id");
				String packageId = params.get("package_id");
				String currency = params.get("currency");
				String price = params.get("item_price");
				String content = String.format(Locale.US, "[{\"id\":\"%s\",\"quantity\":1,\"item_price\":%f}]", packageId, Float.parseFloat(price));
				fb_parameters.putString("fb_content_type", "product");
				fb_parameters.putString("fb_content_id", purchaseId);
				fb_parameters.putString("fb_currency",currency);
				fb_parameters.putString("fb_content", content);
				// Differs from the content-view cases only by the item count and the checkout
				// event name.
				fb_parameters.putInt("fb_num_items", 1);
				logger.logEvent("fb_mobile_initiated_checkout", Double.parseDouble(price), fb_parameters);
				break;
			}

			// Sends the same fields under fb_mobile_add_to_cart.
			case finish_purchase: {
				String purchaseId = params.get("purchase_id");
				String packageId = params.get("package_id");
				String currency = params.get("currency");
				String price = params.get("item_price");
				String content = String.format(Locale.US, "[{\"id\":\"%s\",\"quantity\":1,\"item_price\":%f}]", packageId, Float.parseFloat(price));
				fb_parameters.putString("fb_content_type", "product");
				fb_parameters.putString("fb_content_id", purchaseId);
				fb_parameters.putString("fb_currency",currency);
				fb_parameters.putString("fb_content", content);
				logger.logEvent("fb_mobile_add_to_cart", Double.parseDouble(price), fb_parameters);
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void trackEcommerceEvent(String orderID, String categoryName, Double price, String itemSKU, String itemName, String androidPurchaseData, String androidDataSignature, Double price_convert, String convert_currency) {

        String currencyUsed;
		Double priceUsed;

		// The same rule as the AppsFlyer tracker: an empty convert_currency means the base price
		// and USD, and a null one throws.
		if (!convert_currency.isEmpty()) {
			priceUsed = price_convert;
		} else {
			priceUsed = price;
		}


		if (!convert_currency.isEmpty()) {
			currencyUsed = convert_currency;
		} else {
			currencyUsed = "USD";
		}
        Bundle ecommerce_parameters = new Bundle();
        ecommerce_parameters.putString(EcommerceEventConst.ECOMMERCE_ORDER_ID_PARAM, orderID);
        ecommerce_parameters.putString(EcommerceEventConst.ECOMMERCE_CATEGORY_NAME_PARAM, categoryName);
        // Concatenation turns 4.99 into "4.99" and a null priceUsed into "null".
        ecommerce_parameters.putString(EcommerceEventConst.ECOMMERCE_PRICE_PARAM, ""+priceUsed);
        ecommerce_parameters.putString(EcommerceEventConst.ECOMMERCE_ITEM_SKU_PARAM, itemSKU);
        ecommerce_parameters.putString(EcommerceEventConst.ECOMMERCE_ITEM_NAME_PARAM, itemName);

        Log.d("FacebookEventTracker", " trackEcommerceEvent:"+EcommerceEventConst.ECOMMERCE_EVENT_ID+" price:"+priceUsed+" parameters:"+ecommerce_parameters);
        // The value-to-sum argument is unboxed from priceUsed, so a null price throws here, before
        // the purchase is logged.
        logger.logEvent(EcommerceEventConst.ECOMMERCE_EVENT_ID, priceUsed, ecommerce_parameters);

		// Unlike the trackEvent content strings, %s is not wrapped in quotes here, because
		// JSONObject.quote adds the quotes and escapes the purchase data itself; with a price of
		// 4.99 the item_price reads 4.990000.
		String content = String.format(Locale.US, "[{\"id\":%s,\"quantity\":1,\"item_price\":%f}]", JSONObject.quote(androidPurchaseData), priceUsed);
		Bundle parameters = new Bundle();
		parameters.putString("fb_content_type", "product");
		parameters.putString("fb_content_id", itemSKU);
		parameters.putString("fb_currency",currencyUsed);
		parameters.putString("fb_content", content);
		parameters.putInt("fb_num_items", 1);
		// BigDecimal.valueOf goes through Double.toString, so 4.99 stays 4.99.
		// Currency.getInstance throws for a code that is not ISO 4217, which skips the purchase
		// after the ecommerce event has already been logged.
		logger.logPurchase(BigDecimal.valueOf(priceUsed), Currency.getInstance(currencyUsed), parameters);
	}

    @Override
    public int getTrackerId() {
        return 0x08;
    }
}
