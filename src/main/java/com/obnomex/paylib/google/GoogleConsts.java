/*
 * Maps the store's numeric answers to enums, with a fallback for numbers out of range, and holds
 * the store's test product id.
 */
package com.obnomex.paylib.google;

/**
 * The Play Store billing's answers.
 */
public class GoogleConsts
{
	/**
	 * The store's response codes, in the order of their numbers (0 = RESULT_OK).
	 */
	public enum ResponseCode
	{
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int code)
		{
			ResponseCode[] values = values();
			// Codes past either end become RESULT_ERROR: both -1 and 7 give RESULT_ERROR.
			return code >= 0 && code < values.length ? values[code] : RESULT_ERROR;
		}
	}

	/**
	 * A purchase's state as the store reports it (purchaseState 0, 1, 2).
	 */
	public enum PurchaseState
	{
		PURCHASED, CANCELED, REFUNDED;

		public static PurchaseState valueOf(int state)
		{
			PurchaseState[] values = values();
			// Unknown states fall back to CANCELED, so they are never read as PURCHASED; 3 gives
			// CANCELED.
			return state >= 0 && state < values.length ? values[state] : CANCELED;
		}
	}

	/**
	 * The store's test product that is always bought, for fake payments.
	 */
	public static final String ANDROID_FAKEPAY_SKU = "android.test.purchased";
}
