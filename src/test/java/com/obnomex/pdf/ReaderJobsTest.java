package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.TestApp;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The page reader's jobs on an issue of the platform stand-in, opened as the app opens it: read
 * (open at a page, swipe, thumbnails), read its articles in the text view, search through the word
 * index, bookmark, share, mail and cut out a page, an HTML5 edition; then its rules (an ad page that
 * is removed, spreads in landscape, the preview's page limit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ReaderJobsTest
{
	private StandInServer server;
	private Screen screen;
	private PdfDocument doc;
	/** EV holds its receivers weakly. */
	private EvReceiver initDone;

	/** The app's screen that opens issues. */
	public static class Screen extends P4PActivity
	{
		@Override
		public boolean openPdf(PdfDocument doc, int pageIdx, boolean previewOrNewGallery)
		{
			return preparePdfOpener(doc, pageIdx, previewOrNewGallery).open();
		}
	}

	/** The app's reader. */
	public static class Reader extends PdfReaderActivity
	{
	}

	/** An ad page. */
	public static class AdPage extends PageFragment
	{
	}

	/** A reader with an ad page after the title page. */
	public static class ReaderWithAd extends Reader
	{
		@Override
		protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib libInstance)
		{
			List<PdfViewPage> pages = super.pdfProcessPagesForPortrait(libInstance);
			pages.add(1, new PdfViewPage(1, new int[]{ 0 }, 1));
			return pages;
		}

		@Override
		protected PageFragment getCustomFragment(int position, PdfViewPage page)
		{
			PageFragment ad = new AdPage();
			Bundle args = new Bundle();
			args.putInt(PageFragment.ARG_PAGE_FRAGMENT_IDX, position);
			ad.setArguments(args);
			return ad;
		}
	}

	/** The app's article view. */
	public static class Articles extends PdfArticleViewActivity
	{
	}

	@Before
	public void openIssue() throws Exception
	{
		PlatformServer platform = new PlatformServer(new File("stubs/data/p4p"), 7, "p4ptest", "secret", "/app/main.json");
		server = new StandInServer().add("/", platform).start();
		platform.setBaseUrl(server.getBaseUrl());
		System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl());
		Field settings = Settings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);
		// FileProvider keeps the folders of an earlier test's app
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		App app = App.get();
		Method setupConfig = App.class.getDeclaredMethod("setupConfig");
		setupConfig.setAccessible(true);
		C.get = (C) setupConfig.invoke(app);
		BookmarksManager.init(app.getFilesDir(), ".bookmarks", 204800);
		PdfReader.Initializer initer = new PdfReader.Initializer(app, Reader.class);
		initer.setPdfArticleViewActivityClass(Articles.class);
		initer.setHtml5ActivityClass(PdfHTML5Activity.class);
		initer.init();
		boolean[] done = { false };
		initDone = (event, data) -> done[0] = true;
		EV.register(App.EV_APP_INIT_DONE, initDone);
		app.initApp(true);
		waitFor(() -> done[0]);
		doc = app.getState().getPdfPlaces().findDocumentById(1002);
		ZipDir zip = app.getZipDirForDoc(doc);
		app.downloadDoc(doc);
		waitFor(() -> zip.getStatus() == 3);
		screen = Robolectric.buildActivity(Screen.class).setup().get();
	}

	@After
	public void stopPlatform()
	{
		server.stop();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while(!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private ActivityController<Reader> controller;

	private Reader open(int rawPage, int previewPages)
	{
		assertTrue(screen.openPdf(doc, rawPage, false));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		intent.putExtra(PdfReaderBaseActivity.EXTRA_PDF_PREVIEW_MAX_PAGES, previewPages);
		controller = Robolectric.buildActivity(Reader.class, intent).setup();
		return controller.get();
	}

	private static Intent started(Reader reader)
	{
		return shadowOf(reader).getNextStartedActivity();
	}

	@Test
	public void readsAnIssue() throws Exception
	{
		Reader reader = open(1, -1);

		assertEquals(4, reader.getAllPdfRawPages().length);
		assertEquals(1, reader.mPager.getCurrentItem());
		assertEquals(doc.getName(), ((TextView) reader.findViewById(R.id.pdfTitle2)).getText().toString());
		PdfViewPageFragment page = (PdfViewPageFragment) reader.mPagesAdapter.getFragment(1);
		waitFor(() -> page.getPageView(1).getDrawable() != null);

		reader.mPager.setCurrentItem(2);
		assertEquals(2, reader.getCurrRawPageIdx()[0]);
		assertEquals(3, reader.getCurrLogicalPageNo()[0]);

		// the thumbnail strip: one a page, labelled, a tap opens its page
		AdapterView<?> thumbs = reader.findViewById(R.id.pdfOverlayThumbsListView);
		assertEquals(4, thumbs.getChildCount());
		thumbs.performItemClick(thumbs.getChildAt(0), 0, 0);
		assertEquals(0, reader.mPager.getCurrentItem());
		View thumb = thumbs.getChildAt(3);
		assertEquals("S. 4", ((TextView) thumb.findViewById(R.id.pdfOThumbPageTextView)).getText().toString());
		waitFor(() -> ((ImageView) thumb.findViewById(R.id.pdfOThumbImageView)).getDrawable() != null);

		// opened again without a page, the reader goes back where it was left
		reader.mPager.setCurrentItem(3);
		controller.pause().stop().destroy();
		assertEquals(3, open(-1, -1).mPager.getCurrentItem());
	}

	private static void drag(View view, float x0, float y0, float x1, float y1)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private ImageView pageView(Reader reader, int raw) throws InterruptedException
	{
		ImageView view = ((PdfViewPageFragment) reader.mPagesAdapter.getFragment(reader.mPager.getCurrentItem())).getPageView(raw);
		waitFor(() -> view.getDrawable() != null);
		view.layout(0, 0, 200, 280);
		return view;
	}

	@Test
	public void readsArticlesInTheTextView() throws Exception
	{
		Reader reader = open(1, -1);
		drag(pageView(reader, 1), 100, 100, 100, 100);
		Intent intent = started(reader);
		assertEquals(1, intent.getIntExtra(PdfArticleViewActivity.EXTRA_SELECTED_MEDIA_IDX, -1));

		Articles articles = Robolectric.buildActivity(Articles.class, intent).setup().get();
		assertEquals(3, articles.getArticleCount());
		assertEquals(1, articles.mPager.getCurrentItem());
		String key = ((PdfMedia.PdfArticleJson) articles.mArticles.get(1)).getUniqueKey();
		assertTrue(articles.getArticleJsonLoader().getCachedArticleByUniqueId(key).getHtml(true).contains("font-size: 100%"));

		articles.layoutOnIncFontSize(null);
		assertTrue(articles.getArticleJsonLoader().getCachedArticleByUniqueId(key).getHtml(true).contains("font-size: 130%"));
		articles.layoutOnIncFontSize(null);
		assertEquals(2, articles.mSize);

		articles.mPager.setCurrentItem(0);
		assertTrue(articles.mPageCtrl.getChildAt(0).isActivated());
		// the font size stays for the next article view
		assertEquals(2, Robolectric.buildActivity(Articles.class, intent).setup().get().mSize);
	}

	@Test
	public void searchesTheWordIndex() throws Exception
	{
		Reader reader = open(0, -1);
		reader.findViewById(R.id.pdfOverlaySearchBtn).performClick();
		TextView edit = reader.findViewById(R.id.pdfSearchEdit);
		edit.setText("harb");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = reader.findViewById(R.id.pdfSearchResultsList);

		// the hits in page order, then the status row
		waitFor(() -> completed(list));
		assertEquals("S. 2: harbour", text(list, 0));
		assertEquals("S. 4: harbour", text(list, 1));
		assertEquals("Suche beendet: 2 Treffer", text(list, 2));

		// each word of the phrase begins a word of the page
		edit.setText("harbour wea");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> completed(list));
		assertEquals("S. 4: harbour, weather", text(list, 0));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(3, reader.mPager.getCurrentItem());
		assertEquals(View.GONE, reader.findViewById(R.id.pdfOverlaySearchOuterLayout).getVisibility());
	}

	private static boolean completed(ListView list)
	{
		int n = list.getAdapter().getCount();
		return n > 0 && text(list, n - 1).startsWith("Suche beendet");
	}

	private static String text(ListView list, int position)
	{
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void bookmarksSharesMailsAndCutsOutAPage() throws Exception
	{
		Reader reader = open(2, -1);

		View bookmark = reader.findViewById(R.id.pdfOverlayBookmarkBtn);
		bookmark.performClick();
		assertTrue(bookmark.isActivated());
		assertEquals(2, BookmarksManager.get().getBookmarksByDocId(1002).getBookmarks().get(0).getPageIdx());
		bookmark.performClick();
		assertFalse(reader.getOverlayController().hasBookmark(new int[]{ 2 }));

		reader.findViewById(R.id.pdfOverlayMailPageBtn).performClick();
		Intent mail = started(reader);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(doc.getName() + ", S. 3", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(reader.getFilesDir(), "pdfshare/page.png").length() > 0);

		reader.findViewById(R.id.pdfOverlaySharePageBtn).performClick();
		Intent share = started(reader).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());

		// cut mode: a drag over the page cuts out that rectangle
		reader.findViewById(R.id.pdfOverlayCutBtn).performClick();
		assertTrue(reader.getOverlayController().isCutModeActive());
		drag(pageView(reader, 2), 0, 0, 100, 140);
		assertNotNull(started(reader).getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals(PdfViewPageFragment.RENDER_HEIGHT / 2, android.graphics.BitmapFactory.decodeFile(
				new File(reader.getFilesDir(), "pdfshare/cut.png").getPath()).getHeight());
		assertFalse(reader.getOverlayController().isCutModeActive());
	}

	@Test
	public void removesAnAdPageThatFailsToLoad() throws Exception
	{
		assertTrue(screen.openPdf(doc, 1, false));
		Intent intent = shadowOf(screen).getNextStartedActivity().setClass(screen, ReaderWithAd.class);
		Reader reader = Robolectric.buildActivity(ReaderWithAd.class, intent).setup().get();

		// the raw page follows the ad page
		assertEquals(2, reader.mPager.getCurrentItem());
		reader.mPager.setCurrentItem(1);
		PageFragment ad = (PageFragment) reader.mPagesAdapter.getFragment(1);
		assertTrue(ad.getViewPage().isCustomPage());
		assertEquals(0, ad.getViewPage().getCustomPageData());

		reader.removePage(ad.getViewPage());
		reader.notifyPagesDataChanged();
		assertEquals(4, reader.mPager.getAdapter().getCount());
		reader.selectRawPage(1, false);
		assertEquals(1, reader.mPager.getCurrentItem());
		assertEquals(1, ((PdfViewPageFragment) reader.mPagesAdapter.getFragment(1)).getViewPage().getRawPageIdx()[0]);
	}

	@Test
	public void opensAnHtml5Edition() throws Exception
	{
		File dir = new File(App.get().getFilesDir(), "html5");
		dir.mkdirs();
		Files.write(new File(dir, PdfHTML5Activity.INDEX_FILE).toPath(), "<html></html>".getBytes());
		assertTrue(new PdfReader.Opener(screen, dir.getPath()).open());
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(PdfHTML5Activity.class.getName(), intent.getComponent().getClassName());

		PdfHTML5Activity html5 = Robolectric.buildActivity(PdfHTML5Activity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) html5.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("html5/index.html"));
		assertFalse(new PdfReader.Opener(screen, new File(dir, "missing").getPath()).open());
	}

	@Test
	@Config(qualifiers = "land")
	public void showsSpreadsInLandscape() throws Exception
	{
		Reader reader = open(0, -1);

		assertEquals(3, reader.mPages.size());
		assertTrue(reader.selectLogicalPageIdx(new int[]{ 2 }, false));
		assertEquals(1, reader.mPager.getCurrentItem());
		assertEquals(2, reader.getCurrLogicalPageNo().length);
		assertEquals("S. 2-3", reader.getOverlayController().formatThumbPageIdxText(reader.getCurrLogicalPageNo()));
		assertEquals(3, reader.mPages.get(2).getRawPageIdx()[0]);
	}

	@Test
	public void limitsThePreviewToItsPages() throws Exception
	{
		Reader reader = open(0, 2);

		assertEquals(2, reader.getOverlayController().mThumbsAdapter.getCount());
		assertFalse(reader.getPreviewModeDialog().isShowing());
		reader.selectRawPage(3, false);
		assertEquals(1, reader.mPager.getCurrentItem());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
