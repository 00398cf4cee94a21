/*
 * Value key for a purchase. Two instances are equal exactly when product id and purchase token
 * both match, nulls included, so they can serve as entries of hash sets and keys of maps.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.util.ModelPrinter;

import java.util.Objects;

/**
 * Identifies a purchase by product and purchase token in the stored sets of registered and
 * assigned purchases.
 */
public class PurchaseIdentity {

    private String productId;
    private String purchaseToken;

    /**
     * The token is parsed out of the purchase data, so it is null when that data has no token or
     * is not valid JSON.
     */
    public PurchaseIdentity(PurchasedItem purchase) {
        this(purchase.getProductId(), purchase.getPurchaseToken());
    }

    public PurchaseIdentity(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PurchaseIdentity)) {
            return false;
        }
        PurchaseIdentity that = (PurchaseIdentity) o;
        // Example: ("sku1", null) equals another ("sku1", null), while ("sku1", "t1") and ("sku1",
        // "t2") differ; hashCode uses the same two fields to stay consistent with this.
        return Objects.equals(productId, that.productId) && Objects.equals(purchaseToken, that.purchaseToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productId, purchaseToken);
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
