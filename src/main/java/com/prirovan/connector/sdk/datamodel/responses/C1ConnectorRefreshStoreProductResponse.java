/*
 * Mutable holder for one store product's SkuDetails; setProduct may replace it at any time, and
 * the getter returns whatever was set last.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.android.billingclient.api.SkuDetails;

/**
 * The store's current details of one product, or null when the store has none.
 */
public class C1ConnectorRefreshStoreProductResponse {

    private SkuDetails product;

    public SkuDetails getProduct() {
        return product;
    }

    public void setProduct(SkuDetails product) {
        this.product = product;
    }
}
