/*
 * Sign-in modes with the text each is stored as, and a lookup from that text back to a mode.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * How the user is signed in: with the SDK's own sessions, through SSO, or with a JSON web token.
 */
public enum C1ConnectorSessionMode {
    UNDEFINED("undefined"),
    INTERNAL("internal"),
    EXTERNAL("external"),
    JWT("jwt");

    private final String value;

    C1ConnectorSessionMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The mode stored under this value, or UNDEFINED.
     */
    public C1ConnectorSessionMode initValue(String value) {
        // An instance method that does not use its receiver. The match is case-sensitive, and null
        // or unknown text gives UNDEFINED, so "JWT" does not match JWT.
        for (C1ConnectorSessionMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return UNDEFINED;
    }
}
