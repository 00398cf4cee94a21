/*
 * Owns the list of cloud bookmarks and the map of ids changed since the last sync. It loads both
 * from cloud.json at construction and writes them with saveLocal. sync sends the changed records;
 * then, under the instance lock, it forgets the changes whose time is unchanged since sending,
 * takes the platform's list and puts pending local changes back on top of it. The list methods
 * lock the manager, while SYNC_LOCK lets only one sync run at a time and leaves the manager free
 * during the network call.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device's cloud content, its bookmarks, kept in a local file and synchronised with the
 * platform, which keeps it per device. Local changes wait for the next sync(); the platform's list
 * then replaces the local one, but for changes made while the sync ran.
 */
public class CloudManager
{
	public static final String EV_SYNC = "evCloudManagerSync";

	private static CloudManagerFactory sFactory;
	private static CloudManager sInstance;
	/** One sync at a time, so that an older answer never replaces a newer one. */
	private static final Object SYNC_LOCK = new Object();

	private final File mDir;
	private List<CloudBookmark> mBookmarks = new ArrayList<CloudBookmark>();
	/** The ids of the bookmarks changed since the last sync, with the change's time. */
	private final Map<String, Long> mChanged = new HashMap<String, Long>();

	public static synchronized void setFactory(CloudManagerFactory factory)
	{
		sFactory = factory;
		// Dropping the instance makes the next get build a new one from the new factory.
		sInstance = null;
	}

	public static synchronized CloudManager get()
	{
		// Without a factory, get gives null.
		if(sInstance == null && sFactory != null) {
			sInstance = sFactory.createCloudManager(App.get());
		}
		return sInstance;
	}

	protected CloudManager(Context ctx)
	{
		mDir = new File(ctx.getFilesDir(), ".cloud");
		mDir.mkdirs();
		try
		{
			// A missing or unreadable file ends in the catch. Bookmarks read before a failing
			// record stay in the list.
			JSONObject local = new JSONObject(TextUtils.loadTextFile(getLocalFile()));
			JSONArray list = local.getJSONArray("bookmarks");
			for(int i = 0; i < list.length(); i++) {
				mBookmarks.add(new CloudBookmark(this, list.getJSONObject(i)));
			}
			JSONObject changed = local.getJSONObject("changed");
			for(Iterator<String> it = changed.keys(); it.hasNext(); ) {
				String id = it.next();
				mChanged.put(id, changed.getLong(id));
			}
		}
		catch(Exception e)
		{
			// nothing kept yet
		}
	}

	/**
	 * The folder of the local file and the snapshots.
	 */
	public File getDir()
	{
		return mDir;
	}

	private File getLocalFile()
	{
		return new File(mDir, "cloud.json");
	}

	/**
	 * A copy of the bookmarks, the deleted ones among them.
	 */
	synchronized List<CloudBookmark> getBookmarks()
	{
		return new ArrayList<CloudBookmark>(mBookmarks);
	}

	synchronized void add(CloudBookmark bookmark)
	{
		mBookmarks.add(bookmark);
		mChanged.put(bookmark.mId, bookmark.mModified);
	}

	synchronized void changed(CloudBookmark bookmark, boolean deleted)
	{
		bookmark.mDeleted = deleted;
		// The time always grows by at least one, so a change made during a sync differs from the
		// sent time. For example, a bookmark sent at 1000 and changed again while the clock reads
		// 1000 gets 1001 and stays pending.
		bookmark.mModified = Math.max(App.get().getTimestampMillis(), bookmark.mModified + 1);
		mChanged.put(bookmark.mId, bookmark.mModified);
	}

	/**
	 * Writes the bookmarks and the changes that wait for the platform to the local file.
	 */
	public synchronized void saveLocal()
	{
		try(FileOutputStream out = new FileOutputStream(getLocalFile()))
		{
			JSONArray list = new JSONArray();
			for(CloudBookmark b : mBookmarks) {
				list.put(b.toJSON());
			}
			// The changed map becomes a JSON object of id to time, which the constructor reads
			// back.
			JSONObject local = new JSONObject().put("bookmarks", list).put("changed", new JSONObject(mChanged));
			out.write(local.toString().getBytes(StandardCharsets.UTF_8));
		}
		catch(Exception e)
		{
			// kept in memory until the next save
		}
	}

	/**
	 * Hands the local changes to the platform and takes its list (blocking); posts evCloudManagerSync.
	 *
	 * @return false when the platform could not be reached
	 */
	public boolean sync()
	{
		synchronized(SYNC_LOCK) {
			if(Settings.get() == null) {
				return false;
			}
			JSONArray changes = new JSONArray();
			Map<String, Long> sent = new HashMap<String, Long>();
			synchronized(this) {
				for(CloudBookmark b : mBookmarks) {
					if(mChanged.containsKey(b.mId)) {
						try
						{
							changes.put(b.toJSON());
							sent.put(b.mId, b.mModified);
						}
						catch(Exception e)
						{
							// a record that can't be written stays a change
						}
					}
				}
			}
			// The request runs outside the instance lock, so add and changed can go on while it
			// waits.
			Platform.PlatformResult<JSONArray> res = Platform.syncCloudBookmarks(Settings.get().getUDID(), changes);
			if(!res.comStatus) {
				return false;
			}
			synchronized(this) {
				// Example: a change sent at 1000 is forgotten if its entry still reads 1000, and
				// kept if it became 1001 meanwhile. Ids that were not sent never match, because
				// their sent time is null.
				mChanged.entrySet().removeIf(e -> e.getValue().equals(sent.get(e.getKey())));
				// changes made while the platform answered win over its list
				Map<String, CloudBookmark> merged = new HashMap<String, CloudBookmark>();
				for(int i = 0; i < res.result.length(); i++) {
					try
					{
						CloudBookmark b = new CloudBookmark(this, res.result.getJSONObject(i));
						merged.put(b.mId, b);
					}
					catch(Exception e)
					{
						// not a bookmark
					}
				}
				// kept holds only the platform's ids, taken before the local changes are merged
				// in.
				Set<String> kept = new HashSet<String>(merged.keySet());
				for(CloudBookmark b : mBookmarks) {
					if(mChanged.containsKey(b.mId)) {
						merged.put(b.mId, b);
					}
					else if(!kept.contains(b.mId)) {
						// A bookmark that the platform no longer lists and that has no pending
						// change loses its snapshot. Changed bookmarks stay even when the
						// platform's list lacks them.
						b.getDataFile().delete();
					}
				}
				// The new list comes from a map and so has no set order. It is saved to the local
				// file at once.
				mBookmarks = new ArrayList<CloudBookmark>(merged.values());
				saveLocal();
			}
			EV.post(EV_SYNC, null);
			return true;
		}
	}
}
