/*
 * Accepts only Request instances, comparing the request's name, not its SKU, with the sku field.
 */
package com.norrivik.payment.amazon;

import com.norrivik.payment.interfaces.IRequest;
import com.norrivik.payment.interfaces.IRequestFilter;

public class RequestFilter implements IRequestFilter {
	public String sku;

	@Override
	public boolean accept(IRequest request) {
		// A Request whose name is null throws here.
		return ((request instanceof Request) && ((Request)request).getName().equals(sku));
	}

	/**
	 * @return the sku
	 */
	public String getSku() {
		return sku;
	}

	/**
	 * @param sku the sku to set
	 */
	public RequestFilter setSku(String sku) {
		this.sku = sku;
		return this;
	}
}
