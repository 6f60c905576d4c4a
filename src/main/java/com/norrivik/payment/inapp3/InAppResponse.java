/*
 * Carries the outcome of one purchase and, when run, reports it to a listener.
 */
package com.norrivik.payment.inapp3;

import com.norrivik.payment.interfaces.IListener;
import com.norrivik.payment.interfaces.IResponse;

public class InAppResponse implements IResponse {
	private int errorCode;
	private IListener listener;
	private long internalId;
	private Status status;
	private String name;
	private String sku;
	private int countPerItem;

	public int getCountPerItem() {
		return countPerItem;
	}

	/**
	 * For the ERROR and CANCEL statuses, InAppSystem stores the ordinal of a Consts.ResponseCode
	 * here.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	public long getInternalId() {
		return internalId;
	}

	public String getName() {
		return name;
	}

	public String getSku() {
		return sku;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Status must be set before this runs. PURCHASED reports the name, count and stored
	 * transaction id, CANCEL reports the name, ERROR reports the name and error code, and SENT
	 * reports nothing.
	 */
	public void run() {
		switch (status) {
		case PURCHASED:
			listener.onPurchase(name, countPerItem, internalId);
			break;
		case CANCEL:
			listener.onCancel(name);
			break;
		case ERROR:
			listener.onError(name, errorCode, null);
			break;
		case SENT:
			// do nothing
			break;
		}
	}

	public InAppResponse setCountPerItem(final int countPerItem) {
		this.countPerItem = countPerItem;
		return this;
	}

	public InAppResponse setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public void setInternalId(long internalId) {
		this.internalId = internalId;
	}

	public InAppResponse setListener(IListener listener) {
		this.listener = listener;
		return this;
	}

	public InAppResponse setName(String name) {
		this.name = name;
		return this;
	}

	public InAppResponse setSku(String sku) {
		this.sku = sku;
		return this;
	}

	public InAppResponse setStatus(Status status) {
		this.status = status;
		return this;
	}

	public static enum Status {
		PURCHASED, CANCEL, ERROR, SENT
	}
}
