/*
 * Deletes archived documents in the background and then brings dependent data in line. After
 * archive removal and revoking local access, each document's zip directory is deleted, the
 * Merkzettel data is saved and reloaded from the app state, and cloud bookmarks are synchronized.
 */
package com.obnomex.swmh;

import android.app.Dialog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.swmh.xmlfeatures.MerkzettelManager;

import java.io.File;
import java.util.Collection;

public class SWMHArchiveDeleteTask extends ArchiveDeleteTask
{
    public SWMHArchiveDeleteTask(Collection<PdfDocument> docs, ArchiveDeleteTask.ArchiveDeleteTaskListener listener, boolean keepFiles)
    {
        super(docs, listener, keepFiles);
    }

    public SWMHArchiveDeleteTask(Collection<PdfDocument> docs, ArchiveDeleteTask.ArchiveDeleteTaskListener listener)
    {
        super(docs, listener);
    }

    public SWMHArchiveDeleteTask(Collection<PdfDocument> docs, Dialog progressDialog, boolean keepFiles)
    {
        super(docs, progressDialog, keepFiles);
    }

    public SWMHArchiveDeleteTask(Collection<PdfDocument> docs, Dialog progressDialog)
    {
        super(docs, progressDialog);
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        // Visibility follows mKeepDocsVisible and is applied before the documents leave the
        // archive.
        App.get().archive().setDocsVisibility(mTargetDocs, mKeepDocsVisible);

        App.get().archive().removeDocuments(mTargetDocs);
        App.get().abo().revokeLocalDocAccess(mTargetDocs);

        for (int i = 0; i < mTargetDocs.size(); ++i)
        {
            // Each deletion is tried on its own so one failure does not stop the rest; File.delete
            // returns false rather than throwing when a directory is not empty.
            try
            {
                PdfDocument doc = mTargetDocs.get(i);
                File file = App.get().getZipDirForDoc(doc);
                file.delete();
            }
            catch (Throwable th)
            {

            }

        }

        // Saving first writes the current data before it is reloaded against the changed state.
        MerkzettelManager.get().save();
        MerkzettelManager.get().loadData(SWMHApp.get().getState());

        CloudBookmarksManager.get().synchronize();

        return null;

    }
}
