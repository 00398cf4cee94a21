/*
 * Keeps a newest-first list of all bookmark files and a map from issue id to that issue's
 * bookmarks, both built by loadData from the folder. putBookmark writes a scaled PNG and adds it
 * to both. Removal only deletes files, and save then drops from both the bookmarks whose file is
 * gone. Both are guarded by locking the mBookmarks list object, which loadData refills rather than
 * replaces, so the lock stays the same object.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The local bookmarks: one file each in the bookmarks folder (see Bookmark), listed newest first and
 * by issue. An app may put its own manager in place (singleton) and make its own kinds of bookmark
 * (createBookmark).
 */
public class BookmarksManager
{
	protected static BookmarksManager singleton;

	protected File mDir;
	/** The most pixels a page image is stored with. */
	protected int mLimit;
	/** Newest first; null until loaded. Lock it while going through it. */
	protected List<Bookmark> mBookmarks;
	protected Map<Integer, DocBookmarks> mBookmarksByDoc;

	public static BookmarksManager get()
	{
		return singleton;
	}

	/**
	 * Sets up the manager on the folder dirName in baseDir; limit is the most pixels of a stored
	 * page image.
	 */
	public static boolean init(File baseDir, String dirName, int limit)
	{
		// Each call replaces the singleton with a fresh manager, which has no bookmarks until
		// loadData runs.
		return (singleton = new BookmarksManager()).initInternal(baseDir, dirName, limit);
	}

	public boolean initInternal(File baseDir, String dirName, int limit)
	{
		mDir = new File(baseDir, dirName);
		mLimit = limit;
		return mDir.isDirectory() || mDir.mkdirs();
	}

	/**
	 * The name of a page bookmark's file: "." and the issue's group, id, release date (millis) and
	 * the page, in base 36 and joined by "_".
	 */
	public static String genFileName(int groupId, int docId, long dateMillis, int page)
	{
		// Example: genFileName(5, 100, 0, 12) gives ".5_2s_0_c". The leading dot is what Bookmark
		// checks for.
		return "." + Integer.toString(groupId, 36) + "_" + Integer.toString(docId, 36) + "_" + Long.toString(dateMillis, 36) + "_"
				+ Integer.toString(page, 36);
	}

	public boolean loadData()
	{
		return loadData(App.get().getState());
	}

	/**
	 * Reads the bookmarks folder anew.
	 *
	 * @return false when the folder can't be read
	 */
	public boolean loadData(AppState state)
	{
		// listFiles gives null when mDir is not a readable folder, and mDir is null before init.
		File[] files = mDir == null ? null : mDir.listFiles();
		if(files == null) {
			return false;
		}
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		for(File f : files) {
			Bookmark b = createBookmark(f);
			if(b != null) {
				bookmarks.add(b);
			}
		}
		// Sorted by file time, descending, so the newest bookmark comes first. The per-issue lists
		// built next keep that order.
		Collections.sort(bookmarks, new Comparator<Bookmark>()
		{
			@Override
			public int compare(Bookmark a, Bookmark b)
			{
				return Long.compare(b.getTimestamp(), a.getTimestamp());
			}
		});
		Map<Integer, DocBookmarks> byDoc = new HashMap<Integer, DocBookmarks>();
		for(Bookmark b : bookmarks) {
			addToDoc(byDoc, b);
		}
		// The list object is made once and afterwards only cleared and refilled, because it is
		// also the lock. A new object would leave code locked on the old one unguarded.
		if(mBookmarks == null) {
			mBookmarks = new ArrayList<Bookmark>();
		}
		synchronized(mBookmarks) {
			mBookmarks.clear();
			mBookmarks.addAll(bookmarks);
			mBookmarksByDoc = byDoc;
		}
		return true;
	}

	private void addToDoc(Map<Integer, DocBookmarks> byDoc, Bookmark b)
	{
		DocBookmarks doc = byDoc.get(b.getIssueId());
		if(doc == null) {
			doc = new DocBookmarks(this, b.getGroupId(), b.getIssueId(), b.getReleaseDate());
			byDoc.put(b.getIssueId(), doc);
		}
		doc.addBookmark(b);
	}

	/**
	 * The bookmark of a file of the folder, or null when the file is none.
	 */
	protected Bookmark createBookmark(File f)
	{
		try
		{
			return new Bookmark(f, this);
		}
		catch(RuntimeException e)
		{
			// Files whose names don't parse, such as other files in the folder, are skipped by
			// loadData.
			return null;
		}
	}

	/**
	 * Stores the page image as the page bookmark named title (genFileName of its issue and page, the
	 * reader's bookmarks prefix and the page), in place of one of the same name.
	 *
	 * @return the bookmark, or null when it could not be written
	 */
	public Bookmark putBookmark(Bitmap pageImage, String title)
	{
		File file = new File(mDir, title);
		// Example: a limit of 1,000,000 and a 2000×2000 image give scale sqrt(0.25) = 0.5, so the
		// image is stored at 1000×1000. An image at or under the limit is kept as it is.
		double scale = Math.sqrt(mLimit / (double) (pageImage.getWidth() * pageImage.getHeight()));
		Bitmap image = scale >= 1 ? pageImage : Bitmap.createScaledBitmap(pageImage, (int) (pageImage.getWidth() * scale),
				(int) (pageImage.getHeight() * scale), true);
		try(FileOutputStream out = new FileOutputStream(file))
		{
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch(Exception e)
		{
			// A partly written file is deleted so that it isn't read later as an empty bookmark.
			file.delete();
			return null;
		}
		Bookmark b = createBookmark(file);
		if(b == null) {
			file.delete();
			return null;
		}
		// Before the first load, loadData reads the whole folder, the new file among it.
		if(mBookmarks == null) {
			loadData();
		}
		else {
			synchronized(mBookmarks) {
				// Dropping the entries of the same file first keeps a rewritten bookmark from
				// appearing twice.
				dropFromLists(file);
				mBookmarks.add(0, b);
				addToDoc(mBookmarksByDoc, b);
			}
		}
		return b;
	}

	/**
	 * Deletes the bookmark's file; it leaves the lists on the next save().
	 */
	public boolean removeBookmark(Bookmark bookmark)
	{
		return bookmark != null && bookmark.getBookmarkFile().delete();
	}

	/**
	 * Deletes the issue's bookmarks.
	 */
	public boolean removeBookmarksForDoc(int docId)
	{
		DocBookmarks doc = getBookmarksByDocId(docId);
		boolean removed = false;
		// Calling getBookmarks on each pass is fine because removeBookmark deletes only files. The
		// list shrinks only in save, after the loop.
		for(int i = 0; doc != null && i < doc.getBookmarks().size(); i++) {
			removed |= removeBookmark(doc.getBookmarks().get(i));
		}
		save();
		return removed;
	}

	/**
	 * Brings the lists in step with the folder: bookmarks whose file was removed leave them.
	 */
	public void save()
	{
		if(mBookmarks == null) {
			return;
		}
		synchronized(mBookmarks) {
			dropFromLists(null);
		}
	}

	/**
	 * Takes the bookmarks of the file, or with null those whose file is gone, out of the lists.
	 */
	private void dropFromLists(File file)
	{
		List<List<Bookmark>> lists = new ArrayList<List<Bookmark>>();
		lists.add(mBookmarks);
		for(DocBookmarks doc : mBookmarksByDoc.values()) {
			lists.add(doc.getBookmarks());
		}
		for(List<Bookmark> list : lists) {
			for(Iterator<Bookmark> it = list.iterator(); it.hasNext(); ) {
				File f = it.next().getBookmarkFile();
				// With null, this removes the bookmarks whose file no longer exists; otherwise it
				// removes only those of that file. Per-issue entries left empty stay in the map.
				if(file == null ? !f.exists() : f.equals(file)) {
					it.remove();
				}
			}
		}
	}

	public DocBookmarks getBookmarksByDocId(int docId)
	{
		return mBookmarksByDoc == null ? null : mBookmarksByDoc.get(docId);
	}

	/**
	 * A copy of the bookmarks, newest first; empty until loaded.
	 */
	public List<Bookmark> getAllBookmarks()
	{
		if(mBookmarks == null) {
			return new ArrayList<Bookmark>();
		}
		synchronized(mBookmarks) {
			return new ArrayList<Bookmark>(mBookmarks);
		}
	}
}
