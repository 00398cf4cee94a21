package com.obnomex.paylib.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Handles BP responses to the application. It forwards BillingService responses to a
 * registered observer. If there is no registered observer, the responses are dropped.
 * <p>
 * Purchase state changes are delivered to the observer on a separate thread.
 */
public class ResponseHandler {
	// This is the object that we notify when BillingService returns responses
	// to our application.
	private static GooglePurchaseObserver observer;
	// Number of purchase responses still expected; the observer is unregistered
	// once the last one has been delivered.
	private static int purchasesCount = 0;

	/**
	 * Notifies the observer about the start of the BuyPage intent.
	 *
	 * @param intent
	 * @param request
	 */
	public static void buyPageIntentResponse(PendingIntent intent, Intent request) {
		// Like the other response methods, this drops the response when no observer is registered.
		if (observer != null) {
			observer.startPendingIntent(intent, request);
		}
	}

	/**
	 * Processes response to the CHECK_BILLING_SUPPORTED request.
	 *
	 * @param supported whether billing is supported.
	 */
	public static void checkBillingSupportedResponse(boolean supported, String type) {
		if (observer != null) {
			observer.onBillingSupported(supported, type);
		}
	}

	/**
	 * Set this before purchase responses arrive. Each response delivered to an observer counts
	 * down from this value.
	 */
	public static void setPurchasesCount(int count) {
		purchasesCount = count;
	}

	public static void purchaseResponse(final Context context,
	                                    final GoogleConsts.PurchaseState purchaseState, final String itemId, final String orderId,
	                                    final long purchaseTime, final String developerPayload) {
		// Each purchase response is delivered on a new thread. Locking ResponseHandler.class puts
		// delivery and the countdown under the same lock as registerObserver and
		// unregisterObserver.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (ResponseHandler.class) {
					if (observer != null) {
						observer.onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload, orderId);
						// The count only drops when an observer received the response. Dropped
						// responses leave it unchanged.
						purchasesCount--;
						// Only reaching exactly zero unregisters. A count that was already zero
						// goes negative, and the observer stays registered.
						if (purchasesCount == 0) {
							unregisterObserver();
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * If the user has just requested to purchase an item, the BillingService
	 * calls this method to forward the response code of the request to the observer.
	 *
	 * @param context    the context
	 * @param request    represents the purchase request that contains the request
	 *                   information (such as the product ID for the item to purchase).
	 * @param resultCode the response code of the request.
	 */
	public static void responseCodeReceived(Context context, GoogleBillingService.PurchaseRequest request, GoogleConsts.ResponseCode resultCode) {
		if (observer != null) {
			observer.onRequestPurchaseResponse(request, resultCode);
		}
	}

	public static void purchaseSignatureVerificationError() {
		if (observer != null) {
			observer.onSignatureVerificationError();
		}
	}

	/**
	 * This is called when we receive a response code for a
	 * RestoreTransactions request.
	 *
	 * @param context    the context
	 * @param request    the RestoreTransactions request
	 * @param resultCode the response code of the request
	 */
	public static void responseCodeReceived(Context context, GoogleBillingService.RestoreRequest request, GoogleConsts.ResponseCode resultCode) {
		if (observer != null) {
			observer.onRestoreTransactionsResponse(request, resultCode);
		}
	}

	/**
	 * Sets the observer object.
	 *
	 * @param newObserver the GooglePurchaseObserver that observes market changes
	 */
	public static synchronized void registerObserver(GooglePurchaseObserver newObserver) {
		// This replaces any current observer. Pending purchase deliveries will notify whichever
		// observer is set when they run.
		observer = newObserver;
	}

	/**
	 * Unsets the observer object.
	 */
	public static synchronized void unregisterObserver() {
		observer = null;
	}

}
