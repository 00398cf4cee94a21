/*
 * Holds one process-wide store instance, chosen by initGoogleApi3 or initAmazon; a failure during
 * set-up leaves it null, so callers must check get(). The SKU mapping is a separate static value
 * set by the app and read by SkuItem when items are created. Purchases and restores report back
 * through the listener interfaces, passing the caller's tag along unchanged.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.paylib.amazon.PayLibAmazon;
import com.obnomex.paylib.google.PayLibGoogle;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * The purchase library: one store's billing behind a common surface. Null until a store is set up.
 */
public abstract class PayLib
{
	/**
	 * The store console's product list (SKU, state, type, titles, prices per country) in the
	 * app's assets; the Google store takes its prices from it.
	 */
	public static final String PRICES_CSV_ASSET = "inapp_products.csv";

	/**
	 * Replaced on each init call; the instance it held before is not shut down here.
	 */
	protected static PayLib instance;
	private static SkuMapping skuMapping;

	protected Context mCtx;

	protected PayLib(Context ctx)
	{
		mCtx = ctx;
	}

	public static PayLib get()
	{
		return instance;
	}

	/**
	 * Google Play billing with the app's public key; the prices come from PRICES_CSV_ASSET.
	 */
	public static void initGoogleApi3(Context ctx, String base64PublicKey, boolean fakePayment)
	{
		try
		{
			instance = new PayLibGoogle(ctx, base64PublicKey, fakePayment);
			// The CSV is fed right after construction, and any exception, a missing asset
			// included, sets the instance to null.
			instance.feedPricesCsv(readAsset(ctx, PRICES_CSV_ASSET));
		}
		catch(Exception e)
		{
			instance = null;
		}
	}

	/**
	 * The Amazon Appstore's in-app purchasing.
	 */
	public static void initAmazon(Context ctx, boolean noAmazonService)
	{
		try
		{
			instance = new PayLibAmazon(ctx, noAmazonService);
		}
		catch(Exception e)
		{
			instance = null;
		}
	}

	private static String readAsset(Context ctx, String name) throws Exception
	{
		try(InputStream in = ctx.getAssets().open(name); Scanner sc = new Scanner(in, "UTF-8"))
		{
			// The \A delimiter makes the whole stream one token, and an empty asset gives an empty
			// string.
			return sc.useDelimiter("\\A").hasNext() ? sc.next() : "";
		}
	}

	/**
	 * Maps the platform's SKUs to the store's and back; null when both are the same.
	 */
	public static SkuMapping getSkuMapping()
	{
		return skuMapping;
	}

	public static void setSkuMapping(SkuMapping mapping)
	{
		skuMapping = mapping;
	}

	/**
	 * The items of the given platform SKUs with title and price; the answer may come on another thread.
	 */
	public abstract void loadItemData(PayLibItemDataListener listener, List<String> platformSkus, String locale);

	/**
	 * Starts the purchase; the result goes to the listener with the tag.
	 *
	 * @return the request's key, or null when no request was sent
	 */
	public abstract String purchaseItem(PayLibPurchaseListener listener, SkuItem sku, Object tag);

	public abstract String purchaseItem(Activity activity, PayLibPurchaseListener listener, SkuItem sku, Object tag);

	/**
	 * Asks the store for everything the user has bought.
	 *
	 * @return false when the store can't be asked
	 */
	public abstract boolean restoreManagedItems(PayLibRestoreListener listener, Object tag);

	public abstract void shutdown();

	/**
	 * Takes the product list of the store console (PRICES_CSV_ASSET).
	 */
	protected boolean feedPricesCsv(String csv)
	{
		// Does nothing by default and reports success; a store that needs the list overrides this
		// method.
		return true;
	}

	/**
	 * The store account's user id; the settings of each user are kept apart. Null when the store
	 * has no accounts.
	 */
	public String getCurrentUserId()
	{
		return null;
	}

	public interface PayLibItemDataListener
	{
		void payLibItemDataLoaded(List<SkuItem> result);
	}

	public interface PayLibPurchaseListener
	{
		void payLibPurchaseResult(String message, SkuItem item, boolean successOrCanceled, Object tag);
	}

	public interface PayLibRestoreListener
	{
		void payLibItemRestored(String sku, String signedDataOrRequestId, Object tag, String transactionId, String signature, String purchaseToken);

		void payLibSubscriptionPeriodRestored(String sku, String requestId, Object tag, String transactionId, Date from, Date until, String signature, String purchaseToken);

		void payLibRestoreFinished(boolean success, int count);

		void onRestoreError();
	}
}
