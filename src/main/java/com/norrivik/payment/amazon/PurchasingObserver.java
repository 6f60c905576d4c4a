/*
 * Receives the purchasing library's callbacks and turns them into local transaction rows and into
 * Responses posted to PaymentManager. A successful user-id answer sets mUserId and starts a
 * purchase-updates request from the offset saved in that user's SharedPreferences. Each updates
 * page records ENTITLED receipts that have no local row, saves the new offset and asks for the
 * next page while isMore holds. A purchase answer is matched to the active Request by request id
 * and to its stored transaction by customData, then a Response is posted and the request removed.
 * Item-data answers pass each SKU's price and title to the default listener.
 */
package com.norrivik.payment.amazon;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.norrivik.payment.PaymentManager;
import com.norrivik.payment.PaymentTransaction;
import com.norrivik.thirdpartylibs.DatabaseHelper;
import com.norrivik.thirdpartylibs.GreenCityActivity;
import com.norrivik.thirdpartylibs.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingObserver extends BasePurchasingObserver {
	private static final String TAG = "Amazon-IAP";
	// Application context
	private final Context mContext;
	// Current User
	private String mUserId;
	/**
	 * Source of the default listener that receives item details and purchase Responses.
	 */
	private final PaymentSystem mPaymentSystem;

	/**
	 * SharedPreference key for storing the offset per user.
	 */
	private static final String OFFSET = "offset";

	/**
	 * Get an editor for the current user's SharedPreferences.
	 *
	 * @return The SharedPreferences editor.
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}

	/**
	 * Get the SharedPreferences instance.
	 *
	 * @return The SharedPreferences instance.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser() {
		// The preferences file is named after mUserId, so each user keeps a separate saved offset.
		return this.mContext.getSharedPreferences(this.mUserId,
				Context.MODE_PRIVATE);
	}

	public PurchasingObserver(Context context, PaymentSystem paymentSystem) {
		super(context);
		mContext = context;
		mPaymentSystem = paymentSystem;
	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -"
				+ getUserIdResponse);
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:"
				+ getUserIdResponse.getUserIdRequestStatus());

		final GetUserIdResponse.GetUserIdRequestStatus status = getUserIdResponse
				.getUserIdRequestStatus();

		// Any status other than SUCCESSFUL clears mUserId, and onPurchaseUpdatesResponse then
		// skips every page, because its user id never equals null.
		if (status == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			this.mUserId = getUserIdResponse.getUserId();
			SharedPreferences settings = mContext.getApplicationContext()
					.getSharedPreferences(mUserId, Context.MODE_PRIVATE);
			// With no saved offset the sync starts from Offset.BEGINNING, so the first run fetches
			// the user's whole purchase history.
			final String offset = settings.getString(OFFSET,
					Offset.BEGINNING.toString());
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset
					.fromString(offset));
		} else {
			this.mUserId = null;
		}
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus"
				+ itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		
		PaymentManager paymentManager = PaymentManager.getInstance();

		switch (itemDataResponse.getItemDataRequestStatus()) {
		case SUCCESSFUL:
			// Get the item data map with SKU as key and report each item's details
			for (final Map.Entry<String, Item> entry : itemDataResponse.getItemData()
					.entrySet()) {
				Item item = entry.getValue();
				Log.d(PurchasingObserver.class.getSimpleName(), String.format("Recieved Item: %s; Price: %s", 
						item.getTitle(), item.getPrice()));
				
				// Maps the SKU back to the request name that the listener knows the item by.
				String name = paymentManager.getRequestNameBySku(PaymentSystem.SYSTEM_NAME, item.getSku());
				// Needs setDefaultListener to have been called on the PaymentSystem.
				mPaymentSystem.getDefaultListener().updateSkuDetails(name, item.getPrice(), item.getTitle());
			}
			
			break;

		// A failed item-data request reports nothing to the listener.
		case FAILED:
			break;

		default:
			// unknown
			break;
		}
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		try {
			Log.v(TAG, "onPurchaseResponse recieved");
			Log.v(TAG, "PurchaseRequestStatus:"
					+ purchaseResponse.getPurchaseRequestStatus());

			String userId = this.mUserId;
			String userId2 = purchaseResponse.getUserId();
			
			// This also runs when mUserId is still null. The user from the response is adopted,
			// and purchase updates are requested from that user's saved offset.
			if (!userId2.equals(userId))
			{
				// Ensure we are processing receipts for the same user. 
				this.mUserId = userId2;
				// purchase request begins with user ID
				SharedPreferences settings = mContext.getSharedPreferences(
						this.mUserId, Context.MODE_PRIVATE);
				String offset = settings.getString(OFFSET,
						Offset.BEGINNING.toString());
				PurchasingManager
						.initiatePurchaseUpdatesRequest(Offset.fromString(offset));
			}

			final String requestId = purchaseResponse.getRequestId();
			
			PaymentManager paymentManager = PaymentManager.getInstance();
			// The id was stored on the Request by PaymentSystem.buy. If no active request has it,
			// the method returns without posting anything.
			final Request request = (Request) paymentManager.getActiveRequest(new RequestByIdFilter().setId(requestId));
			if (request == null)
				return;
			
			DatabaseHelper db = DatabaseHelper.getHelper(GreenCityActivity.getInstance_2());
			PaymentTransaction.dump(db.getTransactions());
			
			// Keeps this system's transactions whose customData equals the request id that buy
			// stored.
			List<PaymentTransaction> storedTransactions = db.getTransactions(new DatabaseHelper.IObjectFilter() {
				@Override
				public boolean filter(Object obj) {
					PaymentTransaction transaction = (PaymentTransaction) obj;
					if (!mPaymentSystem.getName().equals(transaction.paymentSystem))
						return false;
					if (transaction.customData.equals(requestId))
						return true;
					return false;
				}
			});
			
			// Several matches are only logged, and the first one is used.
			if (storedTransactions.size() > 1)
			{
				Log.d(TAG, "transactions != 1");
			}
			
			// With no match, get(0) throws. The catch below then handles it, no Response is posted
			// and the request stays active.
			PaymentTransaction paymentTransaction = storedTransactions.get(0);
			
			Response response = new Response();
			response.setListener(mPaymentSystem.getDefaultListener());
			response.setSku(request.getSku());
			response.setName(request.getName());

			switch (purchaseResponse.getPurchaseRequestStatus()) 
			{
			case SUCCESSFUL:
			// ALREADY_ENTITLED is handled like SUCCESSFUL, so the listener gets a purchase in both
			// cases.
			case ALREADY_ENTITLED:
				Receipt receipt = purchaseResponse.getReceipt();

				if (receipt != null) {

					switch (receipt.getItemType()) {

					case ENTITLED:
						break;

					case CONSUMABLE:
						break;

					case SUBSCRIPTION:
						// Thrown before anything is saved or posted, so a subscription receipt
						// ends in the catch block with no Response.
						throw new Exception(
								"Amazon Subscriptions is not supported!");

					default:
						break;
					}
				}
				
				paymentTransaction.time = System.currentTimeMillis();
				// saveTransaction's return value becomes the Response's internal id, which
				// Response.run passes to listener.onPurchase.
				response.setInternalId(db.saveTransaction(paymentTransaction));
				
				// A receipt's SKU replaces the request SKU set above.
				if (receipt != null)
					response.setSku(receipt.getSku());
				response.setStatus(Response.Status.PURCHASE);
				break;
				
			case INVALID_SKU:
				Log.v(TAG, "Invalid Sku for request "+request);
				// On an invalid SKU the pending row saved by buy is deleted, and the error code is
				// the status's enum ordinal.
				db.deleteTransaction(paymentTransaction.internalId);
				response.setErrorCode(PurchaseResponse.PurchaseRequestStatus.INVALID_SKU.ordinal());
				response.setStatus(Response.Status.ERROR);
				break;				

			case FAILED:
				Log.v(TAG, "Failed purchase for request"+request);
				// Same handling as INVALID_SKU: the pending row is deleted and the ordinal of
				// FAILED is reported.
				db.deleteTransaction(paymentTransaction.internalId);
				response.setErrorCode(PurchaseResponse.PurchaseRequestStatus.FAILED.ordinal());
				response.setStatus(Response.Status.ERROR);
				break;
				
		
			default:
				break;
			}
			
			// The Response is posted before the request is removed from the active list.
			paymentManager.postResponse(response);
			paymentManager.removeActiveRequest(request);
			
		} catch (Exception e) {

			com.norrivik.thirdpartylibs.Error.processException("amazon-onPurchaseResponse", e);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(
			final PurchaseUpdatesResponse purchaseUpdatesResponse) {

		// The body runs once. The return below leaves early, and any exception is caught inside
		// the loop.
		do {
			try {

				Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -"
						+ purchaseUpdatesResponse);

				Log.v(TAG, "PurchaseUpdatesRequestStatus:"
						+ purchaseUpdatesResponse
								.getPurchaseUpdatesRequestStatus());
				Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

				// The editor comes from mUserId's preferences, and the offset is written to it
				// below.
				final SharedPreferences.Editor editor = getSharedPreferencesEditor();
				String userId = this.mUserId;

				// Pages for any user other than mUserId are dropped without processing receipts or
				// saving an offset.
				if (purchaseUpdatesResponse.getUserId().equals(userId)) {

					DatabaseHelper db = DatabaseHelper.getHelper(mContext);
					// Loaded once per page with every row of this system. Rows saved in the
					// receipt loop are not added to it, so two receipts with the same SKU on one
					// page each get a row.
					List<PaymentTransaction> storedTransactions = db.getTransactions(
							new DatabaseHelper.IObjectFilter() {
						@Override
						public boolean filter(Object obj) {
							PaymentTransaction transaction = (PaymentTransaction) obj;
							if (PaymentSystem.SYSTEM_NAME.equals(transaction.paymentSystem))
								return true;
							return false;
						}
					});
					
					final Set<String> revokedSkus = purchaseUpdatesResponse
							.getRevokedSkus();

					for (final String sku : revokedSkus) {
						
						Log.v(TAG, "Revoked Sku:" + sku);
						// Any revoked SKU aborts the page: its receipts are not processed, its
						// offset is not saved and no further page is requested.
						throw new Exception("Amaozn revoke is not supported");
					}

					final PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = purchaseUpdatesResponse
							.getPurchaseUpdatesRequestStatus();

					if (status == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED) {
						// A failed page leaves the saved offset unchanged, so the next sync starts
						// from the same place.
						return;
					}

					// Process receipts
					List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();

					// An ENTITLED receipt with no stored row whose paymentId equals its SKU's request
					// name gets a new row holding the request name and the purchase token.
					for (final Receipt receipt : receipts) {

						final String sku = receipt.getSku();

						// Only entitlements missing from the local store are recorded
						switch (receipt.getItemType()) {
						case ENTITLED:
							PaymentTransaction transaction = null;
							for(PaymentTransaction storedTransaction: storedTransactions)
							{
								// A stored row counts as this entitlement when its paymentId
								// equals the request name that the receipt's SKU maps to.
								if (PaymentSystem.SYSTEM_NAME.equals(storedTransaction.paymentSystem)
										&& storedTransaction.paymentId.equals(PaymentManager.getInstance().getRequestNameBySku(PaymentSystem.SYSTEM_NAME, sku)))
								{
									transaction = storedTransaction;
									break;
								}
							}
							
							if (transaction == null)
							{
								PaymentManager paymentManager = PaymentManager.getInstance();
								transaction = new PaymentTransaction();
								transaction.paymentId = paymentManager.getRequestNameBySku(PaymentSystem.SYSTEM_NAME, sku);
								transaction.paymentSystem = PaymentSystem.SYSTEM_NAME;
								transaction.quantity = 1;
								transaction.time = System.currentTimeMillis();
								// Rows created here hold the purchase token in customData, not a
								// purchase request id.
								transaction.customData = receipt.getPurchaseToken();
								db.saveTransaction(transaction);
							}
							break;

						case CONSUMABLE:
							// nothing to do
							break;

						default:
							break;
						}
					}

					/*
					 * Retrieve the current offset from the response data.
					 */
					final Offset offset = purchaseUpdatesResponse.getOffset();
					/*
					 * Set the new offset in SharedPreferences so that in the
					 * next Purchase Updates Request initiated via a
					 * GetUserIdResponse, the request can begin from where it
					 * last left off.
					 */
					editor.putString(OFFSET, offset.toString());
					// The offset is saved only after every receipt on the page has been handled.
					editor.commit();

					if (purchaseUpdatesResponse.isMore()) {
						Log.v(TAG,
								"Initiating Another Purchase Updates with offset: "
										+ offset.toString());
						// The next page arrives through this same callback and is processed the
						// same way.
						PurchasingManager.initiatePurchaseUpdatesRequest(offset);
					}
				}
			} catch (Exception except) {
				// Exceptions are reported here and are not passed back to the library.
				com.norrivik.thirdpartylibs.Error.processException(TAG, except);
			}
		} while (false);
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		// The concatenation calls initiateGetUserIdRequest, so a user-id request starts as soon as
		// the SDK is available, and its request id is logged.
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode + " :"
				+ PurchasingManager.initiateGetUserIdRequest());
	}
}
