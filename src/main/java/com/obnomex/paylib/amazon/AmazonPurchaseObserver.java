/*
 * Receives the Amazon IAP callbacks and turns each one into a PayLibAmazon call or a listener
 * answer. User data sets the current user id, and product data becomes SkuItems built from store
 * SKUs. A purchase reports its receipt id or its failure. Purchase updates fulfil each receipt,
 * then report it as a subscription period or a restored item, and always end with finishRestore.
 * The item-data listener must be set before product data arrives, or that answer is dropped.
 */
package com.obnomex.paylib.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the Amazon store's answers and hands them to PayLibAmazon: the user id, the items with
 * their prices, the outcome of a purchase (the receipt id is its transaction) and the receipts of a
 * restore.
 */
public class AmazonPurchaseObserver implements PurchasingListener
{
	private final PayLibAmazon mPayLib;
	private PayLib.PayLibItemDataListener mItemDataListener;

	public AmazonPurchaseObserver(PayLibAmazon payLib)
	{
		mPayLib = payLib;
	}

	public void setItemDataListener(PayLib.PayLibItemDataListener listener)
	{
		mItemDataListener = listener;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		// On any other status the current user id stays as it was.
		if(response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
			mPayLib.setCurrentUserId(response.getUserData().getUserId());
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		List<SkuItem> items = new ArrayList<SkuItem>();
		// A failed request still calls the listener, with an empty list.
		if(response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
			for(Product p : response.getProductData().values()) {
				SkuItem item = new SkuItem(p.getSku(), itemType(p.getProductType()), true);
				item.setTitle(p.getTitle());
				item.setDescription(p.getDescription());
				item.setPrice(p.getPrice());
				items.add(item);
			}
		}
		if(mItemDataListener != null) {
			mItemDataListener.payLibItemDataLoaded(items);
		}
	}

	private static SkuItem.SkuItemType itemType(ProductType type)
	{
		// Any type other than consumable and entitled is taken as a subscription.
		return type == ProductType.CONSUMABLE ? SkuItem.SkuItemType.CONSUMABLE
				: type == ProductType.ENTITLED ? SkuItem.SkuItemType.ENTITLED : SkuItem.SkuItemType.SUBSCRIPTION;
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		switch(response.getRequestStatus()) {
			case SUCCESSFUL:
				mPayLib.onPurchaseResult(response.getReceipt().getReceiptId(), response.getRequestId(), true);
				break;
			case ALREADY_PURCHASED:
				// For an item that is already bought, the receipts are restored for this request
				// instead of reporting a purchase result.
				mPayLib.restoreForRequest(response.getRequestId());
				break;
			default:
				// Every other status reports no receipt and false.
				mPayLib.onPurchaseResult(null, response.getRequestId(), false);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		boolean success = response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
		if(success) {
			for(Receipt r : response.getReceipts()) {
				// Each receipt is fulfilled before it is reported.
				mPayLib.fulfillReceipt(r);
				// Maps the store SKU back to the platform SKU, the same way SkuItem does.
				String sku = PayLib.getSkuMapping() == null ? r.getSku() : PayLib.getSkuMapping().mapToPlatformSku(r.getSku());
				if(r.getProductType() == ProductType.SUBSCRIPTION) {
					mPayLib.onSubscriptionPeriodResult(sku, r.getReceiptId(), response.getRequestId(), r.getPurchaseDate(), r.getCancelDate());
				}
				else {
					mPayLib.onRestoreResult(sku, r.getReceiptId(), response.getRequestId(), true);
				}
			}
		}
		// Called even when the request failed, so every restore reply ends the restore.
		mPayLib.finishRestore(success, response.getRequestId());
	}
}
