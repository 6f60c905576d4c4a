/*
 * Static entry points that reshape caller arguments into the form EventTracker expects and hand
 * them on. logEvent turns an alternating key/value array into a map and posts it with a service
 * mask that selects backends. logEcommerceEvent cleans two price strings into doubles before
 * posting a purchase. EventTracker.initInstance must have run first, and any exception is caught
 * and logged here, so callers never see a failure and a bad event is simply dropped.
 */
package com.norrivik.analytics;

import com.norrivik.coffeeshop.CoffeeShopApplication;
import com.norrivik.thirdpartylibs.Log;

import java.util.HashMap;
import java.util.Map;

public class EventLogAgent {

    private static final String TAG = "EventLogAgent";

    public static void logEvent(String eventName, Object[] params, int mask) {

        try {
            // A null params throws here, and an odd-length array makes params[i+1] go out of
            // bounds on the last key; both land in the catch below, so nothing is posted.
            int length=params.length;
            Map<String,String> map = new HashMap<String, String>();

            // params holds alternating keys and values
            for (int i = 0; i < length; i+=2) {
                map.put((String)params[i], (String)params[i+1]);
            }

            Log.d(TAG, "logEvent collect="+ CoffeeShopApplication.isCollectAnalyticsAvailable()+" logEvent:"+eventName+" params:"+params);
            // getInstance throws IllegalStateException if initInstance was never called; the catch
            // below swallows it.
            EventTracker.getInstance().postEvent(eventName, map, mask);

        } catch (Exception e) {
            Log.e(TAG, "logEvent exception="+e.getMessage()+" for event '"+eventName+"'");
            e.printStackTrace();
        }
    }

    public static void logEcommerceEvent(String orderID, String categoryName, String price, String itemSKU, String itemName, String androidPurchaseData, String androidDataSignature, String price_convert, String convert_currency) {

        String priceUsed = new String();

        try {
            // priceUsed only feeds the log lines; both price strings are parsed and sent below
            // whatever is chosen here.
            if ((convert_currency != null) && (!convert_currency.isEmpty())) {
                priceUsed = price_convert;
            } else {
                priceUsed = price;
            }

            Log.d(TAG, "logEcommerceEvent collect="+ CoffeeShopApplication.isCollectAnalyticsAvailable()+"logEcommerceEvent orderID:"+orderID+" categoryName:"+categoryName+" price:"+priceUsed+" itemSKU:"+itemSKU+" itemName:"+itemName+" purchaseData:"+androidPurchaseData+" dataSignature:"+androidDataSignature);


            try {
                // Commas become dots and spaces are dropped, so "1 234,50" becomes "1234.50" and
                // parses to 1234.5. A null price_convert throws NullPointerException, and an
                // unparsable value throws NumberFormatException; either way nothing is posted.
                String purePriceStr = price.replace(",",".").replace(" ","").trim();
                String purePriceConvertStr = price_convert.replace(",",".").replace(" ","").trim();
                Double eventPrice = Double.valueOf(purePriceStr);
                Double eventPriceConvert = Double.valueOf(purePriceConvertStr);

                EventTracker.getInstance().postEcommerceEvent(orderID,categoryName,eventPrice, itemSKU, itemName, androidPurchaseData, androidDataSignature,eventPriceConvert, convert_currency);
            } catch (NumberFormatException ex){
                Log.e(TAG, " logEcommerceEvent issue: price can't be parsed. value:"+priceUsed);
                return;
            }

        } catch (Exception e) {
            Log.d(TAG, " logEcommerceEvent exception="+e.getMessage()+" for orderID:"+orderID+" categoryName:"+categoryName+" price:"+priceUsed+" itemSKU:"+itemSKU+" itemName:"+itemName);
            e.printStackTrace();
        }
    }
}
