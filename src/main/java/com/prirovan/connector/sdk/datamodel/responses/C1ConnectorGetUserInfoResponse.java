/*
 * Holds one account information key and its value, both strings with getters only.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * One item of a user's account information.
 */
public class C1ConnectorGetUserInfoResponse {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
