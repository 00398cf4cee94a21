/*
 * Checked I/O failure for an NTP answer that breaks one of the request's limits.
 */
package com.prirovan.connector.sdk.ntp.mutime;

import java.io.IOException;
import java.util.Locale;

/**
 * An NTP answer that fails a validity check; an IOException so the request rethrows it as such.
 */
public class InvalidNtpResponseException extends IOException {

    public InvalidNtpResponseException(String message) {
        super(message);
    }

    public InvalidNtpResponseException(String format, String property, float actual, float expected) {
        // Locale.ENGLISH keeps a decimal point in the float values whatever the device locale is.
        super(String.format(Locale.ENGLISH, format, property, actual, expected));
    }
}
