/*
 * Describes one in-app purchase request and hands it to an InAppSystem to buy. Setters return the
 * same object so calls can be chained, and run() is the entry point that starts the purchase.
 */
package com.norrivik.payment.inapp3;

import com.norrivik.payment.interfaces.IRequest;

public class InAppRequest implements IRequest{
    private final InAppSystem system;
    private float multiplier;

    private String name;
    private String sku;
    private int countPerItem;

    /**
     * The count per item starts at 1; the multiplier keeps the float default of 0 until it is set.
     */
    public InAppRequest(InAppSystem system) {
        this.system = system;
        this.countPerItem = 1;
    }
    
    public int getCountPerItem() {
		return countPerItem;
	}
    
    public float getMultiplier() {
        return multiplier;
    }

    public String getName() {
        return name;
    }

    public String getPaymentSystemName() {
        return InAppSystem.SYSTEM_NAME;
    }

    public String getSku() {
        return sku;
    }

    public InAppSystem getSystem() {
        return system;
    }

    /**
     * Any exception from the purchase flow is passed to the shared error handler instead of being
     * thrown, so the caller never sees it.
     */
    public void run() {
        try {
            system.buy(this);
        } catch (Exception e) {
            com.norrivik.thirdpartylibs.Error.processException(e);
        }
    }
    
    public InAppRequest setCountPerItem(final int countPerItem) {
		this.countPerItem = countPerItem;
		return this;
	}
    
    /**
     * Returns the IRequest type, so a chain that continues after this call can no longer use the
     * InAppRequest setters.
     */
    public IRequest setMultiplier(float multiplier) {
        this.multiplier = multiplier;
        return this;
    }

    public InAppRequest setName(String name) {
        this.name = name;
        return this;
    }

    public InAppRequest setSku(String sku) {
        this.sku = sku;
        return this;
    }
}
