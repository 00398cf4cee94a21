/*
 * Immutable: every field is final and set once in the constructor, so App replaces the whole
 * object when it loads anew.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.Adverts;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfPlaces;

/**
 * One loaded snapshot of the platform's data: main JSON, pdf places and adverts.
 */
public class AppState
{
	/** Loaded from the platform now. */
	public static final int STATUS_LOADED = 1;
	/** Restored from the local cache: the platform could not be reached. */
	public static final int STATUS_RESTORED = 2;
	/** Neither the platform nor the cache had the data. */
	public static final int STATUS_FAILED = 0;

	private final MainJSON mMainJSON;
	private final PdfPlaces mPdfPlaces;
	private final Adverts mAdverts;
	/**
	 * One of the STATUS constants, compared with == by App.
	 */
	private final int mStatusCode;

	public AppState(MainJSON mainJSON, PdfPlaces pdfPlaces, Adverts adverts, int statusCode)
	{
		mMainJSON = mainJSON;
		mPdfPlaces = pdfPlaces;
		mAdverts = adverts;
		mStatusCode = statusCode;
	}

	public MainJSON getMainJSON()
	{
		return mMainJSON;
	}

	public PdfPlaces getPdfPlaces()
	{
		return mPdfPlaces;
	}

	public Adverts getAdverts()
	{
		return mAdverts;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	/**
	 * True for both STATUS_RESTORED and STATUS_FAILED, so anything not freshly loaded counts as
	 * restored.
	 */
	public boolean isRestoredState()
	{
		return mStatusCode != STATUS_LOADED;
	}
}
