/*
 * Holds the size data PdfReaderActivity builds for every page from PdfLib. The reader uses it to
 * keep the aspect ratio when drawing and to turn bitmap pixels into page points.
 */
package com.obnomex.pdf.engine;

/**
 * One physical page of the issue: its index, its number and its size in points.
 */
public class PdfRawPage
{
	protected final int mRawPageIdx;
	protected final float mWidth;
	protected final float mHeight;

	public PdfRawPage(int rawPageIdx, float width, float height)
	{
		mRawPageIdx = rawPageIdx;
		mWidth = width;
		mHeight = height;
	}

	public int getRawPageIdx()
	{
		return mRawPageIdx;
	}

	/**
	 * The printed page number: pages are numbered from 1.
	 */
	public int getLogicalPageNo()
	{
		return mRawPageIdx + 1;
	}

	public float getWidth()
	{
		return mWidth;
	}

	public float getHeight()
	{
		return mHeight;
	}
}
