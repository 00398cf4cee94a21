/*
 * Ties a search to a list view. search() replaces the single running PdfTextSearchTask, and the
 * task reports from its worker thread through the listener methods. Each report is posted to the
 * main thread by refresh, which drops it unless its task is still mTask. Results are never changed
 * in place: each report swaps in a new list. The controller's lock guards mTask and mResults both
 * in the adapter methods and in the posted changes.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the reader's search: one row a hit in page order, then a status row that tells the
 * page being scanned or, at the end, the number of hits. A tap on a hit opens its page.
 */
public class PdfTextSearchController extends BaseAdapter implements AdapterView.OnItemClickListener, PdfTextSearchTask.Listener
{
	protected final PdfTextSearchProvider mProvider;
	protected final Handler mHandler = new Handler(Looper.getMainLooper());
	protected List<PdfTextSearchResult> mResults = new ArrayList<PdfTextSearchResult>();
	protected PdfTextSearchTask mTask;
	protected boolean mCompleted;
	/**
	 * The 1-based number of the page being scanned; the array is replaced whole on each report,
	 * never written into.
	 */
	protected int[] mCurrentScanTargetLogicalPageNo = { 1 };

	public PdfTextSearchController(PdfTextSearchProvider searchProvider)
	{
		mProvider = searchProvider;
	}

	public int getMinSearchPhraseLen()
	{
		// Phrases shorter than this after trimming start no search.
		return 3;
	}

	/**
	 * Stops the running search and starts one for the phrase, if it is long enough.
	 */
	public synchronized void search(String phrase, int pageCount)
	{
		// cancel() only sets a flag, so the old task may still report. Once mTask no longer refers
		// to it, refresh drops those reports.
		if(mTask != null) {
			mTask.cancel();
			mTask = null;
		}
		mResults = new ArrayList<PdfTextSearchResult>();
		mCompleted = false;
		// A phrase that is null or too short leaves mTask null, so the list shows nothing, not
		// even a status row.
		if(phrase != null && phrase.trim().length() >= getMinSearchPhraseLen()) {
			mTask = new PdfTextSearchTask(mProvider, phrase.trim(), pageCount, this);
			mTask.start();
		}
		notifyDataSetChanged();
	}

	/**
	 * The hits and the status row; 0 before the first search.
	 */
	@Override
	public synchronized int getCount()
	{
		// One row more than the hits, for the status row: 4 hits make 5 rows.
		return mTask == null ? 0 : mResults.size() + 1;
	}

	@Override
	public synchronized Object getItem(int position)
	{
		// The status row has no item.
		return position < mResults.size() ? mResults.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent)
	{
		if(convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_search_item, parent, false);
			convertView.setTag(createItemViewHolder(convertView));
		}
		ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
		// Hits come first. The last row shows the hit count once the search has completed, and the
		// page being scanned before that.
		if(position < mResults.size()) {
			holder.setup(mResults.get(position));
		}
		else if(mCompleted) {
			holder.setupAsScanCompletedIndicator(mResults.size());
		}
		else {
			holder.setupAsScannedPageIndicator(mCurrentScanTargetLogicalPageNo);
		}
		return convertView;
	}

	protected ItemViewHolder createItemViewHolder(View itemView)
	{
		return new ItemViewHolder(itemView);
	}

	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		PdfReaderActivity reader = PdfReaderActivity.get();
		// Taps on the status row are ignored, and so are all taps when no reader activity is
		// available.
		if(position < mResults.size() && reader != null) {
			reader.selectRawPage(mResults.get(position).getRawPageIdx(), false);
			reader.getOverlayController().hideClouds();
		}
	}

	private boolean isCurrent(PdfTextSearchTask task)
	{
		// Compares by identity, so only the task object that search() last started counts.
		return task == mTask;
	}

	@Override
	public void pdfTextSearchOnPageScan(PdfTextSearchTask task, final int rawPageIdx)
	{
		refresh(task, new Runnable()
		{
			@Override
			public void run()
			{
				// Raw index 0 is shown as page 1.
				mCurrentScanTargetLogicalPageNo = new int[]{ rawPageIdx + 1 };
			}
		});
	}

	@Override
	public void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults)
	{
		// The copy is made on the worker thread, so hits the task adds later do not change the
		// list the adapter shows.
		final List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>(allResults);
		refresh(task, new Runnable()
		{
			@Override
			public void run()
			{
				mResults = results;
			}
		});
	}

	@Override
	public void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> allResults)
	{
		// allResults is the task's own list; copying it keeps the adapter's list separate from it.
		final List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>(allResults);
		refresh(task, new Runnable()
		{
			@Override
			public void run()
			{
				mResults = results;
				mCompleted = true;
			}
		});
	}

	/**
	 * Applies the task's change on the main thread, with the list's notification, while the task is current.
	 */
	private void refresh(final PdfTextSearchTask task, final Runnable change)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Takes the same lock as search(), so a search started between the post and this
				// run makes the report stale and drops it.
				synchronized(PdfTextSearchController.this) {
					if(isCurrent(task)) {
						change.run();
						notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * A row of the list.
	 */
	public class ItemViewHolder
	{
		protected PdfTextSearchResult mResult;
		protected TextView mText;
		protected String mScanCompletedTextTemplate;

		public ItemViewHolder(View itemView)
		{
			mText = (TextView) itemView.findViewById(R.id.pdfSearchItemText);
			mScanCompletedTextTemplate = itemView.getContext().getString(R.string.pdfSearchCompletedFormat);
		}

		public void setup(PdfTextSearchResult result)
		{
			mResult = result;
			mText.setText(result.getResultText());
		}

		public void setupAsScanCompletedIndicator(int hitCount)
		{
			mResult = null;
			mText.setText(String.format(mScanCompletedTextTemplate, hitCount));
		}

		public void setupAsScannedPageIndicator(int[] pageIdx)
		{
			mResult = null;
			mText.setText(mText.getContext().getString(R.string.pdfSearchScanningFormat, pageIdx[0]));
		}
	}
}
