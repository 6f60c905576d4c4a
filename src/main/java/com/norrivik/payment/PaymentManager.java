/*
 * Wraps a Play Billing client for one listener. The constructor builds the client with this object
 * as every callback. onCreate or onResume starts the connection, onBillingSetupFinished marks it
 * ready, and a disconnect schedules a reconnect two seconds later until onDestroy. querySku fills
 * a product cache that buySky depends on, so a product can be bought only after its details have
 * arrived. Purchase updates and purchase queries both pass through handlePurchases to the
 * listener, and purchaseProcessed consumes a handled purchase.
 */
package com.norrivik.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.norrivik.thirdpartylibs.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/*
    Google play billing
 */

public class PaymentManager implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener, PurchasesResponseListener {
    private final String LOG_TAG = "[Payment]";

	/*
		Reconnect delay in milliseconds
	 */
    private final long AUTOUPDATE_TIMER = 2000;


    /*
	    Application context
     */
    private Context mContext = null;

    /*
        Purchase listener
     */
    private PaymentListener mListener = null;

    /*
        Flag - billing manager succeeded initialized
     */
    private boolean mIsInititalize = false;

    /*
        Billing client
     */
    private BillingClient mBillingClient = null;

    /*
        Local cache sku to detail
     */
    private Map<String, ProductDetails> mSkuMap = new HashMap<String, ProductDetails>();

    /*
        Watchdog timer to reconnect after service disconnect
     */
    private Timer mWatchdog = null;

    /*
	    Allow to automatic reinitialize payment service
     */
    private boolean mAutoReinitialize = false;

    /*
        The manager made last, for callers that have no reference to it
     */
    private static PaymentManager mInstance = null;

    /**
     * Returns the manager constructed most recently, or null before any has been built; release
     * does not clear it.
     */
    public static PaymentManager getInstance() {
        return mInstance;
    }

    /*
        Constructor
     */
    public PaymentManager(Context context, PaymentListener listener) {
        mContext = context;
        mListener = listener;
        mInstance = this;
        // This object is the purchases listener, so results of buySky arrive in
        // onPurchasesUpdated; enabling pending one-time purchases is what lets PENDING states
        // reach handlePurchases.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /*
        Create activity payment callback
     */
    public void onCreate() {
        // mIsInititalize turns true only on a successful setup, so a failed or lost connection is
        // tried again on the next create or resume.
        if (!mIsInititalize) {
            initialize();
        }
    }


    /*
        Destroy activity payment callback
     */
    public void onDestroy() {
        // Stops reconnects, empties the product cache and cancels the watchdog.
        release();
    }


    /*
        Resume activity payment callback
     */
    public void onResume() {
        if (!mIsInititalize) {
            initialize();
        }
    }

    /*
        Initialize billing manager connection
     */
    private void initialize() {
        Log.d(LOG_TAG, "Initialize payment manager");

        // Setting this before connecting is what lets onBillingServiceDisconnected schedule a
        // reconnect; only release turns it off.
        mAutoReinitialize = true;
        mBillingClient.startConnection(this);
    }

    /*
        Reinitialize billing manager connection
     */
    private void reinitialize() {
        Log.d(LOG_TAG, "Reinitialize payment manager");
        // Called from the watchdog's timer thread; it leaves mAutoReinitialize as it is.
        mBillingClient.startConnection(this);
    }


    /*
        Release all to payment manager
     */
    private void release() {
        mAutoReinitialize = false;

        // After this, buySky returns false for every id until a new querySku answer refills the
        // cache.
        mSkuMap.clear();

        if (mWatchdog != null) {
            mWatchdog.cancel();
            mWatchdog = null;
        }
    }

    /*
        Get SkuDetail by product id
     */
    private ProductDetails getSkuByProductId(String productId) {
        return mSkuMap.get(productId);
    }

    /*
        Check payment service avail
     */
    public boolean isAvailable() {
        return mBillingClient != null && mBillingClient.isReady();
    }

    /*
        Request skus, returns true if the request was sent
     */
    public boolean querySku(List<String> productIds, boolean isSubs) {
        // True only means the request was sent; results arrive in onProductDetailsResponse. A
        // client that is not ready, or a null or empty id list, gives false with nothing sent.
        if (mBillingClient.isReady() && productIds != null && !productIds.isEmpty()) {
            // All ids in one call share this type, so in-app products and subscriptions need
            // separate calls.
            String skuType = isSubs ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String id : productIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductType(skuType).setProductId(id).build());
            }
            mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), this);
            return true;
        }
        return false;
    }

    /*
        Buy sku by product id
     */
    public boolean buySky(String id, Activity activity) {
        // Only ids cached by an earlier querySku answer can be bought; any other id returns false.
        ProductDetails detail = getSkuByProductId(id);
        if (detail != null) {
            BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder();
            params.setProductDetails(detail);
            if (detail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                // Subscriptions always use the first offer's token.
                params.setOfferToken(detail.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
            BillingResult result = mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(params.build())).build());
            Log.d(LOG_TAG, "Buy sku with code " + result.getResponseCode() + " message " + result.getDebugMessage());
            // True means the purchase screen was launched; the outcome comes later through
            // onPurchasesUpdated.
            return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        }
        return false;
    }


    /*
        Acknowledge purchase
    */
    public void acknowledge(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // The result is only logged in onAcknowledgePurchaseResponse; no listener is told.
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    }


    /*
        Consuming a purchase
    */
    public void consume(String purchaseToken) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // As with acknowledge, the result is only logged, in onConsumeResponse.
        mBillingClient.consumeAsync(consumeParams, this);
    }


    /*
        A purchase the game has processed: its purchase is consumed
     */
    public void purchaseProcessed(PaymentTransaction transaction) {
        PaymentTransaction.dump(transaction);
        // The transaction's paymentId is used as the purchase token, so consuming it makes a
        // one-time product buyable again.
        consume(transaction.paymentId);
    }


    /*
        Pending purchase check
    */
    public void checkPendingPurchases() {
        Log.d(LOG_TAG, "Check pending purchases");

        // Two async queries, one per product type, so the listener gets two separate batches in no
        // set order.
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), this);
    }


    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

        // A failed query is dropped without telling the listener; on OK each owned purchase is
        // reported as SUCCESSFUL or PENDING.
        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
            handlePurchases(PaymentListener.ResponseCode.SUCCESSFUL, purchases);
        }
    }

    /*
        Billing client on setup complete
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        Log.d(LOG_TAG, "Billing connect with code " + result.getResponseCode() + " message " + result.getDebugMessage());

        // Any other code leaves the flag false, so the next onCreate or onResume calls initialize
        // again.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mIsInititalize = true;
        }
    }

    /*
        Billing client on service disconnected
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Marks the connection down at once, so onResume can also reconnect.
        mIsInititalize = false;
        if (mAutoReinitialize) {
            // A one-shot timer: reinitialize runs once, AUTOUPDATE_TIMER ms (2 s) later, on the
            // timer's own thread.
            mWatchdog = new Timer("PaymentManagerWatchdog");
            mWatchdog.schedule(new TimerTask() {
                @Override
                public void run() {
                    reinitialize();
                }
            }, AUTOUPDATE_TIMER);
        }
    }

    /*
        Billing client on purchase update
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.d(LOG_TAG, "Purchase with code " + result.getResponseCode() + " message " + result.getDebugMessage());

        int response = PaymentListener.ResponseCode.ERROR;

        // Mapping: OK with a non-empty list gives SUCCESSFUL, OK with no purchases gives ERROR,
        // ITEM_ALREADY_OWNED and USER_CANCELED keep their meaning, and any other code gives ERROR.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            response = PaymentListener.ResponseCode.SUCCESSFUL;
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            response = PaymentListener.ResponseCode.ITEM_ALREADY_OWNED;
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            response = PaymentListener.ResponseCode.USER_CANCELED;
        }

        // A null list still reaches the listener as one call with a null purchase.
        handlePurchases(response, purchases);
    }

    /*
        Billing client on acknowledge purchase complete
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        Log.d(LOG_TAG, "Purchase acknowledge with code " + result.getResponseCode());
    }

    /*
        Billing client on consume purchase complete
     */
    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
         Log.d(LOG_TAG, "Purchase consume with code " + result.getResponseCode());
    }

    /*
        Billing client on skuDetail request complete
     */
    @Override
    public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryProductDetailsResult) {
        Log.d(LOG_TAG, "SkuDetail with code " + result.getResponseCode() + " message " + result.getDebugMessage());

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Entries are keyed by product id; a later answer overwrites those ids and keeps the
            // rest.
            for( ProductDetails detail: queryProductDetailsResult.getProductDetailsList() ) {
                mSkuMap.put(detail.getProductId(), detail);
            }

            // The listener gets only this answer's products, never the whole cache, and is skipped
            // when the answer is empty.
            if( mListener != null && !queryProductDetailsResult.getProductDetailsList().isEmpty() ) {
                mListener.onSkuUpdate(queryProductDetailsResult.getProductDetailsList());
            }
        }
    }

    /*
        Translate all purchases to listener
     */
    private void handlePurchases(int response, List<Purchase> purchases) {

        if (mListener != null) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Example: an OK update with one purchase in PENDING state reaches the
                    // listener as PENDING; the same purchase in any other update keeps that
                    // update's code.
                    if (response == PaymentListener.ResponseCode.SUCCESSFUL && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        mListener.onPurchase(PaymentListener.ResponseCode.PENDING, purchase);
                    } else {
                        mListener.onPurchase(response, purchase);
                    }
                }
            } else {
                mListener.onPurchase(response, null);
            }
        }
    }

    /*
	 * Start activity payment callback
	 */
    public void onStart() {

    }

    /*
     * Stop activity payment callback
     */
    public void onStop() {
    }

    /*
    * Pause activity payment callback
    */
    public void onPause() {
    }

    /**
     * Does nothing, so forwarding activity results here has no effect.
     */
    public void onActivityResult(Context activity, int requestCode, int resultCode, Intent data) {
    }
}
