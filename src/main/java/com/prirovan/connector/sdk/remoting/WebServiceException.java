/*
 * Keeps the status code with the message, so an onFailure handler can tell an error answer from a
 * transport exception and read its code.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * A call answered with an error status. The cause, when there is one, holds the parsed error body.
 */
public class WebServiceException extends Exception {

    private final int status;

    public WebServiceException(int status, String message) {
        super(message);
        this.status = status;
    }

    public WebServiceException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
