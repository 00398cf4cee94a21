/*
 * Implements PayLib on top of the GoogleBillingService wrapper, with item data and prices read
 * from CSV data through SkuUtil instead of queried from the store. ResponseHandler routes billing
 * responses to a GooglePurchaseObserver. The constructor, each purchase and each restore register
 * a new observer before they issue their request. Billing support is learned asynchronously, so
 * purchaseItem and restoreManagedItems refuse to act until onBillingSupported has reported in-app
 * support.
 */
package com.obnomex.paylib.google;

import android.app.Activity;
import android.content.Context;

import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.google.util.FakePaymentSkuUtil;
import com.obnomex.paylib.google.util.SkuUtil;

import java.util.List;

/**
 * Android market in app payment implementation
 */
public class PayLibGoogle extends PayLib implements GooglePurchaseObserver.PaylibGoogleBillingSupported {
	private GoogleBillingService billingService;
	private SkuUtil skuUtil;
	/**
	 * When true, purchases use GoogleConsts.ANDROID_FAKEPAY_SKU and item data comes from
	 * FakePaymentSkuUtil.
	 */
	private boolean fakePayment = false;
	/**
	 * Both flags stay false until the support checks answer, which blocks purchases and restores
	 * in the meantime.
	 */
	private boolean inAppSupported = false;
	private boolean subscriptionSupported = false;
	
	/**
	 * The observer is registered before the support check so the answer reaches it. The chain is:
	 * in-app answer, then "subs" check, then onSubscriptionSupported(), which unregisters it. If
	 * in-app is unsupported, the observer stays registered.
	 */
	public PayLibGoogle(Context ctx, String base64EncodedPublicKey, boolean fakePayment) throws Exception {
		super(ctx);
		this.fakePayment = fakePayment;
		this.billingService =  new GoogleBillingService();
		this.billingService.setContext(ctx);
		Security.setPublicKey(base64EncodedPublicKey);
		ResponseHandler.registerObserver(new GooglePurchaseObserver(this.mCtx, this));
		this.billingService.checkBillingSupported("inapp");
	}
	
	
	@Override
	protected boolean feedPricesCsv(String rawData) {
		if (fakePayment) {
			skuUtil = new FakePaymentSkuUtil(rawData);
		}
		else {
			skuUtil = new SkuUtil(rawData);
		}
		// Tells the caller whether the CSV could be parsed. loadItemData depends on skuUtil having
		// been set here first.
		return skuUtil.isProperlyLoaded();
	}


	@Override
	public void loadItemData(PayLibItemDataListener listener, List<String> skuIds, String locale) {
		// Answered synchronously from the CSV data, so no store request is made.
		listener.payLibItemDataLoaded(skuUtil.fillSkuInformation(locale, skuIds));
	}


	@Override
	public void shutdown() {
		billingService.unbind();
	}


	
	/**
	 * Records the flag that matches the billing type string.
	 */
	public void onBillingSupported(boolean supported, String type) {
        if (type == "inapp") {
        	inAppSupported = supported;
        } else if (type == "subs") {
        	subscriptionSupported = supported;
        }
    }
	

	@Override
	public String purchaseItem(PayLibPurchaseListener listener, SkuItem sku, Object index) {
		boolean bfortrue=false;
		
		String type;
		// the first two item types are in-app items, the third a subscription
		switch (sku.getItemType().ordinal()) {
		case 0:
		case 1:
			type = "inapp";
			break;
		case 2:
			type = "subs";
			break;
		default:
			type = "";
		}
		
		// Unique per call because of the millisecond suffix: store SKU 'coins' at 5000 ms gives
		// 'coins-5000'. The same key is returned to the caller to identify the result.
		final String pendingKey = sku.getStoreSku()+"-"+System.currentTimeMillis();
		// Registered before the request so that the response finds it. It stays registered even
		// when no request is sent.
		ResponseHandler.registerObserver(new GooglePurchaseObserver(mCtx, listener, sku, index, pendingKey));
		// A subscription needs both support flags; other item types need only in-app support.
		if (inAppSupported){
			if (sku.getItemType() != SkuItem.SkuItemType.SUBSCRIPTION){
				bfortrue = billingService.requestPurchase(fakePayment ? GoogleConsts.ANDROID_FAKEPAY_SKU : sku.getStoreSku(), type, pendingKey);
			} else if (subscriptionSupported){
				bfortrue = billingService.requestPurchase(fakePayment ? GoogleConsts.ANDROID_FAKEPAY_SKU : sku.getStoreSku(), type, pendingKey);
			}
		}
		// Null covers unsupported billing as well as a request that the service rejected.
		if (bfortrue){
			return pendingKey;
		}
		return null;
				
	}


	@Override
	public boolean restoreManagedItems(PayLibRestoreListener restoreListener, Object tag) {
		// Without in-app support, no observer is registered and false is returned.
		if (inAppSupported) {
			ResponseHandler.registerObserver(new GooglePurchaseObserver(mCtx, restoreListener, tag));
			return billingService.restoreTransactions();
		}
		return false;
	}


	@Override
	public void onBillingSupported(boolean supported) {
		inAppSupported = supported;
		// The subscription check is made only after in-app support is confirmed; its answer
		// arrives in onSubscriptionSupported.
		if (inAppSupported) {
			billingService.checkBillingSupported("subs");
		}
	}


	@Override
	public void onSubscriptionSupported(boolean supported) {
		subscriptionSupported = supported;
		ResponseHandler.unregisterObserver();
	}


	@Override
	public String purchaseItem(Activity activity, PayLibPurchaseListener listener, SkuItem sku, Object index) {
		// The activity is not needed here and is ignored.
		return this.purchaseItem(listener, sku, index);
	}
}
