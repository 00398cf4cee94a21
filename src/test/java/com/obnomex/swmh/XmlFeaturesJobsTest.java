/*
 * Tests the app's article rules. Before each test the app is launched through Start.launch and
 * ArticleManager's update event is recorded into a list. Tests then call ArticleManager, Theme,
 * the service and HistoricalRestoreManager directly, and reload state from the article directory
 * to check what survives a restart. The server is started once per class and stopped after all
 * tests, and the process is ended after each test.
 */
package com.obnomex.swmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.AppJobsTest;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.HistoricalRestoreManager;
import com.obnomex.swmh.xmlfeatures.IMerkzettelInterface;
import com.obnomex.swmh.xmlfeatures.MerkzettelService;
import com.obnomex.swmh.xmlfeatures.Theme;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The article rules under SpecApp against the stand-ins as Start starts them: article content for
 * bookmarks, articles marked read by the article view, topics and their articles kept over a
 * restart, issues kept for bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlFeaturesJobsTest
{
	private App app;
	private File dir;
	/**
	 * JUnit makes a new instance for each test, so the list starts empty every time. Only event
	 * names are recorded, not their data.
	 */
	private final List<String> events = new ArrayList<String>();
	private final EvReceiver receiver = (event, data) -> events.add(event);

	@BeforeClass
	public static void standIns() throws Exception
	{
		// Reassigns Start's static fields, so Start.server below refers to this class's server.
		Start.startStandIns(new File("stubs/data/p4p"));
	}

	/** The process ends, as MainActivityJobsTest ends it. */
	@After
	public void endProcess() throws Exception
	{
		// A new MainActivityJobsTest is created only to call its endProcess.
		new MainActivityJobsTest().endProcess();
	}

	@AfterClass
	public static void stop()
	{
		Start.server.stop();
	}

	@Before
	public void start() throws Exception
	{
		Start.launch();
		app = App.get();
		// The directory name is Settings.calculateMD5 of ".articles" under the app's base storage
		// dir. Tests pass it to ArticleManager.init to read state back.
		dir = new File(app.getBaseStorageDir(), Settings.calculateMD5(".articles"));
		EV.register(ArticleManager.EV_ARTICLES_UPDATED, receiver);
	}

	@Test
	public void aBookmarkedArticleGetsItsContentOnceAndKeepsItOffline() throws Exception
	{
		// Nothing is held yet for a-102 in issue 1002, so the check fails. After the update event,
		// the same object carries title and page.
		Article article = new Article("a-102", 1002, -1);
		assertFalse(ArticleManager.get().isArticleValid(article, true));
		AppJobsTest.waitFor(() -> events.contains(ArticleManager.EV_ARTICLES_UPDATED));
		assertEquals("Harbour news", article.getTitle());
		assertEquals(2, article.getPage());

		// kept: read back at once, nothing to fetch
		Article again = new Article("a-102", 1002, -1);
		assertTrue(ArticleManager.get().isArticleValid(again, true));
		assertEquals("<p>Two new ships arrived.</p>", again.getText());
	}

	@Test
	public void theArticleViewMarksTheArticlesItShowsReadThroughTheService() throws Exception
	{
		// The service is built by Robolectric and reached through its binder via
		// IMerkzettelInterface.Stub.asInterface, as a client would call it.
		MerkzettelService service = Robolectric.buildService(MerkzettelService.class).create().get();
		IMerkzettelInterface merk = IMerkzettelInterface.Stub.asInterface(service.onBind(new Intent(app, MerkzettelService.class)));
		String item = "{\"media_type\":\"article_json\",\"article_id\":\"101\",\"page\":1,\"content\":{\"title\":\"Town hall opens\"}}";
		Article inOtherIssue = new Article("101", 2001, 1);
		assertTrue(inOtherIssue.unreadArticle());

		// A full article_json item is accepted, but an item with only article_id gives false.
		assertTrue(merk.markArticleRead(item, 1001));
		assertFalse(merk.markArticleRead("{\"article_id\":\"a-102\"}", 1001));

		// Marking 101 read in issue 1001 also makes it read in issue 2001, while a-102 in issue
		// 1001 stays unread. Read state therefore follows the article id, not the issue.
		assertFalse(inOtherIssue.unreadArticle());
		assertTrue(new Article("a-102", 1001, 1).unreadArticle());
		// Re-initialising from the directory proves the read mark was written to disk.
		ArticleManager.init(dir.getAbsolutePath());
		assertTrue(ArticleManager.get().isArticleRead(inOtherIssue));
	}

	/**
	 * Only id, timestamp and count vary; name and phrase are always the same.
	 */
	private static Theme theme(int id, String timestamp, int count) throws Exception
	{
		return new Theme(new JSONObject().put("id", id).put("name", "Town").put("phrase", "town").put("timestamp", timestamp).put("count", count));
	}

	private Article article(String id, int docId) throws Exception
	{
		// The second constructor argument is null in every article built here.
		return new Article(new JSONObject().put("articleId", id).put("issueId", docId)
				.put("content", new JSONObject().put("title", "T " + id).put("page", 1)), null);
	}

	@Test
	public void topicsTakeOverTheirArticlesAndUpdateOnlyWhatTheServerChanged() throws Exception
	{
		Theme old = theme(1, "2026-01-01 00:00:00", 3);
		old.reloadArticles(Arrays.asList(article("1", 1001), article("2", 1002), article("3", 1003)));
		// One of three is read, so 2 remain unread.
		ArticleManager.get().markArticleAsRead(old.getArticles().get(0));
		assertEquals(2, old.getUnreadArticlesCount());
		assertFalse(old.needsUpdateDeleted());

		Theme same = theme(1, "2026-01-01 00:00:00", 3);
		Theme changed = theme(1, "2026-01-02 00:00:00", 2);
		Theme added = theme(2, "2026-01-02 00:00:00", 1);
		// Each new theme takes over from the list the old theme with its id, if there is one.
		same.updateFromArray(Arrays.asList(old));
		changed.updateFromArray(Arrays.asList(old));
		added.updateFromArray(Arrays.asList(old));

		// With the same timestamp and count, nothing needs updating and all 3 held articles are
		// taken over.
		assertFalse(same.needsUpdate());
		assertEquals(3, same.getArticles().size());
		assertTrue(changed.needsUpdate());
		// only articles newer than those held are asked for, and one of those held was deleted
		assertEquals("2026-01-01 00:00:00", changed.getLastModifiedDateString());
		// The server's count of 2 is below the 3 articles held.
		assertTrue(changed.needsUpdateDeleted());
		// Id 2 matches no old theme, so nothing is taken over and there is no date to ask from.
		assertTrue(added.needsUpdate());
		assertNull(added.getLastModifiedDateString());
		// Only article 3 is kept. Article 1 (read) and article 2 go, leaving 1 unread.
		changed.removeMissingArticles(Arrays.asList(article("3", 1003)));
		assertFalse(changed.needsUpdateDeleted());
		assertEquals(1, changed.getUnreadArticlesCount());
	}

	@Test
	public void topicsAndTheirArticlesAreReadBackAfterARestart() throws Exception
	{
		Theme theme = theme(4, "2026-01-02 00:00:00", 2);
		List<Article> articles = Arrays.asList(article("7", 1001), article("8", 2001));
		theme.reloadArticles(articles);
		// Articles are stored by ArticleManager, while the theme itself is written to its own
		// .themes file.
		ArticleManager.get().storeArticles(theme, articles, false);
		File themes = new File(dir, ".themes");
		try(DataOutputStream out = new DataOutputStream(new FileOutputStream(themes)))
		{
			theme.save(out);
		}

		ArticleManager.init(dir.getAbsolutePath());
		Theme read;
		try(DataInputStream in = new DataInputStream(new FileInputStream(themes)))
		{
			read = new Theme(in);
		}
		List<Article> stored = ArticleManager.get().getStoredArticles(read);
		// Removing from the returned list does not change what the next call returns, which still
		// gives both articles.
		stored.remove(0);
		read.reloadArticles(ArticleManager.get().getStoredArticles(read));

		assertEquals(theme, read);
		assertEquals("Town", read.getTitle());
		assertEquals("2026-01-02 00:00:00", read.getLastModifiedDateString());
		assertEquals(articles, read.getArticles());
		assertEquals("T 8", read.getArticles().get(1).getTitle());
		// Article 8 belongs to issue 2001, which the loaded data places in group 20.
		assertEquals(20, read.getArticles().get(1).getDocumentGroupId());

		// the article view's list when it is too long for the intent
		File file = ArticleManager.get().serializeArticlesToFile(articles, "avargs");
		// The file holds an int count followed by each article in list order, each readable by
		// Article's stream constructor.
		try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			assertEquals(2, in.readInt());
			assertEquals("7", new Article(in).getArticleId());
			assertEquals(2001, new Article(in).getPdfDocumentId());
		}
	}

	@Test
	public void theArticleViewGetsArticlesOfAnIssueNotLoadedWithTheirIssue() throws Exception
	{
		// Issue 998 is not among the issues the app has loaded.
		Article away = new Article("9", 998, 1);
		Parcel parcel = Parcel.obtain();
		away.writeToParcel(parcel, 0);
		// Rewinds so reading starts at what writeToParcel wrote.
		parcel.setDataPosition(0);
		Article back = Article.CREATOR.createFromParcel(parcel);
		assertEquals(998, back.getPdfDocumentId());
		assertEquals("", back.getPdfGroupName());
		// The copy equals the original and hashes alike, so the set holds one.
		assertEquals(1, new HashSet<Article>(Arrays.asList(away, back)).size());

		File file = ArticleManager.get().serializeArticlesToFile(Arrays.asList(away), "avargs");
		try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			// Skips the count.
			in.readInt();
			assertEquals(998, new Article(in).getPdfDocumentId());
		}
	}

	@Test
	public void issuesKeptForBookmarksStayEncryptedUntilNoBookmarkNeedsThem() throws Exception
	{
		PdfGroup group = app.getState().getPdfPlaces().findGroupById(10);
		String path = new File(dir, "historical").getAbsolutePath();
		JSONObject issue = new JSONObject().put("id", 999).put("groupId", 10).put("name", "Morning Post").put("release_date_full_ts", 1700000000L);
		// A JSON with only an id resolves to that document, while one without an id gives null.
		assertEquals(1001, HistoricalRestoreManager.pdfDocumentFromJSON(new JSONObject().put("id", 1001), group, app.getState().getPdfPlaces()).getId());
		assertNull(HistoricalRestoreManager.pdfDocumentFromJSON(new JSONObject(), group, app.getState().getPdfPlaces()));
		PdfDocument old = HistoricalRestoreManager.pdfDocumentFromJSON(issue, group, app.getState().getPdfPlaces());

		HistoricalRestoreManager kept = new HistoricalRestoreManager(path, "key");
		// The same document given twice comes back once.
		kept.addHistoricalIssues(Arrays.asList(old, old), 10);
		kept.save();

		// A different key cannot load what was saved.
		assertFalse(new HistoricalRestoreManager(path, "other key").load());
		HistoricalRestoreManager restored = new HistoricalRestoreManager(path, "key");
		assertTrue(restored.load());
		List<PdfDocument> docs = restored.getHistoricalDocuments(group);
		assertEquals(Arrays.asList(old), docs);
		assertEquals(old.getReleaseDateFull(), docs.get(0).getReleaseDateFull());
		assertEquals(group, docs.get(0).getGroup());
		assertNull(restored.getHistoricalDocuments(app.getState().getPdfPlaces().findGroupById(20)));

		// Clearing the documents just restored removes them from the saved file. A fresh load
		// still succeeds but returns null for the group.
		restored.clearUnusedDocuments(docs);
		HistoricalRestoreManager cleared = new HistoricalRestoreManager(path, "key");
		assertTrue(cleared.load());
		assertNull(cleared.getHistoricalDocuments(group));
	}
}
