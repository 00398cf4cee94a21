/*
 * Parses media.json once, in the constructor, into one item list per page, keeping only the two
 * article types and dropping all other items. Any parse failure empties all pages, so a broken
 * file looks like a folder without media. Articles are created through createPdfArticleJson, which
 * a subclass can override and which the constructor calls.
 */
package com.obnomex.p4p.pdfmedia;

import com.obnomex.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The article layer of an issue: its media items page by page, read from the file media.json in the
 * issue's folder, {"pages": [[item, ...], ...]} with one list a page. An item is a JSON object with
 * its "media_type" ("article_json": an article whose "content" holds title, subtitle, body and
 * image; "article_html": an article page, the file "file" of the folder), its area on the page (x,
 * y, width, height) and, for articles, "article_id", "document_id", "page" (from 1) and "category".
 */
public class PdfMedia
{
	public static final String MEDIA_FILE = "media.json";
	public static final String TYPE_ARTICLE_JSON = "article_json";
	public static final String TYPE_ARTICLE_HTML = "article_html";

	private final List<List<PdfMediaItem>> mPages = new ArrayList<List<PdfMediaItem>>();

	/**
	 * The media of the issue folder; without a media file it has no pages.
	 */
	public PdfMedia(File dir)
	{
		File file = new File(dir, MEDIA_FILE);
		if(!file.exists()) {
			// With no file there are zero pages, and getMediaForPage returns null for every index.
			return;
		}
		try
		{
			// getJSONArray throws when pages is missing, and the catch turns that into no pages.
			JSONArray pages = new JSONObject(TextUtils.loadTextFile(file)).getJSONArray("pages");
			for(int i = 0; i < pages.length(); i++) {
				List<PdfMediaItem> items = new ArrayList<PdfMediaItem>();
				// An entry that is not an array stays an empty list, so page indexes still line
				// up.
				JSONArray page = pages.optJSONArray(i);
				for(int j = 0; page != null && j < page.length(); j++) {
					// getJSONObject throws on an entry that is not an object, and that discards
					// every page.
					JSONObject item = page.getJSONObject(j);
					if(TYPE_ARTICLE_JSON.equals(item.optString("media_type"))) {
						// A missing article_id becomes an empty-string id.
						items.add(createPdfArticleJson(item, item.optString("article_id")));
					}
					else if(TYPE_ARTICLE_HTML.equals(item.optString("media_type"))) {
						items.add(new PdfArticleHtml(item));
					}
				}
				mPages.add(items);
			}
		}
		catch(Exception e)
		{
			// Pages added before the failure are dropped as well.
			mPages.clear();
		}
	}

	public int getPagesCount()
	{
		return mPages.size();
	}

	/**
	 * The items of the page (from 0), or null for a page that the media does not have.
	 */
	public List<PdfMediaItem> getMediaForPage(int pageIdx)
	{
		// The index counts from 0 here, while items count pages from 1: the items of page 1 are at
		// index 0.
		return pageIdx >= 0 && pageIdx < mPages.size() ? mPages.get(pageIdx) : null;
	}

	/**
	 * An article of this media's kind from its item JSON (as Article.getJSONObject writes it).
	 */
	public PdfArticleJson createPdfArticleJson(JSONObject item, String articleId)
	{
		// This runs from the constructor, so an override executes before the subclass
		// constructor's own body.
		return new PdfArticleJson(item, articleId);
	}

	public abstract static class PdfMediaItem
	{
		protected final JSONObject mItem;

		protected PdfMediaItem(JSONObject item)
		{
			mItem = item;
		}

		public JSONObject getItemJsonObject()
		{
			return mItem;
		}

		/**
		 * The page of the item, from 1.
		 */
		public int getPageNo()
		{
			// Gives 0 when the key is absent.
			return mItem.optInt("page");
		}
	}

	public static class PdfArticleHtml extends PdfMediaItem
	{
		public PdfArticleHtml(JSONObject item)
		{
			super(item);
		}
	}

	public static class PdfArticleJson extends PdfMediaItem
	{
		private final String mArticleId;

		public PdfArticleJson(JSONObject item, String articleId)
		{
			super(item);
			mArticleId = articleId;
		}

		/**
		 * The article's numeric id; throws NumberFormatException when the id is not a number.
		 */
		public int getArticleRmId()
		{
			// Parses the same id that getArticleStringId returns.
			return Integer.parseInt(mArticleId);
		}

		public String getArticleStringId()
		{
			return mArticleId;
		}

		public Object getArticleId()
		{
			return mArticleId;
		}

		public JSONObject getContent()
		{
			return mItem.optJSONObject("content");
		}

		/**
		 * A text of the content ("title", "subtitle", "body", "image"), or null when it has none.
		 */
		public String getContent(String key)
		{
			JSONObject content = getContent();
			// Null, absent and empty values all give null, so callers test only one case;
			// non-string values come back as their text.
			if(content == null || content.isNull(key) || content.optString(key).length() == 0) {
				return null;
			}
			return content.optString(key);
		}

		/**
		 * The article's key among the articles of all issues.
		 */
		public String getUniqueKey()
		{
			// Joins document_id and the id, for example 42_7; without document_id the key starts
			// with -1, as in -1_7.
			return mItem.optInt("document_id", -1) + "_" + mArticleId;
		}
	}
}
