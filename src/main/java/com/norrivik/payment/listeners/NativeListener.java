/*
 * Forwards payment events from Java into native code. Each event is posted as a Runnable to the
 * activity's GL thread. The constructor posts the native Init the same way. When
 * GreenCityActivity.getInstance_2() returns null, the event is dropped with no error.
 * updateSkuDetails differs from the others: it calls its native method directly on the calling
 * thread.
 */
package com.norrivik.payment.listeners;

import com.norrivik.payment.interfaces.IListener;
import com.norrivik.thirdpartylibs.GreenCityActivity;

public class NativeListener implements IListener {
    /**
     * Init is posted to the GL thread here, not called directly, so it runs on the same thread as
     * the event callbacks below.
     */
    public NativeListener() {
        final GreenCityActivity activity = GreenCityActivity.getInstance_2();
        if( activity!=null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Init();
                }
            });
        }
    }

    /**
     * The bodies of these methods live in a native library that must be loaded before any of them
     * runs, or the call throws UnsatisfiedLinkError. Init is static; the rest are instance
     * methods.
     */
    private static native void Init();
    private native void OnSent(final String purchase);
    private native void OnCancel(final String purchase);
    private native void OnError(final String purchase, final int error, final String description);
    private native void OnPurchase(final String productId, int price, long seriesId);
    private native void OnRefund(String productId);
    private native void UpdateSkuDetails(String productId, String localizedTitle, String priceWithCurrency);
    @Override
    public void onCancel(final String purchase) {
        final GreenCityActivity activity = GreenCityActivity.getInstance_2();
        // The activity is looked up again on every event, so events sent while no instance exists
        // are lost, not queued.
        if( activity!=null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    OnCancel(purchase);
                }
            });
        }
    }

    @Override
    public void onError(final String purchase, final int error, final String description) {
        final GreenCityActivity activity = GreenCityActivity.getInstance_2();
        if( activity!=null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    OnError(purchase, error, description);
                }
            });
        }
    }

    @Override
    public void onPurchase(final String productId, int price, long seriesId) {
        final GreenCityActivity activity = GreenCityActivity.getInstance_2();
        if( activity!=null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    OnPurchase(productId, price, seriesId);
                }
            });
        }
    }

    @Override
    public void onRefund(final String productId) {
        final GreenCityActivity activity = GreenCityActivity.getInstance_2();
        if( activity!=null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    OnRefund(productId);
                }
            });
        }
    }

    @Override
    public void onSent(final String purchase) {
        final GreenCityActivity activity = GreenCityActivity.getInstance_2();
        if( activity!=null) {
            activity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    OnSent(purchase);
                }
            });
        }
    }

    @Override
    public void updateSkuDetails(final String sku, final String price, final String currencyCode) {
        // The three strings are passed in order into the productId, localizedTitle and
        // priceWithCurrency parameters of the native method.
        UpdateSkuDetails(sku, price, currencyCode );
    }}
