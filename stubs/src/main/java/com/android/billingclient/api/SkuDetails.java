/*
 * Stand-in for the Play Billing Library 1.x API (SkuDetails). Billing is a service that is not rebuilt here:
 * only the members the app calls. BillingClient talks to the store through the in-app billing
 * service (see com.android.vending.billing.InAppBillingStandIn).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store returns them in JSON. */
public class SkuDetails {

    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    /**
     * The library also offers getPrice, getTitle and getType; this stub reads only the id.
     */
    public String getSku() {
        return json.optString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
