/*
 * Maps numeric HTTP codes onto named statuses for WebService's success callback.
 */
package com.prirovan.connector.sdk.remoting;

/**
 * HTTP statuses of the API, by their code.
 */
public enum ApiResponseStatus {
    OK(200),
    CREATED(201),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    SERVER_ERROR(500),
    /**
     * Also the result for -1 itself.
     */
    UNKNOWN(-1);

    private final int code;

    ApiResponseStatus(int code) {
        this.code = code;
    }

    /**
     * The status with this code, or UNKNOWN.
     */
    public static ApiResponseStatus matchResponseStatus(int code) {
        // A linear scan over all constants: 204 gives NO_CONTENT, while 202 and 302 give UNKNOWN.
        for (ApiResponseStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
