/*
 * Caches parsed media per issue folder in a static map. The key joins the folder path with the
 * media file's last-modified time, so a rewritten media.json gets a new key and is parsed again.
 * init must run first to create the zips folder and empty the cache; the methods that touch the
 * map are synchronized.
 */
package com.obnomex.p4p.pdfmedia;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the media of the downloaded issues, which are unpacked below the zips folder, and keeps each
 * one until its issue folder changes.
 */
public final class PdfMediaManager
{
	private static final Map<String, PdfMedia> sMedia = new HashMap<String, PdfMedia>();

	private PdfMediaManager()
	{
	}

	/**
	 * Sets up the folder that holds the unpacked issues and forgets the media opened so far.
	 */
	public static synchronized void init(File zipsDir)
	{
		zipsDir.mkdirs();
		sMedia.clear();
	}

	/**
	 * The media of the issue folder, read again when its media file has changed.
	 */
	public static synchronized PdfMedia getPdfMedia(File pdfDir)
	{
		// A key looks like /x/zips/12@1700000000000, and a missing file gives lastModified 0, so
		// its key ends in @0. Entries are only removed by init, so each change of the file adds a
		// new entry.
		String key = pdfDir.getAbsolutePath() + "@" + new File(pdfDir, PdfMedia.MEDIA_FILE).lastModified();
		PdfMedia media = sMedia.get(key);
		if(media == null) {
			media = new PdfMedia(pdfDir);
			sMedia.put(key, media);
		}
		return media;
	}

	/**
	 * The media of the issue, or null while it is not downloaded.
	 */
	public static PdfMedia getPdfMedia(PdfDocument doc)
	{
		ZipDir zipDir = App.get().getZipDirForDoc(doc);
		// Reads the media only when the status is 3; any other status gives null.
		return zipDir.getStatus() == 3 ? getPdfMedia(zipDir.getDir()) : null;
	}
}
