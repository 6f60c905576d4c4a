/*
 * Implements the "amazon" payment system on top of the Amazon in-app purchasing library, whose
 * answers all arrive at the PurchasingObserver that onStart creates and registers. buy saves a
 * local transaction, starts the purchase and stores the returned request id both in the Request
 * and in the transaction's customData, so the observer can later match the purchase response to
 * both. onResume asks for the user id, and the observer's answer to that starts the
 * purchase-updates sync. requestProductData asks for item data for the SKUs of this system's
 * registered requests; the observer passes the results to the default listener.
 */
package com.norrivik.payment.amazon;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.norrivik.payment.PaymentManager;
import com.norrivik.payment.PaymentTransaction;
import com.norrivik.payment.interfaces.IListener;
import com.norrivik.payment.interfaces.IRequest;
import com.norrivik.payment.interfaces.IRequestBuilder;
import com.norrivik.payment.interfaces.ISystem;
import com.norrivik.thirdpartylibs.DatabaseHelper;
import com.norrivik.thirdpartylibs.GreenCityActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PaymentSystem implements ISystem {
	public final static String SYSTEM_NAME = "amazon";

	/**
	 * Overwritten by every lifecycle callback, so it holds the Context from the most recent one.
	 */
	private Context mContext;
	private PurchasingObserver mObserver;
	private IListener defaultListener;

	public void buy(Request request) {
		// Quantity is always 1; customData is filled in only after the purchase call returns its
		// request id.
		PaymentTransaction transaction = new PaymentTransaction();
		transaction.paymentId = request.getName();
		transaction.paymentSystem = getName();
		transaction.quantity = 1;
		DatabaseHelper db = DatabaseHelper.getHelper(GreenCityActivity.getInstance_2());
		// Saved once before the purchase call and again below, after customData holds the request
		// id that onPurchaseResponse filters stored transactions by.
		db.saveTransaction(-1L, transaction);


		// Returns at once with a request id; the outcome arrives later in
		// PurchasingObserver.onPurchaseResponse.
		String requestId = com.amazon.inapp.purchasing.PurchasingManager.initiatePurchaseRequest(request.getSku());
		request.setId(requestId);
		transaction.customData = requestId;
		db.saveTransaction(-1L, transaction);
	}

	@Override
	public Object get(String key) {
		return null;
	}

	public IListener getDefaultListener() {
		return defaultListener;
	}

	@Override
	public String getName() {
		return SYSTEM_NAME;
	}

	@Override
	public IRequestBuilder getRequestBuilder() {
		return new RequestBuilder(this);
	}

	@Override
	public boolean onActivityResult(Context context, int requestCode,
			int resultCode, Intent data) {
		return false;
	}

	@Override
	public void onCreate(Context context, Handler handler) {
		mContext = context;
	}

	@Override
	public void onDestroy(Context context, Handler handler) {
		mContext = context;
	}

	@Override
	public void onPause(Context context, Handler handler) {
		mContext = context;
	}

	@Override
	public void onResume(Context context, Handler handler) {
		mContext = context;
		// The answer arrives in PurchasingObserver.onGetUserIdResponse, which then requests
		// purchase updates for that user.
		com.amazon.inapp.purchasing.PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onStart(Context context, Handler handler) {

		mContext = context;
		// A new observer is created on each start, bound to this system so it can reach the
		// default listener.
		mObserver = new PurchasingObserver(context, this);
		com.amazon.inapp.purchasing.PurchasingManager.registerObserver(mObserver);
	}

	@Override
	public void onStop(Context context, Handler handler) {
		mContext = context;
	}

	@Override
	public void purchaseProcessed(PaymentTransaction transaction) {
	}

	@Override
	public void requestProductData() {
		PaymentManager paymentManager = PaymentManager.getInstance();
		List<IRequest> requests = paymentManager.getAllRequests(getName());
		// Collect and initiate item-data request for SKUs in the service.
		final Set<String> skus = new HashSet<String>();
		for (final IRequest r : requests) {
			// Only this system's requests contribute, and the set keeps each SKU once, even when
			// several requests share it.
			if (r.getPaymentSystemName().equals(PaymentSystem.SYSTEM_NAME)) {
				skus.add(r.getSku());
			}
		}

		// With no SKUs, no item-data request is sent and the listener gets no updateSkuDetails
		// calls.
		if (!skus.isEmpty()) {
			com.amazon.inapp.purchasing.PurchasingManager.initiateItemDataRequest(skus);
		}
	}

	@Override
	public ISystem set(String key, Object value) {
		return this;
	}


	public ISystem setDefaultListener(IListener listener) {
		defaultListener = listener;
		return this;
	}

}
