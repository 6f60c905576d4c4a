/*
 * Holds the outcome of one purchase and delivers it: run calls the listener method that matches
 * status. The observer builds it with the name, SKU, status, error code and internal id.
 */
package com.norrivik.payment.amazon;

import com.norrivik.payment.interfaces.IListener;
import com.norrivik.payment.interfaces.IResponse;

public class Response implements IResponse{
	private Status status;
	private String name;
	private String sku;
	private int errorCode;
	/**
	 * Never set by the observer, so onPurchase receives the default 0 unless setAmount is called.
	 */
	private int amount;
	private IListener listener;
	private long internalId;

	public enum Status
	{
		PURCHASE,
		CANCEL,
		ERROR,
		SENT,
	};

	public Status getStatus() {
		return status;
	}

	public Response setStatus(Status status) {
		this.status = status;
		return this;
	}

	public int getAmount() {
		return amount;
	}

	public Response setAmount(int amount) {
		this.amount = amount;
		return this;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Response setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		return this;
	}
	
	public String getName() {
		return name;
	}

	public Response setName(String name) {
		this.name = name;
		return this;
	}

	public String getSku() {
		return sku;
	}

	public Response setSku(String sku) {
		this.sku = sku;
		return this;
	}

	@Override
	public long getInternalId() {
		return internalId;
	}
	
	@Override
	public void setInternalId(long value) {
		this.internalId = value;
	}

	public void run()
	{
		// status must be set before run is called.
		switch(status)
		{
		case PURCHASE:
			listener.onPurchase(name, amount, internalId);
			break;
			
		case CANCEL:
			listener.onCancel(name);
			break;
			
		case ERROR:
			// After onError, control falls through to SENT's break, so ERROR makes exactly one
			// listener call.
			listener.onError(name, errorCode, null);
			
		case SENT:
			//Do nothing
			break;
		}
	}

	@Override
	public IResponse setListener(IListener listener) {
		this.listener = listener;
		return this;
	}
}
