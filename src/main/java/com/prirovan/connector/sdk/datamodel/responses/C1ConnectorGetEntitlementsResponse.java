/*
 * Holds the filtered entitlements in an array, null until filled and returned without a copy.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.datamodel.Entitlement;

/**
 * The entitlements that passed the filter.
 */
public class C1ConnectorGetEntitlementsResponse {

    private Entitlement[] entitlements;

    public Entitlement[] getEntitlements() {
        return entitlements;
    }
}
