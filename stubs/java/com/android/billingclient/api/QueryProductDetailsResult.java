// Stand-in for Google Play Billing's QueryProductDetailsResult: the product details a query found.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    /** Tests build results with the details they want to deliver. */
    public QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = new ArrayList<>(productDetailsList);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
