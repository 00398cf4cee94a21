/*
 * Runs the reader's jobs end to end under Robolectric. Before each test the app is launched
 * through Start, issue 1002 is downloaded on simulated Wi-Fi, and the test waits until its zip
 * directory reports status 3. The issue is then opened from MainActivity, and the PdfActivity is
 * built from the intent that was recorded. The servers start once for the class through
 * MainActivityJobsTest, and each test's app process ends after it. Pager items count the title
 * page, ad pages and spreads, while raw page indices count PDF pages from zero, so raw page 2 is
 * printed as S. 3.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.p4p.AppJobsTest;
import com.obnomex.p4p.App;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.swmh.MainActivity;
import com.obnomex.swmh.MainActivityJobsTest;
import com.obnomex.swmh.PdfAVActivity;
import com.obnomex.swmh.PdfActivity;
import com.obnomex.swmh.PdfAdvertPageFragment;
import com.obnomex.swmh.R;
import com.obnomex.swmh.SWMHApp;
import com.obnomex.swmh.Start;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.MerkzettelService;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/**
 * The reader's jobs from MainActivity under SpecApp, against the stand-ins: an issue that the app
 * downloaded opened through openPdf in PdfActivity (ad pages from the ads stand-in between its four
 * pages), its articles in PdfAVActivity, the preview; then the rules that PdfActivity holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest
{
    /**
     * The main screen; openPdf runs here and its started intents are read from it.
     */
    private MainActivity activity;
    private PdfDocument doc;
    /**
     * The current reader, replaced by every call to open.
     */
    private PdfActivity reader;
    /**
     * Kept so a test can pause, stop and destroy the reader before opening it again.
     */
    private ActivityController<PdfActivity> controller;

    @BeforeClass
    public static void standIns() throws Exception
    {
        // Starts the shared servers once for all tests of this class.
        MainActivityJobsTest.standIns();
    }

    @AfterClass
    public static void stopStandIns()
    {
        MainActivityJobsTest.stopStandIns();
    }

    @Before
    public void downloadIssue() throws Exception
    {
        // FileProvider keeps the folders of an earlier test's app
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches the private static cache. Clearing it makes later shares resolve
        // their roots against this test's files folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Marks onboarding as done before launch, so the main screen opens without it.
        SWMHApp.get().setBoardingDone(true);
        activity = Start.launch();
        // Issue 1002 from the loaded places is the one every test reads.
        doc = App.get().getState().getPdfPlaces().findDocumentById(1002);
        // on Wi-Fi, where the app downloads without asking
        MainActivityJobsTest.wifi(activity);
        App.get().downloadDoc(doc);
        // Waits until the issue's zip directory reports status 3 before any test opens it.
        AppJobsTest.waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() == 3);
    }

    @After
    public void endProcess() throws Exception
    {
        // Puts the static failure code back to -1 after the ad-failure test, so later tests load
        // ads again.
        PublisherAdView.loadErrorCode = -1;
        // Ends this test's app process the same way MainActivityJobsTest does.
        new MainActivityJobsTest().endProcess();
    }

    /** Opens the issue as the app does, with the number of pages between ads (0: the main JSON's). */
    private PdfActivity open(int rawPage, boolean preview, int pagesBetweenAds)
    {
        // openPdf returns true when it starts the reader; the intent it started is taken from the
        // shadow.
        assertTrue(activity.openPdf(doc, rawPage, preview));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        // Only a positive count replaces the ad spacing from the main JSON.
        if(pagesBetweenAds > 0)
            intent.putExtra(PdfActivity.EXTRA_PAGES_BETWEEN_ADS, pagesBetweenAds);
        // setup takes the reader through create, start and resume; idling the main looper then
        // runs the work they posted.
        controller = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return reader = controller.get();
    }

    private String text(int id)
    {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private ImageView pageView(int raw) throws InterruptedException
    {
        // Asks the fragment at the current pager item for the view of the given raw page, and
        // waits until that view has a drawable.
        ImageView view = ((PdfViewPageFragment) reader.mPagesAdapter.getFragment(reader.mPager.getCurrentItem())).getPageView(raw);
        AppJobsTest.waitFor(() -> view.getDrawable() != null);
        // A fixed 200 by 280 layout gives touch coordinates a known scale, so 100, 140 is the
        // centre of the view.
        view.layout(0, 0, 200, 280);
        return view;
    }

    private static void drag(View view, float x0, float y0, float x1, float y1)
    {
        // Sends down and up with no move in between: equal points make a tap, as the article tests
        // use, and different points a drag, as the cut test uses.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private Intent started()
    {
        // Returns and removes the next intent the reader started, or null if there is none.
        return shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void readsAnIssue() throws Exception
    {
        // Opens at raw page 2 with the main JSON's ad spacing.
        open(2, false, 0);

        // the title page, an ad page, then the other pages
        assertEquals(5, reader.mPager.getAdapter().getCount());
        // Four pages plus one ad make 5 items. Raw page 2 sits at item 3, behind the title page
        // and the ad, and the header prints it as S. 3.
        assertEquals(3, reader.mPager.getCurrentItem());
        assertEquals(doc.getName(), text(R.id.pdfTitle2));
        assertTrue(text(R.id.pdfTitle3), text(R.id.pdfTitle3).endsWith(", S. 3"));
        pageView(2);

        // Item 4 is raw page 3, printed as S. 4.
        reader.mPager.setCurrentItem(4);
        assertEquals(3, reader.getCurrRawPageIdx()[0]);
        assertTrue(text(R.id.pdfTitle3).endsWith(", S. 4"));

        // the thumbnail strip: one a page, labelled with a section where one begins, a tap opens its page
        reader.findViewById(R.id.pdfThumbsToggleBtn).performClick();
        AdapterView<?> thumbs = reader.findViewById(R.id.pdfOverlayThumbsListView);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        // One thumbnail per PDF page; the ad page gets none.
        assertEquals(4, thumbs.getChildCount());
        // Section labels arrive later, so the test waits until the third thumbnail shows Sport.
        AppJobsTest.waitFor(() -> "Sport".equals(((TextView) thumbs.getAdapter().getView(2, null, thumbs)
                .findViewById(R.id.pdfOThumbRessortTextView)).getText().toString()));
        // A page that begins no section has an empty label.
        assertEquals("", ((TextView) thumbs.getAdapter().getView(1, null, thumbs).findViewById(R.id.pdfOThumbRessortTextView)).getText().toString());
        // Tapping thumbnail 2 (raw page 2) moves the pager to item 3, past the ad, and hides the
        // strip.
        thumbs.performItemClick(thumbs.getChildAt(2), 2, 0);
        assertEquals(3, reader.mPager.getCurrentItem());
        assertEquals(View.INVISIBLE, thumbs.getVisibility());

        // opened again without a page, the reader goes back where it was left
        reader.mPager.setCurrentItem(4);
        // Destroying the reader keeps its position, so opening with page -1 goes back to item 4.
        controller.pause().stop().destroy();
        assertEquals(4, open(-1, false, 0).mPager.getCurrentItem());
    }

    private static boolean completed(ListView list)
    {
        // A search is complete once its last row starts with Suche beendet; an empty list is not
        // yet complete.
        int n = list.getAdapter().getCount();
        return n > 0 && text(list, n - 1).startsWith("Suche beendet");
    }

    private static String text(ListView list, int position)
    {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void searchesTheWordIndexAndListsTheHitsInPageOrder() throws Exception
    {
        open(0, false, 0);
        reader.findViewById(R.id.pdfOverlaySearchBtn).performClick();
        TextView edit = reader.findViewById(R.id.pdfSearchEdit);
        // The prefix harb finds every page with a word that begins with it.
        edit.setText("harb");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = reader.findViewById(R.id.pdfSearchResultsList);
        // the hits reach the list on the main thread only, with their notification
        Thread.sleep(1000);
        // The list and its adapter agree on the count, so the adapter's data never changed without
        // a notification.
        assertEquals(list.getCount(), list.getAdapter().getCount());

        AppJobsTest.waitFor(() -> completed(list));
        // One row per page with its matched words, in page order, followed by a summary row.
        assertEquals("S. 2: harbour", text(list, 0));
        assertEquals("S. 4: harbour", text(list, 1));
        assertEquals("Suche beendet: 2 Treffer", text(list, 2));

        // each word of the phrase begins a word of the page
        edit.setText("harbour wea");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppJobsTest.waitFor(() -> completed(list));
        // Only page 4 has words beginning with both harbour and wea, and its row lists both words
        // it found.
        assertEquals("S. 4: harbour, weather", text(list, 0));

        // Tapping the hit opens raw page 3 and hides the search overlay.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(3, reader.getCurrRawPageIdx()[0]);
        assertEquals(View.GONE, reader.findViewById(R.id.pdfOverlaySearchOuterLayout).getVisibility());
    }

    @Test
    public void bookmarksSharesMailsAndCutsOutAPage() throws Exception
    {
        open(2, false, 0);

        View bookmark = reader.findViewById(R.id.pdfOverlayBookmarkBtn);
        // The first tap bookmarks raw page 2 of issue 1002 and activates the button; the second
        // tap removes the bookmark again.
        bookmark.performClick();
        assertTrue(bookmark.isActivated());
        assertTrue(CloudBookmarksManager.get().hasPageBookmark(1002, 2));
        bookmark.performClick();
        assertFalse(CloudBookmarksManager.get().hasPageBookmark(1002, 2));

        // Mailing sends the rendered page as a stream. The subject holds the app title, the issue
        // name, the release date as dd.MM.yy and the printed page number.
        reader.findViewById(R.id.pdfOverlayMailPageBtn).performClick();
        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.app_title) + " " + doc.getName() + " vom "
                + new java.text.SimpleDateFormat("dd.MM.yy").format(doc.getReleaseDateFull()) + ", S. 3", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Sharing starts an outer intent whose EXTRA_INTENT is a send of a PNG.
        reader.findViewById(R.id.pdfOverlaySharePageBtn).performClick();
        assertEquals("image/png", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // cut mode: a drag over the page cuts out that rectangle
        reader.findViewById(R.id.pdfOverlayCutBtn).performClick();
        // Dragging from the corner to the centre of the 200 by 280 view cuts half the page's
        // height, so cut.png is RENDER_HEIGHT / 2 tall.
        drag(pageView(2), 0, 0, 100, 140);
        assertNotNull(started().getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(PdfViewPageFragment.RENDER_HEIGHT / 2, android.graphics.BitmapFactory.decodeFile(
                new File(reader.getFilesDir(), "pdfshare/cut.png").getPath()).getHeight());
        // Making a cut leaves cut mode.
        assertFalse(reader.getOverlayController().isCutModeActive());
    }

    @Test
    public void showsAnAdPageAfterTheTitlePage() throws Exception
    {
        open(0, false, 0);
        // Item 1 is the ad page that follows the title page.
        reader.mPager.setCurrentItem(1);
        // Runs the ad load that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        PdfAdvertPageFragment ad = (PdfAdvertPageFragment) reader.mPagesAdapter.getFragment(1);
        // The ad fragment holds the PublisherAdView as the first child of its container.
        PublisherAdView adView = (PublisherAdView) ((ViewGroup) ad.getView().findViewById(R.id.pdfAdvertContainer)).getChildAt(0);
        assertEquals(1, adView.getChildCount());
        // The ad view's only child shows text ending with the portrait exclusive ad unit.
        assertTrue(((TextView) adView.getChildAt(0)).getText().toString().endsWith(activity.getString(R.string.adsPdfAdUnitPortraitExclusive)));
        // The reader's toolbar stays hidden on an ad page.
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.pdfOverlayToolbarLayout).getVisibility());
    }

    @Test
    public void removesAnAdPageThatFailsToLoad() throws Exception
    {
        // From here on, every ad load fails with no fill.
        PublisherAdView.loadErrorCode = PublisherAdView.ERROR_CODE_NO_FILL;
        open(1, false, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // the pages after it move up
        assertEquals(4, reader.mPager.getAdapter().getCount());
        // With the ad removed, raw page 1 is item 1, right after the title page; with the ad it
        // would be item 2.
        reader.selectRawPage(1, false);
        assertEquals(1, reader.mPager.getCurrentItem());
    }

    @Test
    public void readsArticlesInTheTextView() throws Exception
    {
        open(1, false, 0);
        // A tap in the middle of raw page 1 starts the article view with media index 1 selected.
        drag(pageView(1), 100, 100, 100, 100);
        Intent intent = started();
        assertEquals(PdfAVActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(PdfArticleViewActivity.EXTRA_SELECTED_MEDIA_IDX, -1));
        // the article view binds MerkzettelService, as Android would
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(activity, MerkzettelService.class),
                Robolectric.buildService(MerkzettelService.class).create().get().onBind(null));

        // Built from the recorded intent, so its bindService receives the binder registered above.
        PdfAVActivity articles = Robolectric.buildActivity(PdfAVActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The page has three articles, and the tapped one, at index 1, is shown.
        assertEquals(3, articles.getArticleCount());
        assertEquals(1, articles.mPager.getCurrentItem());
        PdfMedia.PdfArticleJson item = (PdfMedia.PdfArticleJson) articles.mArticles.get(1);
        // Showing an article marks it read; ArticleManager is asked about an Article rebuilt from
        // the item's JSON.
        AppJobsTest.waitFor(() -> ArticleManager.get().isArticleRead(article(item)));

        String key = item.getUniqueKey();
        // The cached HTML carries the font size: 100% at first, 130% after one step up.
        assertTrue(articles.getArticleJsonLoader().getCachedArticleByUniqueId(key).getHtml(true).contains("font-size: 100%"));
        articles.layoutOnIncFontSize(null);
        assertTrue(articles.getArticleJsonLoader().getCachedArticleByUniqueId(key).getHtml(true).contains("font-size: 130%"));

        // Moving to article 0 activates the first dot of the page control.
        articles.mPager.setCurrentItem(0);
        assertTrue(articles.mPageCtrl.getChildAt(0).isActivated());
        // the font size stays for the next article view
        assertEquals(3, Robolectric.buildActivity(PdfAVActivity.class, intent).setup().get().mSize);
    }

    private Article article(PdfMedia.PdfArticleJson item)
    {
        try {
            // Rebuilds the Article for this item within this issue; a JSON error fails the test as
            // an AssertionError.
            return new Article(item.getItemJsonObject().toString(), doc.getId());
        } catch(org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sharesAndPrintsAnArticleWithReadAloudOff() throws Exception
    {
        open(1, false, 0);
        drag(pageView(1), 100, 100, 100, 100);
        PdfAVActivity articles = Robolectric.buildActivity(PdfAVActivity.class, started()).setup().get();
        // Read-aloud is off, so its option button is gone.
        assertEquals(View.GONE, articles.findViewById(R.id.pdfOverlaySpeechOptionBtn).getVisibility());

        // Sharing sends a mail whose subject contains the app title and whose text ends with the
        // article mail footer.
        articles.findViewById(R.id.pdfOverlayShareBtn).performClick();
        Intent mail = shadowOf(articles).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.getString(R.string.app_title)));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(activity.getString(R.string.sendArticleMailFooter)));

        // printing goes to Android's print framework, which Robolectric leaves out
        View print = articles.findViewById(R.id.pdfOverlayPrintOptionBtn);
        // The test only checks that the print button is visible and has a click handler.
        assertTrue(print.getVisibility() == View.VISIBLE && print.hasOnClickListeners());
    }

    @Test
    public void previewShowsItsPagesThenThePreviewDialog() throws Exception
    {
        // Downloads the issue's preview directory and waits until it reports status 3 before
        // opening in preview mode.
        ZipDir preview = App.get().getPreviewZipDirForDoc(doc);
        preview.download(false).startDownload();
        AppJobsTest.waitFor(() -> preview.getStatus() == 3);
        open(-1, true, 0);

        assertTrue(reader.isPdfPreviewMode());
        assertFalse(reader.getPreviewModeDialog().isShowing());
        // Selecting raw page 3 in the preview brings up the dialog.
        reader.selectRawPage(3, false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void limitsThePreviewToItsPages() throws Exception
    {
        assertTrue(activity.openPdf(doc, 0, false));
        // Limits the preview to two pages through the intent extra, opening the fully downloaded
        // issue.
        Intent intent = shadowOf(activity).getNextStartedActivity().putExtra(PdfReaderBaseActivity.EXTRA_PDF_PREVIEW_MAX_PAGES, 2);
        reader = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        // Only the two allowed pages get thumbnails.
        assertEquals(2, reader.getOverlayController().mThumbsAdapter.getCount());
        reader.selectRawPage(3, false);
        // Raw page 3 lies beyond the limit, so the reader stays on raw page 1 and shows the
        // dialog.
        assertEquals(1, reader.getCurrRawPageIdx()[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void placesAdPagesAndMapsPageIndicesAroundThemInPortrait() throws Exception
    {
        // With an ad after every two pages the items are title, ad, raw 1, raw 2, ad, raw 3, six
        // in all; raw page 3 is item 5.
        open(3, false, 2);

        // an ad after the title page, then after every two pages
        assertEquals(6, reader.mPager.getAdapter().getCount());
        assertEquals(5, reader.mPager.getCurrentItem());
        // Logical page 2 is at item 3.
        assertTrue(reader.selectLogicalPageIdx(new int[]{ 2 }, false));
        assertEquals(3, reader.mPager.getCurrentItem());
        // An array that starts with CUSTOM_VIEW_PAGE_ID selects the ad page at item 4, between raw
        // pages 2 and 3.
        assertTrue(reader.selectLogicalPageIdx(new int[]{ PdfReaderBaseActivity.CUSTOM_VIEW_PAGE_ID, 3, 1 }, false));
        assertEquals(4, reader.mPager.getCurrentItem());
        // Page 7 does not exist in a four-page issue, so the call returns false.
        assertFalse(reader.selectLogicalPageIdx(new int[]{ 7 }, false));
    }

    @Test
    @Config(qualifiers = "land")
    public void placesAdPagesBetweenSpreadsInLandscape() throws Exception
    {
        open(0, false, 2);

        // the title page, an ad, the spread of pages 2-3, the last page, an ad
        assertEquals(5, reader.mPager.getAdapter().getCount());
        // The ad after the last page is item 4.
        assertTrue(reader.mPages.get(4).isCustomPage());
        // Logical page 2 lands on the spread at item 2; its two page numbers are formatted as S.
        // 2-3.
        assertTrue(reader.selectLogicalPageIdx(new int[]{ 2 }, false));
        assertEquals(2, reader.mPager.getCurrentItem());
        assertEquals(2, reader.getCurrLogicalPageNo().length);
        assertEquals("S. 2-3", reader.getOverlayController().formatThumbPageIdxText(reader.getCurrLogicalPageNo()));
    }

    @Test
    public void opensAnHtml5Edition() throws Exception
    {
        File dir = App.get().getZipDirForDoc(doc);
        // An index file written into the downloaded issue makes openPdf start PdfHTML5Activity
        // instead of PdfActivity.
        Files.write(new File(dir, PdfHTML5Activity.INDEX_FILE).toPath(), "<html></html>".getBytes());
        assertTrue(activity.openPdf(doc, -1, false));
        assertEquals(PdfHTML5Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
