/*
 * Holds one cloud bookmark's record, built either new on the device or from JSON read from the
 * local file or the platform, and written back by toJSON with the same keys. Its id names the
 * snapshot file in the CloudManager's folder. mModified and mDeleted are the only fields that
 * change, through CloudManager.changed, so that each change is also recorded for the next sync.
 */
package com.obnomex.p4p.cloud;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.dateorder.DateOrdered;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Date;

/**
 * A bookmark kept in the cloud: a page with its snapshot ("image"), a text article
 * ("text_article") or an article of the article view ("av_bookmark"). Its record (toJSON) is what
 * the platform keeps; the snapshot stays on the device.
 */
public class CloudBookmark implements DateOrdered
{
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_AV_BOOKMARK = "av_bookmark";

	private final CloudManager mManager;
	final String mId;
	private final String mType;
	private final int mGroupId;
	private final int mDocId;
	private final long mReleaseDate;
	private final int mRawPageIdx;
	private final String mArticleId;
	private final long mCreated;
	long mModified;
	boolean mDeleted;

	CloudBookmark(CloudManager manager, String id, String type, int groupId, int docId, int rawPageIdx, String articleId)
	{
		mManager = manager;
		mId = id;
		mType = type;
		mGroupId = groupId;
		mDocId = docId;
		PdfDocument doc = findDocument(docId);
		// The release date comes from the archive when the issue is in it, else it is 0, which
		// getPdfReleaseDate then gives as the epoch.
		mReleaseDate = doc != null ? doc.getReleaseDateFull().getTime() : 0;
		mRawPageIdx = rawPageIdx;
		mArticleId = articleId;
		// A new bookmark starts with created equal to modified, and CloudManager.add records it
		// under that time.
		mCreated = App.get().getTimestampMillis();
		mModified = mCreated;
	}

	CloudBookmark(CloudManager manager, JSONObject json) throws JSONException
	{
		mManager = manager;
		mId = json.getString("id");
		mType = json.getString("type");
		mGroupId = json.getInt("group");
		mDocId = json.getInt("document");
		// Records without these keys load with release date 0, page -1 and no article. A missing
		// id, type, group, document, created or modified throws JSONException.
		mReleaseDate = json.optLong("release_date");
		mRawPageIdx = json.optInt("page", -1);
		mArticleId = json.optString("article", null);
		mCreated = json.getLong("created");
		mModified = json.getLong("modified");
		mDeleted = json.optBoolean("deleted");
	}

	JSONObject toJSON() throws JSONException
	{
		// putOpt leaves out "article" when it is null, so it reads back as null through optString.
		return new JSONObject().put("id", mId).put("type", mType).put("group", mGroupId).put("document", mDocId)
				.put("release_date", mReleaseDate).put("page", mRawPageIdx).putOpt("article", mArticleId)
				.put("created", mCreated).put("modified", mModified).put("deleted", mDeleted);
	}

	private static PdfDocument findDocument(int docId)
	{
		return App.get().archive() != null ? App.get().archive().getDocument(docId) : null;
	}

	public String getType()
	{
		return mType;
	}

	public boolean isImageBased()
	{
		return TYPE_IMAGE.equals(mType);
	}

	public String getArticleId()
	{
		return mArticleId;
	}

	public int getPdfDocumentId()
	{
		return mDocId;
	}

	public int getPdfGroupId()
	{
		return mGroupId;
	}

	/**
	 * The issue from the platform's places, else from the archive; null when neither has it.
	 */
	public PdfDocument getPdfDocument()
	{
		return findDocument(mDocId);
	}

	public Date getPdfReleaseDate()
	{
		return new Date(mReleaseDate);
	}

	public int getRawPageIdx()
	{
		return mRawPageIdx;
	}

	public int getRawPageNo()
	{
		// Counts pages from one, so index 0 is page 1. Article bookmarks carry -1, which gives 0.
		return mRawPageIdx + 1;
	}

	/**
	 * When the bookmark was made.
	 */
	public long getTimestamp()
	{
		return mCreated;
	}

	/**
	 * The page's snapshot (PNG); it may be missing.
	 */
	public File getDataFile()
	{
		return new File(mManager.getDir(), mId + ".png");
	}

	public void loadImageToView(ImageView view)
	{
		// decodeFile yields null when the snapshot is missing or can't be decoded, and the view is
		// then cleared.
		view.setImageBitmap(BitmapFactory.decodeFile(getDataFile().getAbsolutePath()));
	}

	/**
	 * Marks the bookmark deleted (the next synchronisation tells the platform) and drops its
	 * snapshot; CloudManager.saveLocal keeps the change.
	 */
	public void delete()
	{
		// The record stays in the list, flagged deleted, so that the platform can learn of it on
		// the next sync.
		mManager.changed(this, true);
		getDataFile().delete();
	}

	@Override
	public long getTime()
	{
		return mReleaseDate;
	}

	@Override
	public int getOrderIdx()
	{
		return 0;
	}
}
