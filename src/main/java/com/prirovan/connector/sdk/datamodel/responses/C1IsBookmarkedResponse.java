/*
 * Holds one flag, which stays false when the field is never set.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * Whether a document carries a bookmark.
 */
public class C1IsBookmarkedResponse {

    private boolean bookmarked;

    public boolean isBookmarked() {
        return bookmarked;
    }
}
