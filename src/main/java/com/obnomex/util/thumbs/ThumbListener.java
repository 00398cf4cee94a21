package com.obnomex.util.thumbs;

/**
 * Waits for a cover image; called on the main thread.
 */
public interface ThumbListener
{
    /**
     * @return false when the listener no longer wants this thumb (for example a view holder bound
     * to another item meanwhile)
     */
    boolean thumbAvailable(Thumb thumb);

    /** errorCode is the HTTP status, or -1 when no image could be had. */
    void thumbError(Thumb thumb, int errorCode);
}
