/*
 * Keeps the state as a plain string rather than an enum, so any value passes through.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A user account state, "registered" or "activated".
 */
public class C1ConnectorGetUserStateResponse {

    private String state;

    public String getState() {
        return state;
    }
}
