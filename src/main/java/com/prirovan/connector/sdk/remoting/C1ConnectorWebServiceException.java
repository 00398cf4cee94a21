package com.prirovan.connector.sdk.remoting;

import com.prirovan.connector.sdk.datamodel.responses.C1ErrorResponse;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * The type C 1 connector web service exception.
 */
public class C1ConnectorWebServiceException extends RuntimeException {

    /**
     * The Status.
     */
    protected ApiResponseStatus status;
    /**
     * The Errors.
     */
    protected C1ErrorReason[] errors;
    /**
     * The Message.
     */
    protected String message;
    /**
     * The Response code.
     */
    protected int responseCode;

    /**
     * Instantiates a new C 1 connector web service exception.
     *
     * @param errorJson    the error json
     * @param message      the message
     * @param responseCode the response code
     */
    public C1ConnectorWebServiceException(String errorJson, String message, int responseCode) {
        Moshi moshi = new Moshi.Builder().build();

        this.message = message;
        this.responseCode = responseCode;

        // If parsing throws IOException, status and errors stay null.
        try {
            Type type = Types.newParameterizedType(C1ErrorResponse.class);
            JsonAdapter<C1ErrorResponse> adapter = moshi.adapter(type);
            C1ErrorResponse errorResponse = adapter.fromJson(errorJson);

            this.status = ApiResponseStatus.matchResponseStatus(errorResponse.getStatus());
            this.errors = errorResponse.getErrors();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Gets error string.
     *
     * @return the error string
     */
    public String getErrorString() {
        // Each error's toString is followed by a newline. No errors gives an empty string.
        String errorString = "";

        if (errors == null) {
            return "";
        }

        for (C1ErrorReason error : errors) {
            errorString   = "" + errorString + error.toString();
            errorString   = "" + errorString + "\n";
        }

        return errorString;
    }

    /**
     * Get errors c 1 error reason [ ].
     *
     * @return the c 1 error reason [ ]
     */
    public C1ErrorReason[] getErrors() {
        return errors;
    }

    @Override
    public String getMessage() {
        // This returns the message passed to the constructor. The superclass never receives it.
        return message;
    }

    /**
     * Gets response code.
     *
     * @return the response code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Gets status.
     *
     * @return the status
     */
    public ApiResponseStatus getStatus() {
        return status;
    }
}
