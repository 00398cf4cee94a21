/*
 * Wraps the purchase ids given at construction, keeping and returning the array itself without a
 * copy.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The ids of the purchases that one assignment run assigned.
 */
public class C1ConnectorAssignPurchasesResponse {

    private String[] purchaseIds;

    public C1ConnectorAssignPurchasesResponse(String[] purchaseIds) {
        this.purchaseIds = purchaseIds;
    }

    public String[] getPurchaseIds() {
        return purchaseIds;
    }
}
