/*
 * Holds a deliverer name and its opt-in value as strings, both null until filled.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A user's opt-in for one deliverer.
 */
public class C1ConnectorGetOptInResponse {

    private String deliverer;
    private String opt_in;

    public String getDeliverer() {
        return deliverer;
    }

    public String getOpt_in() {
        return opt_in;
    }
}
