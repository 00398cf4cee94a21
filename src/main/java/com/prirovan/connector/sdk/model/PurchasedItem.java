/*
 * Immutable record of one owned purchase whose purchase token is not stored as a field but read
 * out of the purchase data JSON each time it is asked for.
 */
package com.prirovan.connector.sdk.model;

import com.prirovan.connector.sdk.util.ModelPrinter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase owned in the store: its sku, the store's purchase data JSON and that JSON's signature.
 */
public class PurchasedItem {

    private String productId;
    private String purchaseData;
    private String signature;

    public PurchasedItem(String sku, String purchaseData, String signature) {
        // The sku argument becomes the value getProductId returns.
        this.productId = sku;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public String getPuchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * The "purchaseToken" of the purchase data, or null when it has none.
     */
    public String getPurchaseToken() {
        try {
            // Parses the JSON anew on every call: {"purchaseToken":"abc"} gives "abc", "{}" gives
            // null, and text that is not JSON reaches the catch and gives null as well.
            return new JSONObject(purchaseData).optString("purchaseToken", null);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
