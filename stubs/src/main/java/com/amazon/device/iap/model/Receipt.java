/*
 * Stand-in for the Amazon in-app purchasing SDK (see PurchasingService): the receipt of a purchase.
 */
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /** Null while the subscription runs; the stand-in cancels nothing. */
    public Date getCancelDate() {
        return null;
    }
}
