// Stand-in for Google Play Billing's PendingPurchasesParams: which product kinds may end as pending purchases.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    private final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    public boolean isOneTimeProductsEnabled() {
        return oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean oneTimeProducts;

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            // Building without enableOneTimeProducts is accepted here, unlike the Play Billing
            // library, which throws.
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }
}
