/*
 * A checked exception for a missing setting, with isValid as the matching check that callers run
 * first.
 */
package com.prirovan.connector.sdk.exception;

import android.text.TextUtils;

/**
 * Thrown when a setting that a call needs is missing or empty.
 */
public class PreferencesException extends Exception {

    /**
     * What was being set up when the setting was found missing.
     */
    public enum Occasion {
        SECURITY_API
    }

    public PreferencesException(Occasion occasion) {
        // The message names the enum constant, giving "Missing or empty preference for
        // SECURITY_API".
        super("Missing or empty preference for " + occasion);
    }

    /**
     * A value is valid when it is not empty; the name only says which value is checked.
     */
    public static boolean isValid(String name, String value) {
        // TextUtils.isEmpty is true for null and for zero length, so both are invalid; a value of
        // only spaces counts as valid.
        return !TextUtils.isEmpty(value);
    }
}
