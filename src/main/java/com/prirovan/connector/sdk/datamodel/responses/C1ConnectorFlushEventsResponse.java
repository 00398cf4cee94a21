/*
 * Holds the count of accepted events; it reads 0 when never set.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * How many tracking events the API accepted.
 */
public class C1ConnectorFlushEventsResponse {

    private int accepted;

    public int getAccepted() {
        return accepted;
    }
}
