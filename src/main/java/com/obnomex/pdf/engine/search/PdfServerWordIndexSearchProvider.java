/*
 * Answers the search task's page-by-page questions from the issue's word index, which is read once
 * when the provider is built. The constructor turns the index, which maps each word to its pages,
 * into one sorted word set per raw page. searchPage then works on one page's set only, matching
 * each term of the phrase as a prefix. When the file cannot be read, no page sets are kept and the
 * provider reports search as unavailable.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfLib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Searches the word index that the platform ships in the issue folder: "wordindex.json", an object
 * {"words": {word: [page numbers from 1]}}. A page is a hit when each word of the phrase begins a
 * word of the page; its hit lists those words in alphabetical order.
 */
public class PdfServerWordIndexSearchProvider implements PdfTextSearchProvider
{
	public static final String WORD_INDEX_FILE = "wordindex.json";

	/** The words of each raw page, lower case. */
	protected final List<TreeSet<String>> mPageWords = new ArrayList<TreeSet<String>>();

	/**
	 * lib must already know its page count, since the per-page sets are sized from it before the
	 * index is read.
	 */
	public PdfServerWordIndexSearchProvider(File pdfDir, PdfLib lib)
	{
		try
		{
			File f = new File(pdfDir, WORD_INDEX_FILE);
			JSONObject words = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONObject("words");
			// The sets are created up front, so a page with no words still gets an empty set and
			// page numbers stay aligned with raw indexes.
			for(int i = 0; i < lib.getPageCount(); i++) {
				mPageWords.add(new TreeSet<String>());
			}
			for(Iterator<String> it = words.keys(); it.hasNext(); ) {
				String word = it.next();
				JSONArray pages = words.getJSONArray(word);
				for(int i = 0; i < pages.length(); i++) {
					// Page numbers in the file count from 1 and raw indexes from 0: page 1 goes to
					// raw 0.
					int raw = pages.getInt(i) - 1;
					// Page numbers below 1 or above the document's page count are dropped, not
					// stored.
					if(raw >= 0 && raw < mPageWords.size()) {
						// Lowercasing merges words that differ only in case, so "Berg" and "berg"
						// become one entry on the page.
						mPageWords.get(raw).add(word.toLowerCase(Locale.GERMAN));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a missing file, bad JSON or a non-number page, also drops pages
			// filled so far, so the provider is either complete or unavailable.
			mPageWords.clear();
		}
	}

	@Override
	public boolean isSearchAvailable()
	{
		// Also false when the document has no pages.
		return !mPageWords.isEmpty();
	}

	@Override
	public List<PdfTextSearchResult> searchPage(int rawPageIdx, String phrase)
	{
		List<PdfTextSearchResult> ans = new ArrayList<PdfTextSearchResult>();
		// The split is on whitespace runs: "  Berg  Bau " gives ["berg", "bau"], while a blank
		// phrase gives [""], which the next check catches.
		String[] terms = phrase.trim().toLowerCase(Locale.GERMAN).split("\\s+");
		if(rawPageIdx >= mPageWords.size() || terms[0].isEmpty()) {
			return ans;
		}
		TreeSet<String> found = new TreeSet<String>();
		for(String term : terms) {
			boolean hit = false;
			// In a sorted set, the words that start with term form one run beginning at
			// tailSet(term). With {bau, berg, bergbau, bern} and "berg", the loop takes berg and
			// bergbau and stops at bern.
			for(String word : mPageWords.get(rawPageIdx).tailSet(term)) {
				if(!word.startsWith(term)) {
					break;
				}
				found.add(word);
				hit = true;
			}
			// Every term must match a word, so one term without a match makes the whole page a
			// miss.
			if(!hit) {
				return ans;
			}
		}
		// A page yields at most one hit. Its words come from a TreeSet, so they are sorted and
		// listed once even when several terms match the same word.
		ans.add(new PdfTextSearchResult(rawPageIdx, android.text.TextUtils.join(", ", found)));
		return ans;
	}
}
