package com.obnomex.swmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.obnomex.swmh.MainActivityJobsTest.tapItem;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.AppJobsTest;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.standin.AccountServer;
import com.obnomex.standin.ArticleSearchServer;
import com.obnomex.standin.BookmarkServer;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;
import com.obnomex.standin.TopicMonitorServer;
import com.obnomex.swmh.themenmonitor.ThemenArticlesFragment;
import com.obnomex.swmh.themenmonitor.ThemenFragment;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.ArticleBookmark;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.MerkzettelManager;
import com.obnomex.swmh.xmlfeatures.Theme;
import com.obnomex.swmh.xmlfeatures.ThemenMonitorManager;
import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs of article bookmarks, article search and topics from MainActivity under SpecApp, against
 * the stand-ins as Start starts them, the bookmark service here with a switch that takes it offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleFeaturesJobsTest
{
    private static StandInServer server;
    /**
     * Set on the test thread and read on the server's handler thread for every /bookmarks request;
     * start() resets it.
     */
    private static boolean offline;
    /** Requests to change bookmarks that the switch refused. */
    private static int refused;
    /**
     * Number of tests started so far. Each start() increments it first, so the ids run
     * app-id-0001, app-id-0002, and the tenth is app-id-00010.
     */
    private static int started;
    /** An app id of its own for each test, as the stand-ins keep their data for the class. */
    private String appId;
    private MainActivity activity;

    @BeforeClass
    public static void standIns() throws Exception
    {
        File data = new File("stubs/data/p4p");
        PlatformServer platform = new PlatformServer(data, 1, "app", "app-password-placeholder", "/main.json");
        BookmarkServer bookmarks = new BookmarkServer(platform);
        server = new StandInServer().add("/", platform)
                .add(String.format(Platform.PATH_ACCOUNT, 1, ""), new AccountServer(data, "app", "app-password-placeholder"))
                .add("/bookmarks", ex -> {
                    if(offline) {
                        // Only POSTs count, so a test can tell that an attempted change reached
                        // the service by waiting for refused to rise.
                        refused += ex.getRequestMethod().equals("POST") ? 1 : 0;
                        // A length of -1 sends headers with no body, and close ends the exchange
                        // so the client sees the 503 at once.
                        ex.sendResponseHeaders(503, -1);
                        ex.close();
                    }
                    else
                        bookmarks.handle(ex);
                }).add("/topics", new TopicMonitorServer(data, platform))
                .add("/articles", new ArticleSearchServer(data, platform)).start();
        // The platform and the app are both pointed at the started server's base URL, which only
        // exists once start() has run.
        platform.setBaseUrl(server.getBaseUrl());
        System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl());
    }

    @Before
    public void start() throws Exception
    {
        // A fresh id per test keeps the bookmarks and topics that earlier tests stored on the
        // shared servers out of this test's lists.
        appId = "app-id-000" + ++started;
        // the search screen keeps its last results in the process, which the tests share
        SearchFragment.mArticles = null;
        // Reset here so a test that ended while offline does not leave the next one offline.
        offline = false;
        SWMHApp.get().setBoardingDone(true);
        activity = Start.launch();
    }

    /** The process ends, as MainActivityJobsTest ends it. */
    @After
    public void endProcess() throws Exception
    {
        new MainActivityJobsTest().endProcess();
    }

    @AfterClass
    public static void stop()
    {
        server.stop();
    }

    private static void idle()
    {
        // Runs every task queued on the main looper, so work posted by clicks and pending fragment
        // transactions finish before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void confirm()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String post(String path, String... kv)
    {
        Map<String, String> form = new HashMap<String, String>();
        // kv alternates keys and values: ("action","add","appid",id) gives {action=add, appid=id}.
        // An odd count throws ArrayIndexOutOfBoundsException at the last key.
        for(int i = 0; i < kv.length; i += 2)
            form.put(kv[i], kv[i + 1]);
        return HttpHelper.RequestPost(server.getBaseUrl() + path, form).getContent();
    }

    private void bookmarkOnAnotherDevice(int doc, String article)
    {
        // Writes straight to the bookmark service under the test's app id, as another linked
        // device would; the app sees the bookmark only on its next sync.
        assertTrue(post("/bookmarks", "action", "add", "appid", appId, "bookmarks",
                "{\"bookmarks\":[{\"document\":" + doc + ",\"page\":1,\"article\":\"" + article + "\"}]}").contains("ok"));
    }

    /** Gets the free Sunday issue as the buy button does. */
    private PdfDocument sundayIssue() throws Exception
    {
        // Switched to Wi-Fi first, as the other jobs tests do, since downloads wait on
        // Robolectric's mobile data.
        MainActivityJobsTest.wifi(activity);
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(2001);
        activity.buy(null, doc);
        // Access appears only after the buy flow has gone through asynchronously, so the helper
        // waits for it before returning.
        AppJobsTest.waitFor(() -> App.get().abo().hasDocAccess(doc));
        return doc;
    }

    private static String item(JSONArray items, int i) throws Exception
    {
        // Each entry of a stored bookmark list keeps its article id under articleStr.
        return items.getJSONObject(i).getString("articleStr");
    }

    @Test
    public void searchRefusesOneCharacterShowsEachArticleOnceAndOpensOnlyReadableOnes() throws Exception
    {
        activity.gotoSearchFragment(null);
        idle();
        SearchFragment search = (SearchFragment) activity.getCurrentFragment();
        EditText phrase = activity.findViewById(R.id.searchFragmentPhraseEdit);
        // A one-character phrase starts no search, so progress is already false right after the
        // action.
        phrase.setText("t");
        phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(search.mIsProgress);

        // in five issues of the region and in the Sunday issue; without access, the region's copy
        phrase.setText("town hall");
        phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppJobsTest.waitFor(() -> !search.mIsProgress);
        ListView list = activity.findViewById(R.id.searchResultList);
        // Only one row, although the article is in six issues: the duplicates collapse to one
        // copy, and without access the kept copy is the region's, group 10.
        assertEquals(1, list.getCount());
        assertEquals(10, ((Article) list.getAdapter().getItem(0)).getPdfDocument().getGroupId());
        tapItem(list, 0);
        assertTrue(activity.getBuyFragment().isAdded());
        // The buy screen is removed again so later taps reach the result list.
        activity.getSupportFragmentManager().beginTransaction().remove(activity.getBuyFragment()).commitNow();

        // with the Sunday issue, its copy is the one that can be read
        sundayIssue();
        phrase.setText("town hall");
        phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppJobsTest.waitFor(() -> !search.mIsProgress);
        Article found = (Article) list.getAdapter().getItem(0);
        // With access to 2001, the readable Sunday copy is now the one kept.
        assertEquals(2001, found.getPdfDocumentId());
        // Tapping opens the reader only once the article counts as valid, and its data may still
        // be loading.
        AppJobsTest.waitFor(() -> ArticleManager.get().isArticleValid(found, true));
        tapItem(list, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfAVActivity.class.getName(), view.getComponent().getClassName());

        // a search started before the last one returned shows only its own results, here none
        for(String s : new String[]{ "town hall", "xqzvw" }) {
            phrase.setText(s);
            phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        AppJobsTest.waitFor(() -> !search.mIsProgress);
        assertEquals(0, list.getCount());
    }

    private final List<Bookmark> thumbs = new ArrayList<Bookmark>();
    /**
     * Collects what MerkzettelManager passes to its listener; the page bookmark's thumbnail
     * arriving is seen as a non-empty list.
     */
    private final MerkzettelManager.MerkzettelManagerListener thumbDone = thumbs::add;

    private String bookmarks()
    {
        // The raw JSON list the bookmark service holds for this test's app id.
        return HttpHelper.RequestGet(server.getBaseUrl() + "/bookmarks?action=list&appid=" + appId).getContent();
    }

    @Test
    public void articleBookmarksOfDownloadedIssuesShowOpenAndAreDeleted() throws Exception
    {
        PdfDocument doc = sundayIssue();
        // The test covers bookmarks of downloaded issues, so the issue is downloaded before any
        // bookmark exists.
        SWMHApp.get().downloadDoc(doc);
        AppJobsTest.waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() == 3);
        bookmarkOnAnotherDevice(2001, "101");
        // and a page, which gets its thumbnail and is the reader's, not listed here
        bookmarkOnAnotherDevice(2001, "-1");
        MerkzettelManager.get().addListener(thumbDone);
        // Linking only after both bookmarks are on the service makes the app's first sync fetch
        // them together.
        linkAppId();
        AppJobsTest.waitFor(() -> MerkzettelManager.get().hasMerkzettel(2001, 1, "101") && !thumbs.isEmpty());

        activity.gotoMerkFragment();
        idle();
        RecyclerView grid = activity.findViewById(R.id.merkGrid);
        // Each poll measures and lays out the grid so view holders exist. The wait ends when the
        // first cell shows the article's title.
        AppJobsTest.waitFor(() -> {
            grid.measure(480, 800);
            grid.layout(0, 0, 480, 800);
            return grid.getAdapter().getItemCount() > 0 && ((MerkFragment.MerkItemViewHolder) grid.findViewHolderForAdapterPosition(0))
                    .articleText.getText().toString().equals("Town hall opens");
        });
        MerkFragment.MerkItemViewHolder cell = (MerkFragment.MerkItemViewHolder) grid.findViewHolderForAdapterPosition(0);
        // Page 1, rendered through the single-page format string.
        assertEquals(activity.getString(R.string.pdf_singlePageFormat, 1), cell.siteText.getText().toString());
        cell.itemView.performClick();
        assertEquals(PdfAVActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The removal is queued in itemsToRemove. Once that entry is gone, the service must list
        // no entry with an empty articleStr.
        MerkzettelManager.get().removeBookmarks(thumbs);
        AppJobsTest.waitFor(() -> activity.getSharedPreferences("Merkzettels", 4).getString("itemsToRemove", null) == null);
        assertFalse(bookmarks().contains("\"articleStr\":\"\""));

        // Enter edit mode, select the cell, delete, then confirm in the dialog; the grid and the
        // manager must both end up empty.
        tap(R.id.contentEditBtn);
        cell.itemView.performClick();
        tap(R.id.contentEditConfirmBtn);
        confirm();
        AppJobsTest.waitFor(() -> MerkzettelManager.get().getAllBookmarks().isEmpty() && grid.getAdapter().getItemCount() == 0);
    }

    @Test
    public void cloudPageBookmarksOfAnIssueGoneFromTheKioskShowAfterAReinstall() throws Exception
    {
        // A page bookmark with a 30x40 bitmap for issue 998, which is not in the kiosk, is synced
        // to the cloud.
        CloudBookmarksManager.get().setPageBookmark(10, 998, 2, Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        assertTrue(CloudManager.get().sync());
        // Deleting the local cloud files and installing a new factory acts as a reinstall, so the
        // next sync has to bring the bookmark back from the cloud.
        for(File f : CloudManager.get().getDir().listFiles())
            f.delete();
        CloudManager.setFactory(new CloudManagerFactory());
        assertTrue(CloudManager.get().sync());

        activity.gotoMerkFragment();
        idle();
        RecyclerView grid = activity.findViewById(R.id.merkGrid);
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        // One cell shows, although 998 is not in the kiosk.
        assertEquals(1, grid.getChildCount());
        // Unset and synced again so the cloud holds nothing for later tests.
        CloudBookmarksManager.get().unsetPageBookmark(998, 2);
        assertTrue(CloudManager.get().sync());
    }

    private boolean synced;
    /** Notes a finished fetch of the bookmark list that held the added bookmark. */
    private final EvReceiver syncDone = (event, data) -> {
        // |= keeps synced true once any finished fetch listed article 101, even if later updates
        // no longer list it.
        synced |= activity.getSharedPreferences("Merkzettels", 4).getString("platformItems", "").contains("\"101\"");
        return true;
    };

    @Test
    public void articleBookmarksSyncAndWaitForTheServerWhileOffline() throws Exception
    {
        // bookmarked on another device of the app id the device registers
        bookmarkOnAnotherDevice(1001, "a-102");
        // Linking triggers the sync that brings in the other device's bookmark.
        linkAppId();
        AppJobsTest.waitFor(() -> MerkzettelManager.get().hasMerkzettel(1001, 1, "a-102"));

        android.content.SharedPreferences prefs = activity.getSharedPreferences("Merkzettels", 4);
        synced = false;
        EV.register(MerkzettelManager.EV_UPDATE_DONE, syncDone);
        Article article = new Article("101", 1002, 1);
        MerkzettelManager.get().addMerkzettel(article, 10, App.get().getState().getPdfPlaces().findDocumentById(1002).getReleaseDateFull());
        // Both have to hold: the add was sent, so itemsToAdd is cleared, and a later fetch listed
        // 101.
        AppJobsTest.waitFor(() -> synced && prefs.getString("itemsToAdd", null) == null);

        offline = true;
        // Offline, the removal is applied locally at once while the service refuses it.
        MerkzettelManager.get().removeMerkzettel(article);
        AppJobsTest.waitFor(() -> !MerkzettelManager.get().hasMerkzettel(article));
        AppJobsTest.waitFor(() -> prefs.getString("itemsToRemove", "").contains("101"));
        // Gives the app 300 ms to retry; the removal must still be queued afterwards, because the
        // service refuses it meanwhile.
        Thread.sleep(300);
        assertTrue(prefs.getString("itemsToRemove", "").contains("101"));

        offline = false;
        // Back online, the first update sends the queued removal. The second one fetches a list
        // that no longer holds 101.
        MerkzettelManager.get().update();
        AppJobsTest.waitFor(() -> prefs.getString("itemsToRemove", null) == null);
        MerkzettelManager.get().update();
        AppJobsTest.waitFor(() -> !prefs.getString("platformItems", "").contains("\"101\""));
        JSONArray platformItems = new JSONArray(prefs.getString("platformItems", "[]"));
        // Only the other device's bookmark, a-102, is left.
        assertEquals(1, platformItems.length());
        assertEquals("a-102", item(platformItems, 0));
        ArticleBookmark left = (ArticleBookmark) MerkzettelManager.get().getAllBookmarks().get(0);
        // The article data loads asynchronously, so the title is read only once the bookmark is
        // valid.
        AppJobsTest.waitFor(() -> MerkzettelManager.get().isValid(left, true));
        assertEquals("Harbour news", left.getArticle().getTitle());
    }

    @Test
    public void articleBookmarksAddedOfflineAreSentOnceOnline() throws Exception
    {
        linkAppId();
        offline = true;
        // refused is static and keeps counting across tests, so the wait is for a rise from this
        // value.
        int before = refused;
        Bookmark added = MerkzettelManager.get().addMerkzettel(new Article("101", 1002, 1), 10, new Date(0));
        AppJobsTest.waitFor(() -> refused > before);
        // a bookmark that cannot be written meanwhile is not added
        File taken = new File(added.getBookmarkFile().getParentFile(), MerkzettelManager.genFileName(10, 1002, 0, 1, "102"));
        // A directory sits at the path genFileName gives for article 102, so the bookmark file
        // cannot be written there.
        taken.mkdir();
        assertNull(MerkzettelManager.get().addMerkzettel(new Article("102", 1002, 1), 10, new Date(0)));
        // Removed so the directory does not outlast this test.
        taken.delete();

        offline = false;
        MerkzettelManager.get().update();
        // The update sends the bookmark queued while offline; itemsToAdd clears once the service
        // took it.
        AppJobsTest.waitFor(() -> activity.getSharedPreferences("Merkzettels", 4).getString("itemsToAdd", null) == null);
        assertTrue(bookmarks().contains("\"101\""));
    }

    @Test
    public void duplicatesKeepTheRegionsCopyElseTheSundayOneAndNeedADocument() throws Exception
    {
        // none of these copies is readable; a readable one goes first (see the search job)
        Map<String, Integer> kept = new HashMap<String, Integer>();
        // Traced: 101 is in 1102 and 2001, and 2001 is kept. 201 is in 2001, 1003 and 1101, and
        // 1003, the region's copy, is kept. Document 9999 is not one the app has, so article 9 is
        // dropped.
        for(Article a : SWMHApp.get().processArticlesList(Arrays.asList(new Article("101", 1102, 1), new Article("101", 2001, 1),
                new Article("201", 2001, 1), new Article("201", 1003, 1), new Article("201", 1101, 1), new Article("9", 9999, 1))))
            kept.put(a.getArticleId(), a.getPdfDocumentId());
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("101", 2001);
        expected.put("201", 1003);
        assertEquals(expected, kept);
    }

    private ThemenFragment topics()
    {
        activity.gotoThemenFragment();
        idle();
        return (ThemenFragment) activity.getCurrentFragment();
    }

    private void createTopic(String name, String phrase)
    {
        // The radar button is tapped only when it is shown; it opens the new-topic dialog.
        if(activity.findViewById(R.id.radar_button) != null)
            tap(R.id.radar_button);
        ((EditText) activity.findViewById(R.id.themenMonitorNewThemeDialogFragmentLoginEditText)).setText(name);
        ((EditText) activity.findViewById(R.id.themenMonitorNewThemeDialogFragmentPasswordEditText)).setText(phrase);
        tap(R.id.themenMonitorNewThemeDialogFragmentLoginConfirmButton);
    }

    private String lastMessage() throws Exception
    {
        StringBuilder msg = new StringBuilder();
        // Prints the dialog's whole view tree into msg, so the check finds the text in whatever
        // view holds it. The reset makes the next call wait for a new dialog.
        AppJobsTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Start.print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "", msg);
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        return msg.toString();
    }

    @Test
    public void topicsAreCreatedWithBothFieldsAndAUniqueName() throws Exception
    {
        linkAppId();
        topics();
        // An empty phrase is refused.
        createTopic("Town", "");
        assertTrue(lastMessage().contains(activity.getString(R.string.emptyFolderNameOrFolderSearchPhraseInfoMessage)));
        createTopic("Town", "town");
        assertTrue(lastMessage().contains(activity.getString(R.string.radarNewThemeCreatedMessage)));
        assertTrue(activity.getCurrentFragment() instanceof ThemenFragment);
        // The same name with another phrase is refused as already existing; exactly one topic
        // stays.
        createTopic("Town", "hall");
        assertTrue(lastMessage().contains(activity.getString(R.string.radarNewThemeFailedToAddMessageAlreadyExists)));
        AppJobsTest.waitFor(() -> ThemenMonitorManager.get().getThemes().size() == 1);
    }

    /** The device is linked to the App-ID on the platform, as the App-ID screen does. */
    private void linkAppId()
    {
        // Registers the id on the platform first, then stores it locally, so the managers'
        // requests carry it.
        assertTrue(Platform.appId("register", appId).result.status);
        Settings.get().setAppId(appId);
    }

    private static List<String> ids(Theme theme)
    {
        List<String> ids = new ArrayList<String>();
        for(Article a : theme.getArticles())
            ids.add(a.getArticleId());
        // Sorted so comparisons do not depend on the order the server returns articles in.
        java.util.Collections.sort(ids);
        return ids;
    }

    @Test
    public void topicsListTheirArticlesKeepUpToDateMarkThemReadAndAreDeleted() throws Exception
    {
        linkAppId();
        sundayIssue();
        ThemenMonitorManager.get().createTheme("Town", "town", null, (ok, exists) -> { });
        AppJobsTest.waitFor(() -> ThemenMonitorManager.get().getThemes().size() == 1);
        // its articles come with the next update, as on the next start: one copy each in the region
        ThemenMonitorManager.get().update(null);
        // Three articles, one copy each, after the update.
        AppJobsTest.waitFor(() -> ThemenMonitorManager.get().getThemes().get(0).getArticles().size() == 3);
        Theme theme = ThemenMonitorManager.get().getThemes().get(0);
        assertEquals(Arrays.asList("101", "201", "202"), ids(theme));
        assertEquals(3, ThemenMonitorManager.get().getTotalUnreadArticlesCount());

        GridView grid = topics().getView().findViewById(R.id.radar_saved_theme_list);
        // The mark-all button shows while articles are unread.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.radar_mark_all_button).getVisibility());
        tapItem(grid, 0);
        ThemenArticlesFragment articles = (ThemenArticlesFragment) activity.getCurrentFragment();
        ListView list = articles.getView().findViewById(R.id.themenArticlesFragmentList);
        // the region's issues are not bought: a row offers the buy flow
        assertEquals(3, list.getCount());
        // Both the row and its buy button open the buy screen; each time it is removed again.
        tapItem(list, 0);
        assertTrue(activity.getBuyFragment().isAdded());
        activity.getSupportFragmentManager().beginTransaction().remove(activity.getBuyFragment()).commitNow();
        list.getChildAt(1).findViewById(R.id.searchResultBuyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getBuyFragment().isAdded());
        activity.getSupportFragmentManager().beginTransaction().remove(activity.getBuyFragment()).commitNow();

        // deleted on the server by another device: the next update prunes only that one
        assertTrue(HttpHelper.RequestGet(server.getBaseUrl() + "/topics?action=delitem&folderId=" + theme.getThemeId() + "&docId=201")
                .getContent().contains("OK"));
        ThemenMonitorManager.get().update(null);
        AppJobsTest.waitFor(() -> ids(ThemenMonitorManager.get().getThemes().get(0)).equals(Arrays.asList("101", "202")));
        // The stored article data follows the prune too.
        assertEquals(2, ArticleManager.get().getStoredArticles(ThemenMonitorManager.get().getThemes().get(0)).size());
        // and kept over a restart
        ThemenMonitorManager.init(new File(App.get().getBaseStorageDir(), Settings.calculateMD5(".themen")).getAbsolutePath());
        assertEquals(Arrays.asList("101", "202"), ids(ThemenMonitorManager.get().getThemeById(theme.getThemeId())));

        grid = topics().getView().findViewById(R.id.radar_saved_theme_list);
        tap(R.id.radar_mark_all_button);
        AppJobsTest.waitFor(() -> ThemenMonitorManager.get().getTotalUnreadArticlesCount() == 0);

        // Creates the grid's item views so the first cell's delete button can be clicked.
        shadowOf(grid).populateItems();
        grid.getChildAt(0).findViewById(R.id.radarThemeItemDeleteBtn).performClick();
        confirm();
        AppJobsTest.waitFor(() -> ThemenMonitorManager.get().getThemes().isEmpty());
        // The server lists no topics for the app id afterwards.
        assertEquals("[]", HttpHelper.RequestGet(server.getBaseUrl() + "/topics?action=list&appid=" + appId).getContent());
        assertNull(ThemenMonitorManager.get().getThemeById(theme.getThemeId()));
        // a topic gone meanwhile opens with no articles
        activity.gotoThemenArticles(theme.getThemeId());
        idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.themenArticlesFragmentList)).getCount());
    }
}
