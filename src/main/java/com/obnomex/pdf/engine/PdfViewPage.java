/*
 * Pager entries are plain arrays. PdfReaderActivity builds them per orientation and matches them
 * by logical index when selecting. PdfViewPageFragment draws their raw indices, and hasRawPage
 * lets selection by raw page find the first entry showing it.
 */
package com.obnomex.pdf.engine;

import com.obnomex.pdf.PdfReaderBaseActivity;

/**
 * One entry of the reader's pager: a single page, a spread of two pages, or a custom page (an ad)
 * between them. Arrays of length 1 or 2 name real pages; a custom page's logical index is
 * {CUSTOM_VIEW_PAGE_ID, logical page number, custom index}.
 */
public class PdfViewPage
{
	protected final int[] mRawPageIdx;
	protected final int[] mLogicalPageIdx;
	protected final int[] mLogicalPageNo;
	protected final Object mCustomPageData;

	public PdfViewPage(int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo)
	{
		mRawPageIdx = rawPageIdx;
		mLogicalPageIdx = logicalPageIdx;
		mLogicalPageNo = logicalPageNo;
		mCustomPageData = null;
	}

	/**
	 * A custom page.
	 *
	 * @param position the pager position it is made for
	 * @param customIdx its first entry tells the page among the custom pages; it is the page's data
	 * @param logicalPageNo the number of the page it follows
	 */
	public PdfViewPage(int position, int[] customIdx, int logicalPageNo)
	{
		mRawPageIdx = new int[]{ PdfReaderBaseActivity.CUSTOM_VIEW_PAGE_ID };
		mLogicalPageIdx = new int[]{ PdfReaderBaseActivity.CUSTOM_VIEW_PAGE_ID, logicalPageNo, customIdx[0] };
		mLogicalPageNo = new int[]{ logicalPageNo };
		// Boxed as an Integer; the same value as the third logical index.
		mCustomPageData = customIdx[0];
	}

	public int[] getRawPageIdx()
	{
		return mRawPageIdx;
	}

	public int[] getLogicalPageIdx()
	{
		return mLogicalPageIdx;
	}

	public int[] getLogicalPageNo()
	{
		return mLogicalPageNo;
	}

	public boolean isCustomPage()
	{
		// Real entries have one or two indices, so they never pass the length test. For example,
		// {CUSTOM_VIEW_PAGE_ID, 8, 0} does pass.
		return mLogicalPageIdx.length > 2 && mLogicalPageIdx[0] == PdfReaderBaseActivity.CUSTOM_VIEW_PAGE_ID;
	}

	public Object getCustomPageData()
	{
		return mCustomPageData;
	}

	/**
	 * Whether the entry shows the raw page.
	 */
	public boolean hasRawPage(int rawPageIdx)
	{
		for(int raw : mRawPageIdx) {
			if(raw == rawPageIdx) {
				return true;
			}
		}
		return false;
	}
}
