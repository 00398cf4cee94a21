/*
 * Holds the status code, 0 when absent, and an array of error reasons, null when absent.
 */
package com.prirovan.connector.sdk.datamodel.responses;

import com.prirovan.connector.sdk.remoting.C1ErrorReason;

/**
 * The API's error body: {"status": 403, "errors": [{"code": ..., "message": ...}]}.
 */
public class C1ErrorResponse {

    private int status;
    private C1ErrorReason[] errors;

    public int getStatus() {
        return status;
    }

    public C1ErrorReason[] getErrors() {
        return errors;
    }
}
