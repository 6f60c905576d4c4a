/*
 * Builds InAppRequest objects from generic key/value pairs for one InAppSystem. Calls to set()
 * fill a template request, and createRequest() copies that template into a fresh request each
 * time.
 */
package com.norrivik.payment.inapp3;

import com.norrivik.payment.interfaces.IRequestBuilder;

public class InAppRequestBuilder implements IRequestBuilder {
    private static final String NAME_TAG = "name";
    private static final String SKU_TAG = "billingCode";
    private static final String COUNT_TAG = "countPerItem";
    private InAppRequest request;

    public InAppRequestBuilder(InAppSystem system) {
        request = new InAppRequest(system);
    }

    /**
     * The name, SKU and count are copied into a new request, so later set() calls do not change
     * requests that were already returned.
     */
    public InAppRequest createRequest() {
        return new InAppRequest(request.getSystem())
                .setName(request.getName()).setSku(request.getSku()).setCountPerItem(request.getCountPerItem());
    }

    /**
     * Unknown keys return null; the count comes back boxed as an Integer.
     */
    public Object get(String key) {
        if (key.equals(NAME_TAG))
            return request.getName();
        if (key.equals(SKU_TAG))
            return request.getSku();
        if (key.equals(COUNT_TAG))
            return Integer.valueOf( request.getCountPerItem());
        return null;
    }

    /**
     * Values are taken through toString(). For the count key, "3" becomes 3, and a non-numeric
     * value throws NumberFormatException. Unknown keys are ignored.
     */
    public IRequestBuilder set(String key, Object value) {
        if (key.equals(NAME_TAG)) {
            request.setName(value.toString());
        } else if (key.equals(SKU_TAG)){
            request.setSku(value.toString());
        }else if (key.equals(COUNT_TAG)){
        	request.setCountPerItem(Integer.parseInt( value.toString()));
        }
        return this;
    }
}
