/*
 * Collects a request's name and SKU under the "name" and "billingCode" tags into one template
 * Request. createRequest copies that template, so each built Request is separate and later set
 * calls do not change it.
 */
package com.norrivik.payment.amazon;

import com.norrivik.payment.interfaces.IRequest;
import com.norrivik.payment.interfaces.IRequestBuilder;

public class RequestBuilder implements IRequestBuilder {
	public final static String NAME_TAG = "name";
	private final static String SKU_TAG = "billingCode";

	private final Request request;

	public RequestBuilder(PaymentSystem system) {
		request = new Request(system);
	}

	@Override
	public IRequest createRequest() {
		// The id is not copied, so a new Request has a null id until buy sets it.
		Request request = new Request(this.request.getSystem());
		request.setName(this.request.getName());
		request.setSku(this.request.getSku());
		request.setMultiplier(this.request.getMultiplier());
		return request;
	}

	@Override
	public Object get(String tag) {
		// Any tag other than the two known ones yields null.
		return tag.equals(NAME_TAG) ? request.getName() 
				: tag.equals(SKU_TAG) ? request.getSku() 
				: null;
	}

	@Override
	public IRequestBuilder set(String tag, Object value) {
		// A null value throws here. Unknown tags are accepted and ignored.
		String stringValue = value.toString();
		if (tag.equals(NAME_TAG))
			request.setName(stringValue);
		else if (tag.equals(SKU_TAG))
			request.setSku(stringValue);
		return this;
	}
}
