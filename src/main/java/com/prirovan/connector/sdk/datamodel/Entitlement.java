/*
 * Read-only holder of one entitlement id; the class offers no setter.
 */
package com.prirovan.connector.sdk.datamodel;

/**
 * One entitlement of a user or device.
 */
public class Entitlement {

    private String entitlement_id;

    public String getEntitlement_id() {
        return entitlement_id;
    }
}
