/*
 * Parses a bookmark file's name into its issue's group, id, release date and page, and serves them
 * together with the file itself. Two times are kept apart: getTimestamp, the file's modification
 * time, orders the manager's list, while getTime, the release date, is what DateOrdered sorts by.
 * Subclasses with longer names override getFileNameParts, and the first four parts are always
 * parsed the same way.
 */
package com.obnomex.p4p.bookmarks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

/**
 * One bookmark: a file of the bookmarks folder whose name holds its issue's group, id and release
 * date and its page, each in base 36 (BookmarksManager.genFileName). A page bookmark's file holds
 * the page image as PNG, empty until the image is there.
 */
public class Bookmark implements DateOrdered
{
	protected File mFile;
	protected BookmarksManager mManager;
	protected int mGroupId;
	protected int mIssueId;
	protected long mReleaseDate;
	protected int mPageIdx;

	/**
	 * Throws IllegalArgumentException or NumberFormatException for a file that is no bookmark of
	 * this kind.
	 */
	public Bookmark(File f, BookmarksManager manager)
	{
		mFile = f;
		mManager = manager;
		// An empty name makes substring throw. That and a bad base-36 part are RuntimeExceptions,
		// which BookmarksManager.createBookmark turns into null.
		String[] parts = f.getName().substring(1).split("_");
		if(!f.getName().startsWith(".") || parts.length != getFileNameParts()) {
			throw new IllegalArgumentException(f.getName());
		}
		// Example: ".5_2s_0_c" gives group 5, issue 100 (2·36+28), release date 0 and page 12.
		mGroupId = Integer.parseInt(parts[0], 36);
		mIssueId = Integer.parseInt(parts[1], 36);
		mReleaseDate = Long.parseLong(parts[2], 36);
		mPageIdx = Integer.parseInt(parts[3], 36);
	}

	/**
	 * The number of the name's parts.
	 */
	protected int getFileNameParts()
	{
		return 4;
	}

	public String getFileName()
	{
		return mFile.getName();
	}

	/**
	 * Writes the bookmark's content to the file.
	 */
	public void saveToFile(File f) throws Exception
	{
		// Replaces f if it exists; the bookmark's own file stays where it is.
		Files.copy(mFile.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public int getGroupId()
	{
		return mGroupId;
	}

	public int getIssueId()
	{
		return mIssueId;
	}

	public int getPageIdx()
	{
		return mPageIdx;
	}

	public Date getReleaseDate()
	{
		return new Date(mReleaseDate);
	}

	public File getBookmarkFile()
	{
		return mFile;
	}

	/**
	 * When the bookmark was made: its file's time.
	 */
	public long getTimestamp()
	{
		return mFile.lastModified();
	}

	/**
	 * The issue from the platform's places, else from the archive; null when neither has it.
	 */
	public PdfDocument getPdfDocument()
	{
		return App.get().archive() != null ? App.get().archive().getDocument(mIssueId) : null;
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

	@Override
	public String toString()
	{
		return getFileName();
	}
}
