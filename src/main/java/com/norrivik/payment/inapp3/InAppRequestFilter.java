/*
 * Matches queued requests against a single SKU.
 */
package com.norrivik.payment.inapp3;

import com.norrivik.payment.interfaces.IRequest;
import com.norrivik.payment.interfaces.IRequestFilter;

public class InAppRequestFilter implements IRequestFilter {
    public String sku;

    public boolean accept(IRequest request) {
        // Requests from any other class are rejected before the cast. The request's SKU is
        // compared by equals.
        return request instanceof InAppRequest && ((InAppRequest)request).getSku().equals(sku);
    }

    public String getSku() {
        return sku;
    }

    public InAppRequestFilter setSku(String sku) {
        this.sku = sku;
        return this;
    }
}
