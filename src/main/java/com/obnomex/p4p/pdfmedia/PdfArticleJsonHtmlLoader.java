/*
 * Reads the template once, at construction. Each load builds an Article from the item's content,
 * stores it under the item's unique key and gives the filled template to the WebView with the
 * media folder as its base URL. The article map is guarded by its own lock, so loads and cache
 * reads may come from different threads.
 */
package com.obnomex.p4p.pdfmedia;

import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders the articles of an issue's media into the article view's HTML template (the file
 * article.html of the template folder, whose {{FONT_SIZE}} takes one of the view's font sizes
 * and {{ARTICLE}} the article), and keeps each rendered article by its unique key. Images are looked up
 * in the media folder unless they are URLs.
 */
public class PdfArticleJsonHtmlLoader
{
	public static final String TEMPLATE_FILE = "article.html";

	private final String mTemplate;
	private final File mPdfMediaDir;
	private final String[] mFontSizes;
	private final Map<String, Article> mArticles = new HashMap<String, Article>();

	/**
	 * @param fontSizes the CSS font sizes that the view offers ("100%")
	 */
	public PdfArticleJsonHtmlLoader(File templateDir, File pdfMediaDir, String[] fontSizes)
	{
		mFontSizes = fontSizes;
		mTemplate = TextUtils.loadTextFile(new File(templateDir, TEMPLATE_FILE));
		mPdfMediaDir = pdfMediaDir;
	}

	public File getPdfMediaDir()
	{
		return mPdfMediaDir;
	}

	/**
	 * Shows the article in the view, its text in the font size at fontSizeIdx.
	 */
	public void loadToWebView(PdfMedia.PdfArticleJson item, WebView webView, int fontSizeIdx)
	{
		// fontSizeIdx must lie within the sizes array, or the lookup throws
		// ArrayIndexOutOfBoundsException; a newer load under the same key replaces the cached
		// article.
		Article article = new Article(item, mFontSizes[fontSizeIdx]);
		synchronized(mArticles) {
			mArticles.put(item.getUniqueKey(), article);
		}
		// The trailing slash makes the folder itself the base, so an image src such as pic.jpg
		// resolves inside the media folder.
		webView.loadDataWithBaseURL(Uri.fromFile(mPdfMediaDir).toString() + "/", article.getHtml(true), "text/html", "utf-8", null);
	}

	/**
	 * The article last shown under the key, or null.
	 */
	public Article getCachedArticleByUniqueId(String uniqueKey)
	{
		synchronized(mArticles) {
			return mArticles.get(uniqueKey);
		}
	}

	/**
	 * An inner class, because it reads the loader's template each time a full page is requested.
	 */
	public class Article
	{
		private final String mBody;
		private final String mFontSize;

		Article(PdfMedia.PdfArticleJson item, String fontSize)
		{
			// Parts go in a fixed order (title, subtitle, image, body), and parts that are empty
			// or missing are left out; texts are inserted as they are, so any HTML in them stays
			// markup.
			StringBuilder html = new StringBuilder();
			append(html, "h1", item.getContent("title"));
			append(html, "h2", item.getContent("subtitle"));
			if(item.getContent("image") != null) {
				html.append("<img src=\"").append(item.getContent("image")).append("\"/>");
			}
			append(html, "div", item.getContent("body"));
			mBody = html.toString();
			mFontSize = fontSize;
		}

		private void append(StringBuilder html, String tag, String text)
		{
			if(text != null) {
				html.append('<').append(tag).append('>').append(text).append("</").append(tag).append('>');
			}
		}

		/**
		 * The whole page of the template, or only the article (for a mail).
		 */
		public String getHtml(boolean page)
		{
			// Plain string replacement fills every occurrence of each placeholder; the font size
			// is filled first, so a {{FONT_SIZE}} inside the article body stays as written.
			return page ? mTemplate.replace("{{FONT_SIZE}}", mFontSize).replace("{{ARTICLE}}", mBody) : mBody;
		}
	}
}
