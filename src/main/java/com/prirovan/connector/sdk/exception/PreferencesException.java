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

    private final Occasion occasion;

    public PreferencesException(Occasion occasion) {
        super("Missing or empty preference for " + occasion);
        this.occasion = occasion;
    }

    public Occasion getOccasion() {
        return occasion;
    }

    /**
     * A value is valid when it is not empty. The name only tells the log which value failed.
     */
    public static boolean isValid(String name, String value) {
        return !TextUtils.isEmpty(value);
    }
}
