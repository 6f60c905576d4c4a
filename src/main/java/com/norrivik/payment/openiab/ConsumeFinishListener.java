/*
 * Reacts to the outcome of consuming an in-app purchase: on success or an already-consumed item it
 * stamps the current time on the stored payment record, otherwise it asks the payment system to
 * consume again. The internal id and database helper are fixed at construction.
 */
package com.norrivik.payment.openiab;

import com.norrivik.thirdpartylibs.DatabaseHelper;
import com.norrivik.thirdpartylibs.Log;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class ConsumeFinishListener implements IabHelper.OnConsumeFinishedListener {
	private long mPaymentInternalId;
	private DatabaseHelper mDbHelper;

	public ConsumeFinishListener(long paymentInternalId, DatabaseHelper dbHelper) {
		super();
		mPaymentInternalId = paymentInternalId;
		mDbHelper = dbHelper;
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		Log.d("[OpenIAB]", "Consume result: " + result.toString());
		// 0 = OK, 8 = item not owned (already consumed)
		if (result.getResponse() == 0 || result.getResponse() == 8) {
			// Save consume time on success
			if (mDbHelper == null) {
				Log.d("ConsumeListener", "DB helper is null");
				return;
			}

			// The record is loaded, its consume time set to now in epoch milliseconds, then
			// written back under the same id.
			PaymentDescription description = mDbHelper.getPaymentDescription(mPaymentInternalId);
			if (description == null) {
				Log.d("ConsumeListener", "No payment description");
				return;
			}

			description.setConsumeTime(System.currentTimeMillis());
			mDbHelper.savePaymentDescription(mPaymentInternalId, description);

		} else {
			// Retry consume
			Log.d("ConsumeListener", "try consume again.");
			// Retries with the same internal id, so each failing result here triggers another
			// attempt.
			OpenIABPaymentSystem.consume(mPaymentInternalId);
		}
	}
}
