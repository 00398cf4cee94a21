package com.obnomex.p4p.bookmarks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The bookmarks of one issue.
 */
public class DocBookmarks
{
	private final List<Bookmark> mBookmarks = new ArrayList<Bookmark>();

	/**
	 * The ids are the callers' keys; the list keeps none of them.
	 */
	public DocBookmarks(BookmarksManager manager, int groupId, int docId, Date releaseDate)
	{
	}

	public void addBookmark(Bookmark bookmark)
	{
		mBookmarks.add(bookmark);
	}

	/**
	 * The bookmarks; removing through the list's iterator takes a bookmark out.
	 */
	public List<Bookmark> getBookmarks()
	{
		return mBookmarks;
	}
}
