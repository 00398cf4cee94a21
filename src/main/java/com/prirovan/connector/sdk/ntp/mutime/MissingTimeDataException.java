/*
 * Checked, so every caller of MuTime.now() must handle the unsynced case.
 */
package com.prirovan.connector.sdk.ntp.mutime;

/**
 * Thrown by {@link MuTime#now()} before any time was synced.
 */
public class MissingTimeDataException extends Exception {

    public MissingTimeDataException(String message) {
        super(message);
    }
}
