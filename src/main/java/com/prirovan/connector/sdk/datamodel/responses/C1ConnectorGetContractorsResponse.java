/*
 * Holds contractor user ids in an array that stays null until filled.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * The user ids assigned to a contractor user.
 */
public class C1ConnectorGetContractorsResponse {

    private String[] contractors;

    public String[] getContractors() {
        return contractors;
    }
}
