// Stand-in for Google Play Billing's BillingClient. Answers as for a user who never pays: the connection
// succeeds, product and purchase queries find nothing, a purchase flow ends USER_CANCELED and acknowledge /
// consume find no purchase. Every call is logged; listeners are called at once on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class BillingClient {
    private static final String TAG = "BillingClient(stand-in)";

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        Log.d(TAG, "startConnection");
        // The client becomes ready without reaching Google Play, and the listener is told OK right
        // away.
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        Log.d(TAG, "endConnection");
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Log.d(TAG, "queryProductDetailsAsync " + params.getProductList());
        QueryProductDetailsResult none = new QueryProductDetailsResult(new ArrayList<ProductDetails>());
        if (!ready) {
            listener.onProductDetailsResponse(disconnected(), none);
            return;
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), none);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        Log.d(TAG, "queryPurchasesAsync " + params.getProductType());
        BillingResult res = ready ? result(BillingResponseCode.OK, "") : disconnected();
        listener.onQueryPurchasesResponse(res, Collections.<Purchase>emptyList());
    }

    /**
     * Returns OK (the purchase screen "opened") and then reports USER_CANCELED with a null purchase
     * list to the PurchasesUpdatedListener, as when the user closes the screen without paying.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.d(TAG, "launchBillingFlow " + params.getProductDetailsParamsList());
        if (!ready) {
            return disconnected();
        }
        if (purchasesListener != null) {
            // The listener gets USER_CANCELED before this method has even returned OK, whereas
            // Play reports the outcome only after the purchase screen closes.
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);
        }
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Log.d(TAG, "acknowledgePurchase " + params.getPurchaseToken());
        listener.onAcknowledgePurchaseResponse(ready
                ? result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + params.getPurchaseToken())
                : disconnected());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Log.d(TAG, "consumeAsync " + params.getPurchaseToken());
        listener.onConsumeResponse(ready
                ? result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + params.getPurchaseToken())
                : disconnected(), params.getPurchaseToken());
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pending;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pending = params;
            return this;
        }

        /**
         * Building does not fail when enablePendingPurchases was never called, unlike the Play
         * Billing library, which throws IllegalArgumentException in that case.
         */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            Log.d(TAG, "built, pending one-time purchases "
                    + (pending != null && pending.isOneTimeProductsEnabled()));
            return new BillingClient(listener);
        }
    }
}
