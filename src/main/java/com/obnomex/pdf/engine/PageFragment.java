/*
 * Base class for the pager's pages. The adapter gives each one a position argument, and
 * getViewPage resolves it through the reader's static instance to the entry shown.
 */
package com.obnomex.pdf.engine;

import androidx.fragment.app.Fragment;

import com.obnomex.pdf.PdfReaderActivity;

/**
 * A page of the reader's pager; its argument "pageFragmentIdx" is its pager position.
 */
public abstract class PageFragment extends Fragment
{
	public static final String ARG_PAGE_FRAGMENT_IDX = "pageFragmentIdx";

	public int getPageFragmentIdx()
	{
		// Throws when the fragment was made without arguments.
		return getArguments().getInt(ARG_PAGE_FRAGMENT_IDX);
	}

	/**
	 * The pager entry this fragment shows, null when the reader is gone or the entry was removed.
	 */
	public PdfViewPage getViewPage()
	{
		PdfReaderActivity reader = PdfReaderActivity.get();
		return reader == null ? null : reader.getViewPageAt(getPageFragmentIdx());
	}
}
