// Stand-in for Google Play Billing's ProductDetailsResponseListener: receives a product details query result.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
