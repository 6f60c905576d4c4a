/*
 * Forwards events to the AppsFlyer SDK and answers to bit 0x04 of EventTracker's service mask.
 * trackEvent passes the name and a copy of the parameters through unchanged. trackEcommerceEvent
 * ignores the generic parameters and builds the fixed af_purchase event from the price, currency,
 * order id and SKU.
 */
package com.norrivik.analytics.impl;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.norrivik.analytics.IEventTracker;
import com.norrivik.thirdpartylibs.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerEventTracker implements IEventTracker {

    private Context applicationContext;

    public AppsFlyerEventTracker(Context applicationContext){
        this.applicationContext = applicationContext;
    }


    @Override
    public void trackEvent(String name, Map<String, String> params) {

        // The copy is needed because the SDK call takes a Map<String,Object>, which a
        // Map<String,String> cannot be passed as.
        Map<String,Object> map = new HashMap<String, Object>();

        for (String key: params.keySet()) {
            String value = params.get(key);
            map.put(key, value);
        }
        Log.d("AppsFlyerEventTracker", " trackEvent:"+name+" params:"+map);
        AppsFlyerLib.getInstance().logEvent(this.applicationContext, name, map);
    }

    @Override
    public void trackEcommerceEvent(String orderID, String categoryName, Double price, String itemSKU, String itemName, String androidPurchaseData, String androidDataSignature, Double price_convert, String convert_currency) {

        String currencyUsed;
        Double priceUsed;

        // convert_currency must not be null, or this throws and EventTracker catches it. With
        // "EUR", the converted price and "EUR" are sent; with "", the base price and "USD" are
        // sent.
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

        Log.d("AppsFlyerEventTracker", " trackEcommerceEvent:af_purchase price:"+priceUsed);

        String name = "af_purchase";
        Map<String,Object> map = new HashMap<String, Object>();

        // Price and revenue carry the same value. The category, item name and purchase data are
        // not sent to this backend.
        map.put("af_price", priceUsed);
        map.put("af_revenue", priceUsed);
        map.put("af_currency", currencyUsed);
        map.put("af_order_id", orderID);
        map.put("af_content_type", "product");
        map.put("af_content_id", itemSKU);

        AppsFlyerLib.getInstance().logEvent(this.applicationContext, name, map);
    }

    @Override
    public int getTrackerId() {
        return 0x04;
    }
}
