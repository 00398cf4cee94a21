/*
 * Represents one unpack folder as a File that also carries the zip's URL, the document id, a
 * status and the current ZipDownload. download creates the task, which reports back through
 * setStatus and onDownloadEnded, and delete cancels the task and removes the folder. Every status
 * change is posted through EV. Status starts at 3 only when the completion marker file is present,
 * so a folder left half unpacked starts at 0.
 */
package com.obnomex.util.download.zip;

import com.obnomex.events.EV;

import java.io.File;

/**
 * The folder that an issue zip is unpacked into. Status: 0 not downloaded, 1 queued, 2 downloading
 * or unpacking, 3 complete. Each change of status or progress is posted as the ZipDir's own event
 * with the ZipDir as data; completion also posts "evZipDirReady", deletion "evZipDirRemoved".
 */
public class ZipDir extends File
{
    public static final String EV_ZIP_DIR_READY = "evZipDirReady";
    public static final String EV_ZIP_DIR_REMOVED = "evZipDirRemoved";

    /** Written last, so only a fully unpacked folder counts as complete after a restart. */
    static final String COMPLETE_MARK = ".zipcomplete";

    protected final String mUrl;
    protected final int mPdfId;
    protected final String mEvQueueZipDirEvent;
    /**
     * volatile because getStatus reads it without the lock while other threads set it.
     */
    protected volatile int mStatus;
    protected ZipDownload mDownloadTask;

    /**
     * @param dir the folder to unpack into
     * @param url the zip's URL
     * @param pdfId the id of the document the zip holds
     * @param evQueueZipDirEvent the event posted on each change
     */
    public ZipDir(File dir, String url, int pdfId, String evQueueZipDirEvent)
    {
        super(dir.getPath());
        mUrl = url;
        mPdfId = pdfId;
        mEvQueueZipDirEvent = evQueueZipDirEvent;
        mStatus = new File(this, COMPLETE_MARK).exists() ? 3 : 0;
    }

    public int getStatus()
    {
        return mStatus;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public File getDir()
    {
        return this;
    }

    public int getPdfId()
    {
        return mPdfId;
    }

    public String getEvQueueZipDirEvent()
    {
        return mEvQueueZipDirEvent;
    }

    /** The started download, null when idle. */
    public synchronized ZipDownload getDownloadTask()
    {
        // A task made by download whose mStarted flag is not yet set counts as idle here.
        return mDownloadTask != null && mDownloadTask.mStarted ? mDownloadTask : null;
    }

    /**
     * The download of this folder's zip, made when there is none; startDownload starts it.
     * @param queued true runs it after the other queued downloads, false at once
     */
    public synchronized ZipDownload download(boolean queued)
    {
        // Repeated calls return the same task, and the queued flag of later calls is ignored.
        if (mDownloadTask == null)
            mDownloadTask = new ZipDownload(this, queued);
        return mDownloadTask;
    }

    /**
     * Stops a running download, deletes the folder with its contents and sets status 0.
     */
    @Override
    public boolean delete()
    {
        ZipDownload task;
        synchronized (this)
        {
            // The task is detached under the lock, so its later onDownloadEnded finds another task
            // or none, and leaves that one in place.
            task = mDownloadTask;
            mDownloadTask = null;
        }
        // cancel runs after the lock has been released.
        if (task != null)
            task.cancel();
        deleteRecursive(this);
        // Also true when the folder did not exist to begin with.
        boolean deleted = !exists();
        setStatus(0);
        EV.post(EV_ZIP_DIR_REMOVED, this);
        return deleted;
    }

    static void deleteRecursive(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
        {
            for (File child : children)
                deleteRecursive(child);
        }
        // A fresh File is deleted instead of calling f.delete(), which on a ZipDir would run this
        // override again and loop.
        new File(f.getPath()).delete();
    }

    void setStatus(int status)
    {
        mStatus = status;
        EV.post(mEvQueueZipDirEvent, this);
    }

    void onDownloadEnded(ZipDownload task, boolean complete)
    {
        synchronized (this)
        {
            // Only the current task is cleared, so the end of a task that delete already dropped
            // cannot remove a newer one.
            if (mDownloadTask == task)
                mDownloadTask = null;
        }
        setStatus(complete ? 3 : 0);
        if (complete)
            EV.post(EV_ZIP_DIR_READY, this);
    }
}
