/*
 * Holds the purchase id that both purchase callbacks log after a request.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The id of a registered or assigned purchase.
 */
public class C1ConnectorPurchaseResponse {

    private String purchase_id;

    public String getPurchase_id() {
        return purchase_id;
    }
}
