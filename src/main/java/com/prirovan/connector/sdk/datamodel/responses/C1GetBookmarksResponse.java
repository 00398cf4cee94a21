/*
 * Pairs a bookmark id with the id of the document it marks, both read through getters.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A bookmark of a document.
 */
public class C1GetBookmarksResponse {

    private String bookmark_id;
    private String document_id;

    public String getBookmark_id() {
        return bookmark_id;
    }

    public String getDocument_id() {
        return document_id;
    }
}
