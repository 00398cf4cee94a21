/*
 * Holds one stored key and its value as read back, both with getters only.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * One stored property.
 */
public class C1UserPropertyResponse {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
