package com.obnomex.util.download.zip;

/**
 * Follows one download; called on the main thread.
 */
public interface ZipDownloadListener
{
    /** progress reaches max once the zip is downloaded and unpacked. */
    void onZipDownloadProgressUpdate(ZipDownload download, int progress, int max);

    /** code is the HTTP status, or -1 when the transfer or the unpacking failed. */
    void onZipDownloadError(ZipDownload download, int code);
}
