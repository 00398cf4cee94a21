/*
 * An offer object the connector can persist as JSON. Setting the store details also sets the
 * identifier and keeps the raw JSON; reading the details back rebuilds the SkuDetails from that
 * JSON when only the JSON survived.
 */
package com.prirovan.connector.sdk.model.product;

import com.android.billingclient.api.SkuDetails;
import com.prirovan.connector.sdk.util.ModelPrinter;

import org.json.JSONException;

/**
 * An in-app offer of the API, identified by its store product id, with the store's details once
 * they are known. The details are kept as their JSON, so the offer can be cached with Moshi.
 */
public class C1ConnectorInAppOffer {

    private String identifier;
    private String storeProductJson;
    /**
     * Transient, so Moshi skips it; after a cache load only the JSON and the identifier are
     * present.
     */
    private transient SkuDetails storeProduct;

    public void setSkuDetailsInformation(SkuDetails details) {
        identifier = details.getSku();
        storeProduct = details;
        storeProductJson = details.getOriginalJson();
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * The store's details, or null when the offer has none yet.
     */
    public SkuDetails getStoreProduct() {
        if (storeProduct == null && storeProductJson != null) {
            try {
                // Rebuilt once and then kept; a JSONException returns null and leaves the field
                // empty, so the next call parses again.
                storeProduct = new SkuDetails(storeProductJson);
            } catch (JSONException e) {
                return null;
            }
        }
        return storeProduct;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on the identifier; offers whose identifier is null never compare
        // equal.
        return o instanceof C1ConnectorInAppOffer && identifier != null && identifier.equals(((C1ConnectorInAppOffer) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
