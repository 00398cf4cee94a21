/*
 * Holds the product, issue and store item of one purchase, unchanged after construction; the
 * getters return exactly what the constructor got, nulls included.
 */
package com.obnomex.p4p.model;

import com.obnomex.paylib.SkuItem;

/**
 * What a purchase is for: the product, the issue that it was bought from and the store's item. It
 * goes through PayLib and comes back to App.finalizePurchaseSuccess.
 */
public class PurchaseTag
{
	private final AboProduct mProduct;
	private final PdfDocument mDoc;
	private final SkuItem mSku;

	public PurchaseTag(AboProduct product, PdfDocument doc, SkuItem sku)
	{
		mProduct = product;
		mDoc = doc;
		mSku = sku;
	}

	public AboProduct getProduct()
	{
		return mProduct;
	}

	public PdfDocument getDoc()
	{
		return mDoc;
	}

	public SkuItem getSku()
	{
		return mSku;
	}
}
