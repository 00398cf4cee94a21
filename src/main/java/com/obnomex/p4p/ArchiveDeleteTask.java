/*
 * Runs deleteDocs on the framework executor. Then, on the main thread, it dismisses an optional
 * progress dialog, calls an optional listener and posts the done event. Each public constructor
 * supplies either a listener or a dialog, along with the flag that deleteDocs passes to the
 * archive as the visibility to keep.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes downloaded issues: out of the archive, their local access revoked, their files removed.
 * Posts evArchivDeleteTaskDone when done.
 */
public class ArchiveDeleteTask extends P4PAsyncTask<Void, Void, Void>
{
	public static final String EV_ARCHIVE_DELETE_TASK_DONE = "evArchivDeleteTaskDone";

	public interface ArchiveDeleteTaskListener
	{
		void archiveDeleteTaskDone();
	}

	protected final List<PdfDocument> mTargetDocs;
	protected final boolean mKeepDocsVisible;
	private final ArchiveDeleteTaskListener mListener;
	private final Dialog mProgressDialog;

	private ArchiveDeleteTask(Collection<PdfDocument> docs, ArchiveDeleteTaskListener listener, Dialog progressDialog, boolean keepFiles)
	{
		// Copied, so later changes to the caller's collection don't change what is deleted.
		mTargetDocs = new ArrayList<PdfDocument>(docs);
		mListener = listener;
		mProgressDialog = progressDialog;
		mKeepDocsVisible = keepFiles;
	}

	public ArchiveDeleteTask(Collection<PdfDocument> docs, ArchiveDeleteTaskListener listener, boolean keepFiles)
	{
		this(docs, listener, null, keepFiles);
	}

	public ArchiveDeleteTask(Collection<PdfDocument> docs, ArchiveDeleteTaskListener listener)
	{
		this(docs, listener, null, false);
	}

	public ArchiveDeleteTask(Collection<PdfDocument> docs, Dialog progressDialog, boolean keepFiles)
	{
		this(docs, null, progressDialog, keepFiles);
	}

	public ArchiveDeleteTask(Collection<PdfDocument> docs, Dialog progressDialog)
	{
		this(docs, null, progressDialog, false);
	}

	@Override
	protected Void doInBackground(Void... voids)
	{
		deleteDocs(mTargetDocs, mKeepDocsVisible);
		return null;
	}

	/**
	 * Hides or keeps the issues, drops them from the archive, revokes their local access and
	 * deletes their folders.
	 */
	static void deleteDocs(List<PdfDocument> docs, boolean keepVisible)
	{
		// Static and run on the calling thread. The order is visibility, archive removal, access
		// revocation, then files; getZipDirForDoc may create and cache a ZipDir only for it to be
		// deleted.
		App.get().archive().setDocsVisibility(docs, keepVisible);
		App.get().archive().removeDocuments(docs);
		App.get().abo().revokeLocalDocAccess(docs);
		for(PdfDocument doc : docs) {
			App.get().getZipDirForDoc(doc).delete();
		}
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// Dismissed only while still showing, so a dialog already closed is left alone.
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if(mListener != null) {
			mListener.archiveDeleteTaskDone();
		}
		EV.post(EV_ARCHIVE_DELETE_TASK_DONE, null);
	}
}
