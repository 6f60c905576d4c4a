/*
 * Fans every IListener callback out to each listener in the held array, in array order, passing
 * the arguments through unchanged. Calls run one after another on the caller's thread. If one
 * listener throws, the listeners after it in the array are not called for that event.
 */
package com.norrivik.payment.listeners;

import com.norrivik.payment.interfaces.IListener;

public class ListenersMixer implements IListener {

    /**
     * The caller's array is stored as given, so later changes to its elements show up here. A null
     * array or a null element causes a NullPointerException on the first callback that reaches it.
     */
    private final IListener[] listeners;

    public ListenersMixer(IListener[] listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onCancel(final String purchase) {
        for(IListener listener : listeners) {
            listener.onCancel(purchase);
        }
    }

    @Override
    public void onError(final String purchase, final int error, final String description) {
        for(IListener listener : listeners) {
            listener.onError(purchase, error, description);
        }
    }

    @Override
    public void onPurchase(final String productId, int price, long seriesId) {
        for(IListener listener : listeners) {
            listener.onPurchase(productId, price, seriesId);
        }
    }

    @Override
    public void onRefund(String productId) {
        for(IListener listener : listeners) {
            listener.onRefund(productId);
        }
    }

    @Override
    public void onSent(final String purchase) {
        for(IListener listener : listeners) {
            listener.onSent(purchase);
        }
    }

    @Override
    public void updateSkuDetails(final String sku, final String price, final String currencyCode) {
        for(IListener listener : listeners) {
            listener.updateSkuDetails(sku, price, currencyCode);
        }
    }
}
