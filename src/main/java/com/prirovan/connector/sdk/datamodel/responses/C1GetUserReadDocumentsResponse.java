/*
 * Holds one document id as a string with a getter only.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A document the user has read.
 */
public class C1GetUserReadDocumentsResponse {

    private String document_id;

    public String getDocument_id() {
        return document_id;
    }
}
