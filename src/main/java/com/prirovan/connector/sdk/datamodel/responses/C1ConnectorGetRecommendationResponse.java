/*
 * Holds recommended document ids in an array that is returned without a copy.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * Documents recommended for a document.
 */
public class C1ConnectorGetRecommendationResponse {

    private String[] document_ids;

    public String[] getDocument_ids() {
        return document_ids;
    }
}
