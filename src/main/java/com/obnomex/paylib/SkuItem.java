/*
 * Holds a product's platform name and store SKU, both fixed at construction, and the store details
 * that are set later. The constructor takes either id and derives the other through PayLib's
 * current SKU mapping, so the mapping must be set before items are built.
 */
package com.obnomex.paylib;

/**
 * A product as a store sells it: its platform name, its store SKU, type, title, price and, once
 * bought, the purchase's transaction.
 */
public class SkuItem
{
	/**
	 * The order counts: PayLibGoogle takes the first two as in-app items, the third as a subscription.
	 */
	public enum SkuItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String mName;
	private final String mStoreSku;
	private final SkuItemType mItemType;
	/**
	 * Title, description, price and transaction are set after construction and are null until
	 * then.
	 */
	private String mTitle;
	private String mDescription;
	private String mPrice;
	private String mTransactionId;

	/**
	 * @param isStoreSku whether id is the store's SKU (else the platform's name); the other one
	 *                   follows from PayLib's SKU mapping
	 */
	public SkuItem(String id, SkuItemType type, boolean isStoreSku)
	{
		SkuMapping mapping = PayLib.getSkuMapping();
		mItemType = type;
		if(isStoreSku) {
			mStoreSku = id;
			// Without a mapping both names are the same id: a store id of abc gives the name abc.
			mName = mapping == null ? id : mapping.mapToPlatformSku(id);
		}
		else {
			mName = id;
			mStoreSku = mapping == null ? id : mapping.mapToStoreSku(id);
		}
	}

	public String getName()
	{
		return mName;
	}

	public String getStoreSku()
	{
		return mStoreSku;
	}

	public SkuItemType getItemType()
	{
		return mItemType;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public void setPrice(String price)
	{
		mPrice = price;
	}

	public String getTransactionId()
	{
		return mTransactionId;
	}

	public void setTransactionId(String transactionId)
	{
		mTransactionId = transactionId;
	}
}
