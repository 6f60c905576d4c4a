/*
 * Selects a Request by the purchase request id that buy stored on it.
 */
package com.norrivik.payment.amazon;

import com.norrivik.payment.interfaces.IRequest;
import com.norrivik.payment.interfaces.IRequestFilter;

public class RequestByIdFilter implements IRequestFilter {
	public String mId;

	@Override
	public boolean accept(IRequest request) {
		if (request instanceof Request)
		{
			String id = ((Request) request).getId();
			// A Request whose id is null never matches, not even when mId is also null.
			if ((id != null) && id.equals(mId))
				return true;
		}
		
		return false;
	}

	/**
	 * @return the request id
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @param id the request id to set
	 */
	public RequestByIdFilter setId(String id) {
		this.mId = id;
		return this;
	}

}
