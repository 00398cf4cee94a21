/*
 * Holds the account state after the change as a string, read through getState.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The user account state after a change.
 */
public class C1ConnectorUpdateUserAccountStateResponse {

    private String state;

    public String getState() {
        return state;
    }
}
