/*
 * Lets the search task ask for hits one page at a time, so a provider keeps no state for a single
 * search.
 */
package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * A source of text hits in the pages of an issue.
 */
public interface PdfTextSearchProvider
{
	boolean isSearchAvailable();

	/**
	 * The hits of the phrase on one raw page, in their order on the page; called on a worker thread.
	 */
	List<PdfTextSearchResult> searchPage(int rawPageIdx, String phrase);
}
