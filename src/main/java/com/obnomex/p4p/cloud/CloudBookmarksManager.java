package com.obnomex.p4p.cloud;

import android.content.Context;
import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The cloud bookmarks: pages of the reader and articles of the article view, kept by the
 * CloudManager. Each change is synchronised with the platform in the background, and so is the
 * whole list once the app's data is loaded; a synchronisation posts cloudBookmarkContentUpdated.
 */
public class CloudBookmarksManager implements EvReceiver
{
	public static final String EV_CONTENT_UPDATED = "cloudBookmarkContentUpdated";

	private static CloudBookmarksManager sInstance;

	public static synchronized void init(Context ctx)
	{
		sInstance = new CloudBookmarksManager();
		EV.register(App.EV_APP_INIT_DONE, sInstance);
	}

	public static synchronized CloudBookmarksManager get()
	{
		return sInstance;
	}

	@Override
	public boolean uiEvent(String event, Object data)
	{
		synchronize();
		return true;
	}

	/**
	 * The bookmarks, newest first; the deleted ones that the platform has not yet been told of only
	 * with includeDeleted.
	 */
	public List<CloudBookmark> getAllBookmarks(boolean includeDeleted)
	{
		List<CloudBookmark> res = new ArrayList<CloudBookmark>();
		for(CloudBookmark b : CloudManager.get().getBookmarks()) {
			if(includeDeleted || !b.mDeleted) {
				res.add(b);
			}
		}
		res.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
		return res;
	}

	public List<CloudBookmark> getBookmarksForPdf(int docId)
	{
		List<CloudBookmark> res = new ArrayList<CloudBookmark>();
		for(CloudBookmark b : getAllBookmarks(false)) {
			if(b.getPdfDocumentId() == docId) {
				res.add(b);
			}
		}
		return res;
	}

	/**
	 * Deletes the bookmarks (its pages changed).
	 */
	public void removeAllForPdf(int docId)
	{
		for(CloudBookmark b : getBookmarksForPdf(docId)) {
			b.delete();
		}
		changed();
	}

	/**
	 * Synchronises with the platform in the background.
	 */
	public void synchronize()
	{
		P4PAsyncTask.P4P_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if(CloudManager.get().sync()) {
					EV.post(EV_CONTENT_UPDATED, null);
				}
			}
		});
	}

	private void changed()
	{
		CloudManager.get().saveLocal();
		synchronize();
	}

	private CloudBookmark find(String type, int docId, int rawPageIdx, String articleId)
	{
		for(CloudBookmark b : getAllBookmarks(false)) {
			if(b.getType().equals(type) && b.getPdfDocumentId() == docId
					&& (articleId != null ? articleId.equals(b.getArticleId()) : b.getRawPageIdx() == rawPageIdx)) {
				return b;
			}
		}
		return null;
	}

	public boolean hasAvBookmark(int groupId, int docId, String articleId)
	{
		return find(CloudBookmark.TYPE_AV_BOOKMARK, docId, -1, articleId) != null;
	}

	public void setAvBookmark(int groupId, int docId, String articleId)
	{
		if(!hasAvBookmark(groupId, docId, articleId)) {
			CloudManager.get().add(new CloudBookmark(CloudManager.get(), UUID.randomUUID().toString(), CloudBookmark.TYPE_AV_BOOKMARK,
					groupId, docId, -1, articleId));
			changed();
		}
	}

	public void unsetAvBookmark(int groupId, int docId, String articleId)
	{
		CloudBookmark b = find(CloudBookmark.TYPE_AV_BOOKMARK, docId, -1, articleId);
		if(b != null) {
			b.delete();
			changed();
		}
	}

	public boolean hasPageBookmark(int docId, int rawPageIdx)
	{
		return find(CloudBookmark.TYPE_IMAGE, docId, rawPageIdx, null) != null;
	}

	/**
	 * Bookmarks the page of the reader with its snapshot.
	 */
	public void setPageBookmark(int groupId, int docId, int rawPageIdx, Bitmap snapshot)
	{
		if(hasPageBookmark(docId, rawPageIdx)) {
			return;
		}
		CloudBookmark b = new CloudBookmark(CloudManager.get(), UUID.randomUUID().toString(), CloudBookmark.TYPE_IMAGE, groupId, docId,
				rawPageIdx, null);
		try(FileOutputStream out = new FileOutputStream(b.getDataFile()))
		{
			snapshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch(Exception e)
		{
			// the list shows the cover instead
		}
		CloudManager.get().add(b);
		changed();
	}

	public void unsetPageBookmark(int docId, int rawPageIdx)
	{
		CloudBookmark b = find(CloudBookmark.TYPE_IMAGE, docId, rawPageIdx, null);
		if(b != null) {
			b.delete();
			changed();
		}
	}
}
