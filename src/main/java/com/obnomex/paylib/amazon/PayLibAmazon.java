/*
 * Connects the PayLib interface to the PurchasingService in-app purchase API. Each purchase or
 * restore call gets a RequestId from the service. The request's string form keys the shared
 * pendingPurchases map, and purchaseListeners for purchases, so the observer's callbacks into
 * onPurchaseResult, onRestoreResult, onSubscriptionPeriodResult and finishRestore can find the
 * SKU, tag and listener again. The user id arrives later through setCurrentUserId, after
 * getUserData has been requested.
 */
package com.obnomex.paylib.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.obnomex.events.EV;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PayLibAmazon extends PayLib {
	private String userId=null;
	private PayLibRestoreListener restoreListener;
	private AmazonPurchaseObserver purchaseObserver;
	private Map<String, PayLibPurchaseListener> purchaseListeners = new HashMap<String, PayLibPurchaseListener>();
	/**
	 * Static, so its entries are shared by every instance. Purchase entries are removed in
	 * onPurchaseResult; restore entries are removed in finishRestore or after a failed
	 * onRestoreResult.
	 */
	private static Map<String, PurchaseData> pendingPurchases = new HashMap<String, PurchaseData>();
	/**
	 * Time in milliseconds of the last getUserData request, used to throttle retries in
	 * getCurrentUserId.
	 */
	protected long mLastGetUserIdTryTime = 0;
	
	
	public PayLibAmazon(Context ctx, boolean noAmazonService) throws Exception {
		super(ctx);
		purchaseObserver = new AmazonPurchaseObserver(this);
		// The observer is registered before any request is made, so the answer to the getUserData
		// call below reaches it.
		PurchasingService.registerListener(ctx, purchaseObserver);
		mLastGetUserIdTryTime = System.currentTimeMillis();
		PurchasingService.getUserData();
	}
	
	
	public class PurchaseData {
		public SkuItem sku;
		public Object tag;
		/**
		 * Counts the restored items and subscription periods for a restore request; finishRestore
		 * reports the total.
		 */
		public int num = 0;
		
		public PurchaseData(SkuItem sku, Object tag) {
			this.sku = sku;
			this.tag = tag;
		}
	}
	
	/**
	 * SKU that is waiting for its receipt to be fulfilled; restoreForRequest sets it and
	 * fulfillReceipt clears it.
	 */
	private SkuItem pendingSku = null;
	
	@Override
	public String purchaseItem(PayLibPurchaseListener listener, SkuItem sku, Object tag) {
		final RequestId requestId = PurchasingService.purchase(sku.getStoreSku());
		// Keyed by the request id's string, so the observer's callback can look up the SKU and tag
		// again.
		pendingPurchases.put(requestId.toString(), new PurchaseData(sku, tag));
		purchaseListeners.put(requestId.toString(), listener);
		return requestId.toString();
	}
	
	
	void fulfillReceipt(Receipt r) {
		// Only the receipt matching the SKU chosen in restoreForRequest is fulfilled, and clearing
		// pendingSku makes this happen once per call.
		if (pendingSku != null && pendingSku.getStoreSku().equals(r.getSku())) {
			PurchasingService.notifyFulfillment(r.getReceiptId(), FulfillmentResult.FULFILLED);
			pendingSku = null;
		}
	}


	void restoreForRequest(RequestId requestId) {
		// Expects an entry created by purchaseItem. Calling restoreManagedItems with a null
		// listener clears restoreListener, so this restore runs without listener callbacks, and
		// its new entry is tagged with the SKU.
		pendingSku = pendingPurchases.get(requestId.toString()).sku;
		this.restoreManagedItems(null, pendingSku);
	}
	
	void finishRestore(boolean success, RequestId requestId) {
		if (restoreListener != null) {
			PurchaseData pdata = pendingPurchases.remove(requestId.toString());
			this.restoreListener.payLibRestoreFinished(success, pdata.num);
		}
	}


	@Override
	public synchronized String getCurrentUserId() {
		// Retries at most every 2000 ms while no id is known. If the last try was at 10000, a call
		// at 11500 returns null without asking again, while a call at 12100 asks again and stamps
		// the new time.
		if (this.userId==null && System.currentTimeMillis()-mLastGetUserIdTryTime>2000) {
			mLastGetUserIdTryTime = System.currentTimeMillis();
			PurchasingService.getUserData();
		}
		return (this.userId == null) ? null : this.userId;
	}


	@Override
	public void loadItemData(PayLibItemDataListener listener, List<String> skuIds, String locale) {
		if (PayLib.getSkuMapping()!=null) {
			// Platform SKUs are translated to store SKUs before the request when a mapping is
			// installed.
			ArrayList<String> targetsku = new ArrayList<String> (skuIds.size());
			for (int i=0; i<skuIds.size(); i++) {
				targetsku.add(PayLib.getSkuMapping().mapToStoreSku( skuIds.get(i) ) );
			}
			skuIds = targetsku;
		}
		purchaseObserver.setItemDataListener(listener);
		// An empty list is answered at once without contacting the service. The HashSet drops
		// duplicate SKUs from the request.
		if (skuIds!=null && skuIds.size()==0) {
			listener.payLibItemDataLoaded(new ArrayList<>());
		}
		else {
			PurchasingService.getProductData(new HashSet<String>(skuIds));
		}
	}
	
	
	@Override
	public void shutdown() {
	}
	
	
	public void onPurchaseResult(String fullInfo, RequestId requestId, boolean success) {
		// Both lookups expect requestId to come from purchaseItem. The entries are dropped only
		// after the listener and the event bus have been told.
		PayLibPurchaseListener pListener = this.purchaseListeners.get(requestId.toString());
		PurchaseData pdata = pendingPurchases.get(requestId.toString());
		pdata.sku.setTransactionId(fullInfo);
		
		pListener.payLibPurchaseResult(requestId.toString(), pdata.sku, success, pdata.tag);
		if (success) {
			EV.post("evPayLibPurchaseSuccess", pdata.tag);
		}
		else {
			EV.post("evPayLibPurchaseFailed", pdata.tag);
		}
		pendingPurchases.remove(requestId.toString());
		purchaseListeners.remove(requestId.toString());
	}
	
	
	public void onRestoreResult(String sku, String tx, RequestId requestId, boolean success) {
		PurchaseData pdata = pendingPurchases.get(requestId.toString());
		if (pdata != null && restoreListener != null) {
			// A success adds to the request's count for finishRestore; a failure reports the error
			// and drops the entry.
			if (success) {
				pdata.num++;
				restoreListener.payLibItemRestored(sku, requestId.toString(), pdata.tag, tx, null, null);
			}
			else {
				restoreListener.onRestoreError();
				pendingPurchases.remove(requestId.toString());
			}
		}
	}
	
	public void onSubscriptionPeriodResult(String sku, String tx, RequestId requestId, Date from, Date until) {
		PurchaseData pdata = pendingPurchases.get(requestId.toString());
		if (pdata != null && restoreListener != null) {
			pdata.num++;
			restoreListener.payLibSubscriptionPeriodRestored(sku, requestId.toString(), pdata.tag, tx, from, until, null, null);
		}
	}
	


	@Override
	public String purchaseItem(Activity activity, PayLibPurchaseListener listener, SkuItem sku, Object index) {
		// The activity is not needed for this store and is ignored.
		return this.purchaseItem(listener, sku, index);
	}


	@Override
	public boolean restoreManagedItems(PayLibRestoreListener restoreListener, Object tag) {
		// Passing true asks for the full purchase history rather than only the changes since the
		// last call. The entry has no SKU, only the tag.
		RequestId requestId = PurchasingService.getPurchaseUpdates(true);
		pendingPurchases.put(requestId.toString(), new PurchaseData(null, tag));
		this.restoreListener = restoreListener;
		// Always reports that the request was started.
		return true;
	}


	public synchronized void setCurrentUserId(String userId) {
		this.userId = userId;
	}

}
