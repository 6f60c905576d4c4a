/*
 * The contract for one analytics backend: trackEvent receives mask-filtered generic events,
 * trackEcommerceEvent receives every purchase, and getTrackerId returns the tracker's mask bit.
 */
package com.norrivik.analytics;

import java.util.Map;

public interface IEventTracker {

    public abstract void trackEvent(String name, Map<String, String> params);
    public abstract void trackEcommerceEvent(String orderID, String categoryName, Double price, String itemSKU, String itemName, String androidPurchaseData, String androidDataSignature, Double price_convert, String convert_currency);
    public abstract int getTrackerId();
}
