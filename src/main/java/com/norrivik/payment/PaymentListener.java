/*
 * Callbacks for billing results: onPurchase gets one of the ResponseCode values with each
 * purchase, or null, and onSkuUpdate gets each non-empty product details answer.
 */
package com.norrivik.payment;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/*
    Purchase listener
 */
public interface PaymentListener {
    /*
        Response code
     */
    @interface ResponseCode {
        int SUCCESSFUL = 0;
        int ITEM_ALREADY_OWNED = 1;
        int PENDING = 2;
        int USER_CANCELED = 3;
        int ERROR = 0x4;
    };

	/*
		Purchase complete
	 */
    void onPurchase(int responseCode, Purchase purchase);

    /*
        Sku request complete
     */
    void onSkuUpdate(List<ProductDetails> skusDetails);
}
