/*
 * Connects an Android in-app billing helper to the payment manager and a local transaction store.
 * onCreate sets up the helper and queries the inventory; buy launches the purchase flow and
 * records a transaction. Owned purchases found by the inventory query are queued for consumption,
 * and so are transactions handed back through purchaseProcessed. A tick listener drains that queue
 * one item at a time while the helper is idle, then unregisters itself once the queue is empty.
 */
package com.norrivik.payment.inapp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.Consts;
import com.norrivik.payment.PaymentManager;
import com.norrivik.payment.PaymentTransaction;
import com.norrivik.payment.interfaces.IListener;
import com.norrivik.payment.interfaces.IRequest;
import com.norrivik.payment.interfaces.IRequestBuilder;
import com.norrivik.payment.interfaces.ISystem;
import com.norrivik.thirdpartylibs.DatabaseHelper;
import com.norrivik.thirdpartylibs.GreenCityActivity;

import java.util.ArrayList;
import java.util.List;

public class InAppSystem implements ISystem, GreenCityActivity.ActivityTickListener {

	/**
	 * Stamping consumeTime takes the transaction out of the pending set, which the inventory query
	 * selects by consumeTime == -1; a failed consumption stays pending for the next query.
	 */
	private class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {

		private final PaymentTransaction mTransaction;
		private final DatabaseHelper mDdHelper;

		public ConsumeFinishedListener(final PaymentTransaction transaction, final DatabaseHelper dbHelper) {
			this.mTransaction = transaction;
			this.mDdHelper = dbHelper;
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isFailure()) {
				return;
			}
			Log.d(TAG, "consumed");

			mTransaction.consumeTime = System.currentTimeMillis();
			mDdHelper.saveTransaction(mTransaction);
		}

	};

	private class ConsumeData {
		Purchase mPurchase;
		ConsumeFinishedListener mListener;

		ConsumeData(final Purchase p, ConsumeFinishedListener l) {
			mPurchase = p;
			mListener = l;
		}
	}

	private static final String TAG = "payment-inapp";
	static final String SYSTEM_NAME = "inapp";

	/**
	 * Receives purchase responses and the price and title updates from the inventory query.
	 */
	private IListener defaultListener;
	private Context mContext;
	private Handler mHandler;

	private String base64EncodedPublicKey;

	/**
	 * Stays null until onCreate runs; onBeginTick checks for null before using it.
	 */
	IabHelper mHelper;

	final static int RC_REQUEST = 10001; // request code of the purchase flow

	/**
	 * Purchases waiting to be consumed. Items are added on mHandler and removed one per tick from
	 * the front, in arrival order.
	 */
	private final ArrayList<ConsumeData> mConsumeRequests = new ArrayList<ConsumeData>();

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			}
			
			// SKU details go to the listener on the GL thread, while the transaction matching
			// below continues on this callback's thread.
			GreenCityActivity.getInstance_2().runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					List<SkuDetails> all = inventory.getAllSkuDetails();
					for (SkuDetails skuDetails : all) {
						// Maps each SKU back to the request name that the listener knows it by.
						String requestName = PaymentManager.getInstance().getRequestNameBySku(getName(), skuDetails.getSku());
						defaultListener.updateSkuDetails(requestName, skuDetails.getPrice(),  skuDetails.getTitle());
					}					
				}
			});

			Log.d(TAG, "Query inventory was successful.");
			final DatabaseHelper dbHelper = DatabaseHelper.getHelper(mContext);

			final String systemName = getName();

			// Only transactions of this system that have not been consumed (consumeTime == -1) can
			// be matched to owned purchases.
			List<PaymentTransaction> transactions = dbHelper
					.getTransactions(new DatabaseHelper.IObjectFilter() {
						public boolean filter(Object obj) {
							PaymentTransaction tr = (PaymentTransaction) obj;
							return systemName.equals(tr.paymentSystem)
									&& tr.consumeTime == -1;
						}
					});
			PaymentTransaction.dump(transactions);

			for (Purchase p : inventory.getAllPurchases()) {
				PaymentTransaction pt = null;

				// find the stored, not yet consumed transaction of this purchase
				for (PaymentTransaction tr : transactions) {
					// buy saves the request name as paymentId and passes the same name as the
					// purchase's extra data. For example, a request named "coins" matches a
					// purchase whose payload is "coins".
					if (systemName.equals(tr.paymentSystem)
							&& tr.paymentId.equals(p.mDeveloperPayload)
							&& tr.consumeTime == -1) {
						pt = tr;
						break;
					}
				}

				// An owned purchase with no matching record is saved under its SKU, with quantity
				// 1 and the signed JSON.
				if (pt == null) {
					pt = new PaymentTransaction();
					pt.paymentId = p.mSku;
					pt.paymentSystem = getName();
					pt.quantity = 1;
					pt.time = System.currentTimeMillis();
					pt.customData = p.mOriginalJson;
					dbHelper.saveTransaction(pt);
				} else if (pt.time == -1) {
					pt.time = System.currentTimeMillis();
					pt.customData = p.mOriginalJson;
					dbHelper.saveTransaction(pt);
				}

				ConsumeFinishedListener l = new ConsumeFinishedListener(pt,
						dbHelper);

				// Every owned purchase is queued, whether it was matched or newly recorded.
				consume(p, l);
			}

		}
	};

	/**
	 * Saves a pending transaction before the flow starts, so the inventory query can later match
	 * it by payload if the callback never completes it.
	 */
	public void buy(final InAppRequest request) {

		final String mItemName = request.getName();
		final String mSku = request.getSku();
		final int mCountPerItem = request.getCountPerItem();
		Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);

		final PaymentTransaction tr = new PaymentTransaction();
		tr.paymentId = request.getName();
		tr.paymentSystem = getName();
		tr.quantity = request.getCountPerItem();

		final DatabaseHelper databaseHelper = DatabaseHelper
				.getHelper(GreenCityActivity.getInstance_2());
		databaseHelper.saveTransaction(-1L, tr);

		IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result,
					final Purchase purchase) {
				PaymentManager queue = PaymentManager.getInstance();

				Log.d(TAG, "Purchase finished: " + result + ", purchase: "
						+ purchase);

				PaymentTransaction.dump(databaseHelper.getTransactions());

				InAppResponse response = new InAppResponse().setName(mItemName)
						.setSku(mSku).setCountPerItem(mCountPerItem).setListener(defaultListener);

				// The response is posted only while an active request for this SKU is still
				// registered. Otherwise nothing is posted and the transaction stays as saved.
				final InAppRequest request = (InAppRequest) queue
						.getActiveRequest(new InAppRequestFilter()
								.setSku(mSku));

				if (request != null) {

					// Already-owned and canceled results also count as failures, so they are excluded
					// here to reach their own branches below.
					if (result.isFailure() && !result.isAllreadyAwned() && !result.isCanceled()) {
						// Deleting the record on failure keeps a later inventory query from
						// matching it.
						databaseHelper.deleteTransaction(tr.internalId);
						Log.d(TAG, "Purchase failed.");
						response.setStatus(InAppResponse.Status.ERROR)
								.setErrorCode(
										Consts.ResponseCode.RESULT_ERROR
												.ordinal());

					} else if (result.isCanceled()) {
						databaseHelper.deleteTransaction(tr.internalId);
						Log.d(TAG, "Purchase failed.");
						response.setStatus(InAppResponse.Status.CANCEL)
								.setErrorCode(
										Consts.ResponseCode.RESULT_USER_CANCELED
												.ordinal());

					} else if (result.isAllreadyAwned()) {

						// an already owned item releases the async lock and is
						// picked up with its signed data by the inventory query
						Log.d(TAG, "Item already owned. Querying inventory.");
						response.setStatus(InAppResponse.Status.SENT);
						mHelper.flagEndAsync();
						requestProductData();

					} else {

						// On success the transaction is stamped and saved, the new id goes into
						// the response, and consumption starts at once instead of through the
						// queue.
						tr.time = System.currentTimeMillis();
						if (purchase != null)
							tr.customData = purchase.mOriginalJson;
						else
							tr.customData = "";
						long internalID = databaseHelper.saveTransaction(tr);
						response.setStatus(InAppResponse.Status.PURCHASED)
								.setInternalId(internalID);

						mHelper.consumeAsync(purchase,
								new ConsumeFinishedListener(tr,
										databaseHelper));

						Log.d(TAG, "Purchase successful.");
					}
					
					// The response is posted before the active request is removed.
					queue.postResponse(response);
					queue.removeActiveRequest(request);

				}
			}
		};

		// The request name goes in as the purchase's extra data; the inventory query reads it back
		// as mDeveloperPayload.
		mHelper.launchPurchaseFlow((Activity) mContext, mSku, RC_REQUEST,
				purchaseFinishedListener, request.getName());
	}

	/**
	 * Queues the purchase on mHandler and registers for ticks; onBeginTick then performs the
	 * actual consumption.
	 */
	void consume(final ConsumeData data) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {

					mConsumeRequests.add(data);
					GreenCityActivity.getInstance_2().addTickListener(
							InAppSystem.this);
				} catch (Exception e) {
					com.norrivik.thirdpartylibs.Error.processException(e);
				}
			}
		});
	}

	void consume(final Purchase p, ConsumeFinishedListener l) {
		consume(new ConsumeData(p, l));
	}

	public Object get(String key) {
		return null;
	}

	public IListener getDefaultListener() {
		return defaultListener;
	}

	public String getName() {
		return "inapp";
	}

	public IRequestBuilder getRequestBuilder() {
		return new InAppRequestBuilder(this);
	}

	/**
	 * Every result is forwarded, and the helper's return value tells the caller whether the result
	 * belonged to the billing flow, such as RC_REQUEST.
	 */
	public boolean onActivityResult(final Context context,
			int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Starts at most one consumption per tick, and only while the helper has no async operation
	 * running. For example, three queued purchases take at least three idle ticks.
	 */
	public void onBeginTick() {
		try {
			if (mHelper != null) {
				if (!mHelper.mAsyncInProgress) {
					final GreenCityActivity instance=GreenCityActivity
							.getInstance_2();

					if (!mConsumeRequests.isEmpty()) {
						instance.getHandler().post(new Runnable() {

							@Override
							public void run() {
								// A second tick can post before this consumption starts; it then waits.
								if (!mHelper.mAsyncInProgress && !mConsumeRequests.isEmpty()) {
									final ConsumeData data = mConsumeRequests.remove(0);
									mHelper.consumeAsync(data.mPurchase,
											data.mListener);
								}
							}
						});
					}else
					{
						instance.getHandler().post(new Runnable() {
							
							@Override
							public void run() {
								// The queue is checked again on the handler because consume may
								// have added an item after this tick looked at it.
								if (mConsumeRequests.isEmpty())
									instance.removeTickListener(InAppSystem.this);	
							}
						});
					}
				}
			}
		} catch (Exception e) {
			com.norrivik.thirdpartylibs.Error.processException(e);
		}
	}

	/**
	 * The key passed to the helper here is whatever set("openkey", …) stored before this call;
	 * setting it later does not reach the helper.
	 */
	public void onCreate(Context context, Handler handler) {

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHandler = handler;
		mContext = context;

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(context, base64EncodedPublicKey);

		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (result.isFailure()) {
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				requestProductData();
			}
		});
	}

	public void onDestroy(Context context, Handler handler) {
		// It does nothing
	}

	public void onEndTick() {
		// It does nothing
	}

	public void onPause(Context context, Handler handler) {
		// It does nothing
	}

	public void onResume(Context context, Handler handler) {
		// It does nothing
	}

	public void onStart(Context context, Handler handler) {
		// It does nothing
	}

	public void onStop(Context context, Handler handler) {
		// It does nothing
	}

	public void purchaseProcessed(PaymentTransaction transaction) {
		try {
			// Only transactions of this system are consumed. Others are ignored.
			if (transaction != null && transaction.paymentSystem.equals(getName())) {

				DatabaseHelper databaseHelper = DatabaseHelper
						.getHelper(mContext);

				// The purchase is rebuilt from the stored JSON with an empty signature, then
				// queued like those found by the inventory query.
				Purchase p = new Purchase(SYSTEM_NAME,
						transaction.customData, "");
				ConsumeFinishedListener l = new ConsumeFinishedListener(
						transaction, databaseHelper);
				consume(new ConsumeData(p, l));

			}
		} catch (Exception e) {
			// The transaction dump is added to the error report. If dumping fails, the original
			// exception is still reported.
			StringBuilder builder = new StringBuilder(128);
			try {
				PaymentTransaction.dump(transaction, builder);
			} catch (Exception e1) {
				// empty
			}
			com.norrivik.thirdpartylibs.Error.processException(builder.toString(), e);
		}

	}

	/**
	 * Collects the SKUs of all requests of this system; when there are none, no query is made.
	 * Passing true asks for SKU details, which the inventory listener reports.
	 */
	public void requestProductData() {

		List<IRequest> requests = PaymentManager.getInstance().getAllRequests(
				getName());

		List<String> ids = new ArrayList<String>();

		for (IRequest request : requests) {
			if (request.getPaymentSystemName().equals(SYSTEM_NAME)) {
				ids.add(request.getSku());
			}
		}
		if (!ids.isEmpty())
			mHelper.queryInventoryAsync(true, ids, mGotInventoryListener);
	}

	/**
	 * Only "openkey" is used; other keys are ignored.
	 */
	public InAppSystem set(String key, Object value) {
		if ("openkey".equals(key)) {
			base64EncodedPublicKey = value.toString();
		}
		return this;
	}

	public InAppSystem setDefaultListener(IListener defaultListener) {
		this.defaultListener = defaultListener;
		return this;
	}

}
