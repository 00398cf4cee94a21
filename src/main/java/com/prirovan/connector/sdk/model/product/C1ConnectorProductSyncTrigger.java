/*
 * Two fetch modes, read from text by fromString.
 */
package com.prirovan.connector.sdk.model.product;

/**
 * When the in-app offers are fetched: at start or only on request.
 */
public enum C1ConnectorProductSyncTrigger {
    START,
    MANUAL;

    /**
     * The trigger of this name, in any case, or MANUAL.
     */
    public static C1ConnectorProductSyncTrigger fromString(String value) {
        // Example: "Start" gives START; null, "" and "manual" all give MANUAL.
        return "start".equalsIgnoreCase(value) ? START : MANUAL;
    }
}
