package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The bookmark jobs through the p4p bookmark, cloud and media classes against the platform
 * stand-in: local and cloud bookmarks set, browsed, deleted and synchronised, and the articles of
 * a downloaded issue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BookmarkJobsTest
{
	private StandInServer server;
	private PlatformServer platform;
	private App app;
	private final List<String> events = new ArrayList<String>();
	/**
	 * Kept in a field so the receiver lives as long as the test, since EV holds receivers weakly.
	 */
	private final EvReceiver receiver = (event, data) -> events.add(event);

	@Before
	public void start() throws Exception
	{
		platform = new PlatformServer(new File("stubs/data/p4p"), TestApp.COMPANY_ID, TestApp.USER, TestApp.PASSWORD, TestApp.MAIN_JSON_PATH);
		server = new StandInServer().add("/", platform).start();
		app = AppJobsTest.newProcess(server, platform);
		// A new factory gives a new CloudManager, so no cloud state carries over from an earlier
		// test in this process.
		CloudManager.setFactory(new CloudManagerFactory());
		CloudBookmarksManager.init(app);
		EV.register(CloudBookmarksManager.EV_CONTENT_UPDATED, receiver);
		assertTrue(app.initApp(true));
		// Setup is finished only when the app state exists and the cloud content has been updated
		// once.
		AppJobsTest.waitFor(() -> app.getState() != null && events.contains(CloudBookmarksManager.EV_CONTENT_UPDATED));
	}

	@After
	public void stop()
	{
		server.stop();
	}

	private PdfDocument doc(int id)
	{
		return app.getState().getPdfPlaces().findDocumentById(id);
	}

	/**
	 * The app is installed anew on the device: no local cloud file, then a sync.
	 */
	private void reinstall()
	{
		// Deleting the local cloud files and creating a new manager leaves only what the platform
		// has. The sync must succeed for the later asserts to be meaningful.
		for(File f : CloudManager.get().getDir().listFiles()) {
			f.delete();
		}
		CloudManager.setFactory(new CloudManagerFactory());
		assertTrue(CloudManager.get().sync());
	}

	private void setPlatformReachable(boolean reachable)
	{
		System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl() + (reachable ? "" : "/offline"));
		C.get = app.setupConfig();
	}

	@Test
	public void setsAndUnsetsCloudBookmarksKeptPerDevice() throws Exception
	{
		CloudBookmarksManager cloud = CloudBookmarksManager.get();
		// Group 10, document 1001, page index 2, with an image of the page.
		cloud.setPageBookmark(10, 1001, 2, Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
		// The short pause gives the AV bookmark a later time than the page bookmark, and the order
		// asserted after the reinstall depends on that.
		Thread.sleep(5);
		cloud.setAvBookmark(10, 1002, "101");

		assertTrue(cloud.hasPageBookmark(1001, 2));
		assertFalse(cloud.hasPageBookmark(1001, 1));
		assertTrue(cloud.hasAvBookmark(10, 1002, "101"));
		CloudBookmark page = cloud.getBookmarksForPdf(1001).get(0);
		assertTrue(page.isImageBased());
		// The raw page number is the index plus one: index 2 gives 3.
		assertEquals(3, page.getRawPageNo());
		assertTrue(page.getDataFile().length() > 0);
		assertEquals(doc(1001).getReleaseDateFull(), page.getPdfReleaseDate());

		assertTrue(CloudManager.get().sync());
		reinstall();
		// After the reinstall the later AV bookmark comes first. The page bookmark keeps its
		// document and index, but its image file is not restored.
		List<CloudBookmark> all = cloud.getAllBookmarks(false);
		assertEquals(2, all.size());
		assertEquals(CloudBookmark.TYPE_AV_BOOKMARK, all.get(0).getType());
		assertEquals(1001, all.get(1).getPdfDocument().getId());
		assertEquals(2, all.get(1).getRawPageIdx());
		assertFalse(all.get(1).getDataFile().exists());

		cloud.unsetPageBookmark(1001, 2);
		assertFalse(cloud.hasPageBookmark(1001, 2));
		// Passing true also counts the bookmark that was just unset, so the count stays at 2 until
		// a sync has gone through.
		assertEquals(2, cloud.getAllBookmarks(true).size());
		cloud.synchronize();
		// synchronize finishes in the background, so the test waits until the deleted entry is
		// gone.
		AppJobsTest.waitFor(() -> cloud.getAllBookmarks(true).size() == 1);

		// Removes the AV bookmark, the only one left, which is why the list after the next
		// reinstall is empty.
		cloud.removeAllForPdf(1002);
		assertFalse(cloud.hasAvBookmark(10, 1002, "101"));
		assertTrue(CloudManager.get().sync());
		reinstall();
		assertTrue(cloud.getAllBookmarks(true).isEmpty());
	}

	@Test
	public void deletedCloudBookmarksStayDeletedUntilThePlatformHasThem() throws Exception
	{
		CloudBookmarksManager cloud = CloudBookmarksManager.get();
		cloud.setAvBookmark(10, 1001, "101");
		cloud.setAvBookmark(10, 1001, "a-102");
		assertTrue(CloudManager.get().sync());

		setPlatformReachable(false);
		cloud.getBookmarksForPdf(1001).get(0).delete();
		CloudManager.get().saveLocal();
		// The deletion is saved locally, but sync fails while the platform is unreachable.
		assertFalse(CloudManager.get().sync());
		// the app starts again
		CloudManager.setFactory(new CloudManagerFactory());
		assertEquals(1, cloud.getAllBookmarks(false).size());
		assertEquals(2, cloud.getAllBookmarks(true).size());

		setPlatformReachable(true);
		assertTrue(CloudManager.get().sync());
		reinstall();
		assertEquals(1, cloud.getAllBookmarks(true).size());
	}

	@Test
	public void mergesTheLocalListWithThePlatformsList() throws Exception
	{
		CloudBookmarksManager cloud = CloudBookmarksManager.get();
		cloud.setAvBookmark(10, 1001, "101");
		assertTrue(CloudManager.get().sync());
		for(File f : CloudManager.get().getDir().listFiles()) {
			f.delete();
		}
		CloudManager.setFactory(new CloudManagerFactory());

		// Like a reinstall, but without a sync, so the local list starts empty while the platform
		// still has the first bookmark.
		setPlatformReachable(false);
		cloud.setAvBookmark(20, 2001, "7");
		assertFalse(CloudManager.get().sync());
		// The failed sync brings nothing from the platform, so only the bookmark added offline is
		// known.
		assertEquals(1, cloud.getAllBookmarks(true).size());

		setPlatformReachable(true);
		// The successful sync merges both lists: the platform's bookmark and the one added offline
		// are both present.
		assertTrue(CloudManager.get().sync());
		assertTrue(cloud.hasAvBookmark(10, 1001, "101"));
		assertTrue(cloud.hasAvBookmark(20, 2001, "7"));
	}

	private BookmarksManager localBookmarks()
	{
		// Bookmarks live in ".bookmarks" under the external files directory, and stored images are
		// limited to 204800 pixels.
		assertTrue(BookmarksManager.init(app.getExternalFilesDir(null), ".bookmarks", 204800));
		assertTrue(BookmarksManager.get().loadData());
		return BookmarksManager.get();
	}

	private String name(PdfDocument doc, int page)
	{
		// The name encodes group, document id, release time in milliseconds and page index.
		return BookmarksManager.genFileName(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull().getTime(), page);
	}

	@Test
	public void browsesAndDeletesLocalPageBookmarks() throws Exception
	{
		BookmarksManager bookmarks = localBookmarks();
		Bitmap page = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888);
		Bookmark first = bookmarks.putBookmark(page, name(doc(1001), 0));
		// Dating the first file 60 seconds back makes it older, so the bookmark for 1002 is listed
		// first.
		first.getBookmarkFile().setLastModified(System.currentTimeMillis() - 60000);
		bookmarks.putBookmark(page, name(doc(1002), 3));

		assertTrue(bookmarks.loadData(app.getState()));
		List<Bookmark> all = bookmarks.getAllBookmarks();
		assertEquals(2, all.size());
		assertEquals(1002, all.get(0).getPdfDocument().getId());
		assertEquals(3, all.get(0).getPageIdx());
		Bitmap stored = BitmapFactory.decodeFile(first.getBookmarkFile().getPath());
		// The 1000 by 1400 page has 1,400,000 pixels, so it must be stored scaled down to at most
		// 204800.
		assertTrue(stored.getWidth() * stored.getHeight() <= 204800);
		assertEquals(1, bookmarks.getBookmarksByDocId(1001).getBookmarks().size());

		assertTrue(bookmarks.removeBookmark(all.get(0)));
		bookmarks.save();
		assertEquals(1, bookmarks.getAllBookmarks().size());
		assertTrue(bookmarks.getBookmarksByDocId(1002).getBookmarks().isEmpty());
	}

	@Test
	public void bookmarkFileNamesRoundTripAndForeignFilesAreSkipped() throws Exception
	{
		BookmarksManager bookmarks = localBookmarks();
		String name = BookmarksManager.genFileName(10, 1001, 1600000000000L, 12);
		// genFileName gives this fixed name for these inputs; the assert guards the format against
		// changes.
		assertEquals(".a_rt_kf12ot8g_c", name);
		new File(app.getExternalFilesDir(null), ".bookmarks/" + name).createNewFile();
		// A name with an extra suffix and a file with an unrelated name are both in the folder,
		// and neither may be loaded as a bookmark.
		new File(app.getExternalFilesDir(null), ".bookmarks/" + name + "_article").createNewFile();
		new File(app.getExternalFilesDir(null), ".bookmarks/notes.txt").createNewFile();

		assertTrue(bookmarks.loadData());

		assertEquals(1, bookmarks.getAllBookmarks().size());
		Bookmark b = bookmarks.getAllBookmarks().get(0);
		assertEquals(10, b.getGroupId());
		assertEquals(1001, b.getIssueId());
		assertEquals(1600000000000L, b.getReleaseDate().getTime());
		assertEquals(12, b.getPageIdx());
		// The year and month are derived from the release time encoded in the name.
		assertEquals(2020, b.getYear());
		assertEquals(8, b.getMonth());
	}

	@Test
	public void bookmarksOfADeletedIssue() throws Exception
	{
		BookmarksManager bookmarks = localBookmarks();
		Bitmap page = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bookmarks.putBookmark(page, name(doc(1001), 0));
		bookmarks.putBookmark(page, name(doc(1001), 1));
		bookmarks.putBookmark(page, name(doc(1002), 0));
		// Document 999 is not in the app state, so this bookmark has no document.
		Bookmark gone = bookmarks.putBookmark(page, BookmarksManager.genFileName(10, 999, 0, 0));

		assertTrue(bookmarks.removeBookmarksForDoc(1001));

		assertEquals(2, bookmarks.getAllBookmarks().size());
		assertTrue(bookmarks.getBookmarksByDocId(1001).getBookmarks().isEmpty());
		assertNull(gone.getPdfDocument());
		assertTrue(bookmarks.loadData());
		// Reloading from disk still finds 2 bookmarks, so removeBookmarksForDoc also deleted the
		// files.
		assertEquals(2, bookmarks.getAllBookmarks().size());
	}

	@Test
	public void listsTheArticlesOfAPageOfADownloadedIssue() throws Exception
	{
		PdfMediaManager.init(new File(app.getExternalFilesDir(null), ".zips"));
		PdfDocument doc = doc(1001);
		// Before the download there is no media for the document.
		assertNull(PdfMediaManager.getPdfMedia(doc));
		ZipDir zip = app.getZipDirForDoc(doc);
		assertTrue(app.downloadDoc(doc));
		// Waits for the zip status the test treats as a finished download.
		AppJobsTest.waitFor(() -> zip.getStatus() == 3);

		PdfMedia media = PdfMediaManager.getPdfMedia(doc);
		assertEquals(4, media.getPagesCount());
		assertTrue(media.getMediaForPage(3).isEmpty());
		// The issue has 4 pages: index 3 has an empty list, while index 4 is out of range and
		// gives null.
		assertNull(media.getMediaForPage(4));
		List<PdfMedia.PdfMediaItem> items = new ArrayList<PdfMedia.PdfMediaItem>(media.getMediaForPage(0));
		assertEquals(1, items.size());
		PdfMedia.PdfArticleJson first = (PdfMedia.PdfArticleJson) items.get(0);
		assertEquals(101, first.getArticleRmId());
		assertEquals("Town hall opens", first.getContent("title"));
		assertEquals("Local", first.getItemJsonObject().optString("category"));
		// The unique key joins the document id and article id: "1001_101".
		assertEquals("1001_101", first.getUniqueKey());
		PdfMedia.PdfArticleJson second = (PdfMedia.PdfArticleJson) media.getMediaForPage(1).get(0);
		assertEquals(2, second.getPageNo());
		assertEquals("a-102", second.getArticleStringId());
		assertNull(second.getContent("subtitle"));
		try
		{
			// "a-102" is not numeric, so the numeric id cannot be read and the string id has to be
			// used.
			second.getArticleRmId();
			throw new AssertionError("not a number");
		}
		catch(NumberFormatException e)
		{
			// the string id is used
		}
		items.add(second);

		PdfArticleJsonHtmlLoader loader = new PdfArticleJsonHtmlLoader(new File("src/main/assets/pdf_av_template"), zip,
				new String[]{ "100%", "120%" });
		// The last argument selects from the font sizes given above: index 1 gives "120%", which
		// the page must contain.
		loader.loadToWebView(first, new WebView(app), 1);
		String page = loader.getCachedArticleByUniqueId("1001_101").getHtml(true);
		assertTrue(page.contains("font-size: 120%") && page.contains("<h1>Town hall opens</h1><h2>A new building</h2><img src=\"townhall.png\"/>"));
		// getHtml(false) gives only the article fragment, without the surrounding page.
		assertFalse(loader.getCachedArticleByUniqueId("1001_101").getHtml(false).contains("<html>"));

		PdfMediaItemArticleTimeTracker tracker = new PdfMediaItemArticleTimeTracker(items, 1001);
		tracker.articleShown(0);
		// The first article has been shown for 5 seconds on the shadow clock when the second one
		// is shown, which ends the time measured for the first.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		tracker.articleShown(1);
		AppJobsTest.waitFor(() -> !platform.getArticleReports().isEmpty());
		// The lookaheads match the article, document and seconds parameters in any order within
		// the report.
		assertTrue(platform.getArticleReports().get(0).matches("(?=.*article=101)(?=.*document=1001)(?=.*seconds=5).*"));
	}
}
