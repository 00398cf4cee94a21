/*
 * Loads the remaining pages of a PPD issue into its folder, one zip per page, and stops at the
 * first page that no URL template serves. PPDPartsDownload either runs as a zip-download listener,
 * which starts it on its own thread, or is handed to a thread directly. run walks page numbers
 * from 2, loadPage tries the templates in order, and unzip writes each zip's entries into the
 * issue folder. Pages already fetched are remembered by marker files. EV_PPD_PARTS_LOADED is
 * posted with the folder only when at least one new page arrived.
 */
package com.obnomex.pdf;

import com.obnomex.events.EV;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Page-by-page downloads of PPD issues: the issue zip holds the first page only, the other pages
 * come one zip a page from the URL templates (%d is the page number from 1), the CDN's first.
 */
public class PdfPPDService
{
	/** Posted with the issue folder when its pages are loaded. */
	public static final String EV_PPD_PARTS_LOADED = "evPdfPPDPartsLoaded";

	/**
	 * Loads the pages after the first once the issue zip is complete, until a page is not there.
	 */
	public static class PPDPartsDownload implements ZipDownload.DownloadCompletedListener, Runnable
	{
		protected final File mIssueDir;
		protected final String[] mTemplates;
		protected final boolean mSecureDownload;

		/**
		 * @param startedFromReader true when the reader starts it, false when an issue download does
		 */
		public PPDPartsDownload(File issueDir, String cdnUrlTemplate, String urlTemplate, boolean secureDownload, boolean startedFromReader)
		{
			mIssueDir = issueDir;
			// The order matters: loadPage tries the CDN template first and falls back to the other
			// one. Either template may be null and is then skipped.
			mTemplates = new String[]{ cdnUrlTemplate, urlTemplate };
			mSecureDownload = secureDownload;
		}

		@Override
		public void onZipDownloadCompleted(ZipDownload download)
		{
			new Thread(this, "PPDPartsDownload").start();
		}

		@Override
		public void run()
		{
			boolean loaded = false;
			for(int page = 2; ; page++) {
				// A marker ".ppdN" is written only after page N has unzipped, so a rerun skips
				// finished pages. For example, with .ppd2 and .ppd3 present and page 5
				// unavailable, only page 4 is fetched and the loop ends at 5.
				File marker = new File(mIssueDir, ".ppd" + page);
				if(marker.exists()) {
					continue;
				}
				if(!loadPage(page)) {
					break;
				}
				try
				{
					marker.createNewFile();
				}
				catch(IOException e)
				{
					break;
				}
				loaded = true;
			}
			// No event is posted when every page was already marked or the first missing page
			// failed.
			if(loaded) {
				EV.post(EV_PPD_PARTS_LOADED, mIssueDir);
			}
		}

		private boolean loadPage(int page)
		{
			for(String template : mTemplates) {
				if(template == null) {
					continue;
				}
				String url = String.format(template, page);
				if(mSecureDownload) {
					url = url.replaceFirst("^http:", "https:");
				}
				// Any failure moves on to the next template: an HTTP error status, a network error
				// or a broken zip. False after the last template means the page is taken as
				// absent.
				try(Response r = HttpHelper.getClient().newCall(new Request.Builder().url(url).build()).execute())
				{
					if(r.isSuccessful()) {
						unzip(r.body().byteStream());
						return true;
					}
				}
				catch(Exception e)
				{
					// try the next template
				}
			}
			return false;
		}

		private void unzip(InputStream in) throws IOException
		{
			try(ZipInputStream zip = new ZipInputStream(in))
			{
				// Directory entries are skipped, and the parent folders of each file are created
				// before it is written, so nested paths in the zip land under the issue folder.
				for(ZipEntry e; (e = zip.getNextEntry()) != null; ) {
					File out = new File(mIssueDir, e.getName());
					if(e.isDirectory()) {
						continue;
					}
					out.getParentFile().mkdirs();
					try(OutputStream os = new FileOutputStream(out))
					{
						byte[] buf = new byte[32 * 1024];
						for(int n; (n = zip.read(buf)) > 0; ) {
							os.write(buf, 0, n);
						}
					}
				}
			}
		}
	}
}
