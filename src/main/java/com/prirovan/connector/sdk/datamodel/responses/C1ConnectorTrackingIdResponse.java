/*
 * Holds the device's tracking id; toString prints all fields through ModelPrinter, so the object
 * can be logged whole.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.util.ModelPrinter;

/**
 * The tracking id the API gave this device.
 */
public class C1ConnectorTrackingIdResponse {

    private String tracking_id;

    public String getTracking_id() {
        return tracking_id;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
