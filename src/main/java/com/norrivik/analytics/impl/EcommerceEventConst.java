/*
 * The event name and Bundle keys for FacebookEventTracker's custom ecommerce event; protected, so
 * they are reachable only from this package and from subclasses.
 */
package com.norrivik.analytics.impl;

public class EcommerceEventConst {

    protected static final String ECOMMERCE_EVENT_ID = "ecommerce";
    protected static final String ECOMMERCE_ORDER_ID_PARAM = "orderID";
    protected static final String ECOMMERCE_CATEGORY_NAME_PARAM = "categoryName";
    protected static final String ECOMMERCE_PRICE_PARAM = "price";
    protected static final String ECOMMERCE_ITEM_SKU_PARAM = "itemSKU";
    protected static final String ECOMMERCE_ITEM_NAME_PARAM = "itemName";
}
