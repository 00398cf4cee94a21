/*
 * Holds an error code and message, printed as "code: message"; it has no setters and no
 * constructor arguments.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * One entry of an error body's "errors".
 */
public class C1ErrorReason {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
