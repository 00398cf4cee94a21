/*
 * Turns each reading that ArticleTimeTracker ends into a report: the index picks the item from the
 * list, and only JSON articles are reported, with their issue, article id and whole seconds.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports to the platform how long each article of a list of media items was read: the issue, the
 * article and the seconds.
 */
public class PdfMediaItemArticleTimeTracker extends ArticleTimeTracker
{
	private final List<?> mMediaItems;
	private final int mIssueId;

	public PdfMediaItemArticleTimeTracker(List<?> mediaItems, int issueId)
	{
		mMediaItems = mediaItems;
		mIssueId = issueId;
	}

	@Override
	protected void onArticleRead(int idx, long millis)
	{
		// An index past the end gives no item and no report; a negative index never reaches this
		// method, because the base class calls it only with idx >= 0.
		Object item = idx < mMediaItems.size() ? mMediaItems.get(idx) : null;
		if(!(item instanceof PdfMedia.PdfArticleJson)) {
			return;
		}
		PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) item;
		Map<String, String> params = new HashMap<String, String>();
		// a list of articles from several issues carries each article's own issue
		params.put("document", String.valueOf(article.getItemJsonObject().optInt("document_id", mIssueId)));
		params.put("article", article.getArticleStringId());
		// Integer division drops fractional seconds: 15500 ms reports 15, and a reading under one
		// second reports 0.
		params.put("seconds", String.valueOf(millis / 1000L));
		Platform.report(String.format(Platform.PATH_TRACKING_ARTICLE, C.get.COMPANY_ID), params);
	}
}
