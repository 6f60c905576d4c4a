/*
 * One purchase request of the "amazon" system: it carries the SKU and the request name, and run
 * passes it to PaymentSystem.buy. buy then sets id to the library's purchase request id, and
 * RequestByIdFilter matches responses to the request by that id.
 */
package com.norrivik.payment.amazon;

import com.norrivik.payment.interfaces.IRequest;

public class Request implements IRequest {
	private String sku;
	private String name;
	private String id;
	/**
	 * Stored and copied by RequestBuilder, but not used by PaymentSystem.buy.
	 */
	private float multiplier;
	private final PaymentSystem system;

	public PaymentSystem getSystem() {
		return system;
	}

	public Request(PaymentSystem system) {
		this.system = system;
	}

	public String getId() {
		return id;
	}

	public float getMultiplier() {
		return multiplier;
	}

	public String getName() {
		return name;
	}

	/**
	 * Constant, whatever system instance was passed to the constructor.
	 */
	public String getPaymentSystemName() {
		return PaymentSystem.SYSTEM_NAME;
	}

	public String getSku() {
		return sku;
	}

	@Override
	public void run() {
		system.buy(this);
	}

	public Request setId(String id) {
		this.id = id;
		return this;
	}

	@Override
	public IRequest setMultiplier(float multiplier) {
		this.multiplier = multiplier;
		return this;
	}

	public Request setName(String name) {
		this.name = name;
		return this;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

}
