/*
 * Holds a hit's 0-based raw page index and its text. Its display text gives the page number
 * counted from 1.
 */
package com.obnomex.pdf.engine.search;

/**
 * A hit: the raw page it is on and the words found there.
 */
public class PdfTextSearchResult
{
	protected final int mRawPageIdx;
	protected final String mText;

	public PdfTextSearchResult(int rawPageIdx, String text)
	{
		mRawPageIdx = rawPageIdx;
		mText = text;
	}

	public int getRawPageIdx()
	{
		return mRawPageIdx;
	}

	/**
	 * "S. n: " and the words found.
	 */
	public CharSequence getResultText()
	{
		// Raw index 0 with text "berg" gives "S. 1: berg".
		return "S. " + (mRawPageIdx + 1) + ": " + mText;
	}
}
