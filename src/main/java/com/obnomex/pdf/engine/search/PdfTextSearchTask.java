/*
 * The thread walks raw pages from 0 to pageCount - 1. Before each page it reports the page, then
 * asks the provider for that page's hits and adds them to a running list. cancel() sets a flag
 * that is checked between pages and after each page's search. A page search already under way
 * therefore finishes, but its hits are not reported.
 */
package com.obnomex.pdf.engine.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches a phrase page by page on its own thread and tells its listener of each page it scans, of
 * each page's hits and of the end. A cancelled task tells nothing more.
 */
public class PdfTextSearchTask extends Thread
{
	public interface Listener
	{
		void pdfTextSearchOnPageScan(PdfTextSearchTask task, int rawPageIdx);

		void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults);

		void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> allResults);
	}

	protected final PdfTextSearchProvider mProvider;
	protected final String mPhrase;
	protected final int mPageCount;
	protected final Listener mListener;
	/**
	 * volatile so that a cancel from the main thread is seen by the worker thread without locking.
	 */
	protected volatile boolean mCancelled;

	public PdfTextSearchTask(PdfTextSearchProvider provider, String phrase, int pageCount, Listener listener)
	{
		mProvider = provider;
		mPhrase = phrase;
		mPageCount = pageCount;
		mListener = listener;
	}

	public void cancel()
	{
		mCancelled = true;
	}

	@Override
	public void run()
	{
		List<PdfTextSearchResult> all = new ArrayList<PdfTextSearchResult>();
		for(int i = 0; i < mPageCount && !mCancelled; i++) {
			mListener.pdfTextSearchOnPageScan(this, i);
			List<PdfTextSearchResult> found = mProvider.searchPage(i, mPhrase);
			if(!found.isEmpty() && !mCancelled) {
				all.addAll(found);
				// Each report gets a fresh copy of all hits so far, which the listener may keep.
				mListener.pdfTextSearchOnNewResults(this, found, new ArrayList<PdfTextSearchResult>(all));
			}
		}
		if(!mCancelled) {
			// After the loop, the task's own list is passed, not a copy.
			mListener.pdfTextSearchOnSearchCompleted(this, all);
		}
	}
}
