/*
 * Holds one page's rendered bitmap together with the rectangle used inside that bitmap, the page
 * area it was rendered for, the page size and a thumbnail flag. The listener is kept through a
 * WeakReference, so a tile never keeps it alive and getListener may return null.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfRawPage;

import java.lang.ref.WeakReference;

public class PdfTile {

	protected Bitmap mBitmap;
	protected Rect mInBitmapRect;
	protected Rect mRenderedRect;
	protected WeakReference<PdfTileListener> mListener;
	protected int mRawPageIdx;
	protected int mPageWidth,mPageHeight;
	protected boolean mIsThumb;
	protected PdfRawPage mPdfRawPage;
	
	public PdfTile(int rawPageIdx,PdfTileListener listener, boolean isThumb) {
		mRawPageIdx = rawPageIdx;
		// Requires PdfReaderActivity.get() to return an instance and rawPageIdx to lie inside its
		// raw page array.
		mPdfRawPage =   PdfReaderActivity.get().getAllPdfRawPages()[rawPageIdx];
		mListener = new WeakReference<PdfTileListener>(listener);
		mIsThumb = isThumb;
		mInBitmapRect = new Rect();
		mRenderedRect = new Rect();
	}
	
	public Bitmap getBitmap() {
		// A recycled bitmap counts as missing and is dropped.
		if (mBitmap != null && mBitmap.isRecycled()) mBitmap = null;
		return mBitmap;
	}

	public final Rect getInBitmapRect() {
		return mInBitmapRect;
	}

	public final PdfTileListener getListener() {
		return mListener.get();
	}

	public final int getPageHeight() {
		return mPageHeight;
	}

	public final int getPageWidth() {
		return mPageWidth;
	}

	public final int getRawPageIdx() {
		return mRawPageIdx;
	}

	public final Rect getRenderedRect() {
		return mRenderedRect;
	}

	public final boolean isThumb() {
		return mIsThumb;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	
}
