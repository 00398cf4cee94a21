package com.obnomex.swmh.xmlfeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppJobsTest;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.TestApp;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.standin.ArticleSearchServer;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The article jobs that run without the app class: article search, article content for bookmarks,
 * articles marked read by the article view, topics and their articles kept over a restart, issues
 * kept for bookmarks; against the platform stand-in and the article search stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class XmlFeaturesJobsTest
{
	private StandInServer server;
	private App app;
	private File dir;
	private final List<String> events = new ArrayList<String>();
	private final EvReceiver receiver = (event, data) -> events.add(event);

	@Before
	public void start() throws Exception
	{
		File data = new File("stubs/data/p4p");
		PlatformServer platform = new PlatformServer(data, TestApp.COMPANY_ID, TestApp.USER, TestApp.PASSWORD, TestApp.MAIN_JSON_PATH);
		server = new StandInServer().add("/", platform).add("/articles", new ArticleSearchServer(data, platform)).start();
		platform.setBaseUrl(server.getBaseUrl());
		System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl());
		app = App.get();
		C.get = ((TestApp) app).setupConfig();
		Field settings = Settings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);
		assertTrue(app.initApp(true));
		AppJobsTest.waitFor(() -> app.getState() != null);
		dir = new File(app.getFilesDir(), "articles");
		ArticleManager.init(dir.getAbsolutePath());
		SearchManager.init();
		EV.register(ArticleManager.EV_ARTICLES_UPDATED, receiver);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	@Test
	public void searchFindsTheArticlesOfTheIssuesAndThenLoadsTheirContent() throws Exception
	{
		final List<Article> found = new ArrayList<Article>();
		final boolean[] onMain = { false };
		SearchManager.get().performArticleSearch("TOWN hall", (phrase, articles) -> {
			onMain[0] = Looper.myLooper() == Looper.getMainLooper();
			found.addAll(articles);
		}, null, null);
		AppJobsTest.waitFor(() -> !found.isEmpty());

		assertTrue(onMain[0]);
		// the article of the edition in each of its issues, each leading to its document
		List<Integer> docs = new ArrayList<Integer>();
		for(Article a : found) {
			assertEquals("101", a.getArticleId());
			docs.add(a.getPdfDocument().getId());
		}
		assertEquals(Arrays.asList(1001, 1002, 1003, 1004, 1005, 2001), docs);
		AppJobsTest.waitFor(() -> events.contains(ArticleManager.EV_ARTICLES_UPDATED));
		for(Article a : found) {
			assertEquals("Town hall opens", a.getTitle());
			assertEquals("Local", a.getCategory());
		}
		assertEquals("Sunday Post", found.get(5).getPdfGroupName());

		final List<List<Article>> inSunday = new ArrayList<List<Article>>();
		PdfGroup sunday = app.getState().getPdfPlaces().findGroupById(20);
		SearchManager.get().performArticleSearch("home team", (phrase, articles) -> inSunday.add(articles), sunday, null);
		AppJobsTest.waitFor(() -> !inSunday.isEmpty());
		assertEquals(1, inSunday.get(0).size());
		assertEquals(2001, inSunday.get(0).get(0).getPdfDocumentId());
	}

	@Test
	public void aBookmarkedArticleGetsItsContentOnceAndKeepsItOffline() throws Exception
	{
		Article article = new Article("a-102", 1002, -1);
		assertFalse(ArticleManager.get().isArticleValid(article, true));
		AppJobsTest.waitFor(() -> events.contains(ArticleManager.EV_ARTICLES_UPDATED));
		assertEquals("Harbour news", article.getTitle());
		assertEquals(2, article.getPage());

		server.stop();
		Article again = new Article("a-102", 1002, -1);
		assertTrue(ArticleManager.get().isArticleValid(again, true));
		assertEquals("<p>Two new ships arrived.</p>", again.getText());

		// gone from the store, nothing to fetch it from: invalid, and no update is announced
		ArticleManager.get().removeArticleData(again);
		events.clear();
		assertFalse(ArticleManager.get().isArticleValid(new Article("a-102", 1002, -1), true));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());
	}

	@Test
	public void theArticleViewMarksTheArticlesItShowsReadThroughTheService() throws Exception
	{
		MerkzettelService service = Robolectric.buildService(MerkzettelService.class).create().get();
		IMerkzettellInterface merk = IMerkzettellInterface.Stub.asInterface(service.onBind(new Intent(app, MerkzettelService.class)));
		String item = "{\"media_type\":\"article_json\",\"article_id\":\"101\",\"page\":1,\"content\":{\"title\":\"Town hall opens\"}}";
		Article inOtherIssue = new Article("101", 2001, 1);
		assertTrue(inOtherIssue.unreadArticle());

		assertTrue(merk.markArticleRead(item, 1001));
		assertFalse(merk.markArticleRead("{\"article_id\":\"a-102\"}", 1001));

		assertFalse(inOtherIssue.unreadArticle());
		assertTrue(new Article("a-102", 1001, 1).unreadArticle());
		ArticleManager.init(dir.getAbsolutePath());
		assertTrue(ArticleManager.get().isArticleRead(inOtherIssue));
	}

	private static Theme theme(int id, String timestamp, int count) throws Exception
	{
		return new Theme(new JSONObject().put("id", id).put("name", "Town").put("phrase", "town").put("timestamp", timestamp).put("count", count));
	}

	private Article article(String id, int docId) throws Exception
	{
		return new Article(new JSONObject().put("articleId", id).put("issueId", docId)
				.put("content", new JSONObject().put("title", "T " + id).put("page", 1)), null);
	}

	@Test
	public void topicsTakeOverTheirArticlesAndUpdateOnlyWhatTheServerChanged() throws Exception
	{
		Theme old = theme(1, "2026-01-01 00:00:00", 3);
		old.reloadArticles(Arrays.asList(article("1", 1001), article("2", 1002), article("3", 1003)));
		ArticleManager.get().markArticleAsRead(old.getArticles().get(0));
		assertEquals(2, old.getUnreadArticlesCount());
		assertFalse(old.needsUpdateDeleted());

		Theme same = theme(1, "2026-01-01 00:00:00", 3);
		Theme changed = theme(1, "2026-01-02 00:00:00", 2);
		Theme added = theme(2, "2026-01-02 00:00:00", 1);
		same.updateFromArray(Arrays.asList(old));
		changed.updateFromArray(Arrays.asList(old));
		added.updateFromArray(Arrays.asList(old));

		assertFalse(same.needsUpdate());
		assertEquals(3, same.getArticles().size());
		assertTrue(changed.needsUpdate());
		// only articles newer than those held are asked for, and one of those held was deleted
		assertEquals("2026-01-01 00:00:00", changed.getLastModifiedDateString());
		assertTrue(changed.needsUpdateDeleted());
		assertTrue(added.needsUpdate());
		assertNull(added.getLastModifiedDateString());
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
		stored.remove(0);
		read.reloadArticles(ArticleManager.get().getStoredArticles(read));

		assertEquals(theme, read);
		assertEquals("Town", read.getTitle());
		assertEquals("2026-01-02 00:00:00", read.getLastModifiedDateString());
		assertEquals(articles, read.getArticles());
		assertEquals("T 8", read.getArticles().get(1).getTitle());
		assertEquals(20, read.getArticles().get(1).getDocumentGroupId());

		// the article view's list when it is too long for the intent
		File file = ArticleManager.get().serializeArticlesToFile(articles, "avargs");
		try(DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			assertEquals(2, in.readInt());
			assertEquals("7", new Article(in).getArticleId());
			assertEquals(2001, new Article(in).getPdfDocumentId());
		}
	}

	@Test
	public void issuesKeptForBookmarksStayEncryptedUntilNoBookmarkNeedsThem() throws Exception
	{
		PdfGroup group = app.getState().getPdfPlaces().findGroupById(10);
		String path = new File(dir, "historical").getAbsolutePath();
		JSONObject issue = new JSONObject().put("id", 999).put("groupId", 10).put("name", "Morning Post").put("release_date_full_ts", 1700000000L);
		assertEquals(1001, HistoricalRestoreManager.pdfDocumentFromJSON(new JSONObject().put("id", 1001), group, app.getState().getPdfPlaces()).getId());
		assertNull(HistoricalRestoreManager.pdfDocumentFromJSON(new JSONObject(), group, app.getState().getPdfPlaces()));
		PdfDocument old = HistoricalRestoreManager.pdfDocumentFromJSON(issue, group, app.getState().getPdfPlaces());

		HistoricalRestoreManager kept = new HistoricalRestoreManager(path, "key");
		kept.addHistoricalIssues(Arrays.asList(old, old), 10);
		kept.save();

		assertFalse(new HistoricalRestoreManager(path, "other key").load());
		HistoricalRestoreManager restored = new HistoricalRestoreManager(path, "key");
		assertTrue(restored.load());
		List<PdfDocument> docs = restored.getHistorialDocuments(group);
		assertEquals(Arrays.asList(old), docs);
		assertEquals(old.getReleaseDateFull(), docs.get(0).getReleaseDateFull());
		assertEquals(group, docs.get(0).getGroup());
		assertNull(restored.getHistorialDocuments(app.getState().getPdfPlaces().findGroupById(20)));

		restored.clearUnusedDocuments(docs);
		HistoricalRestoreManager cleared = new HistoricalRestoreManager(path, "key");
		assertTrue(cleared.load());
		assertNull(cleared.getHistorialDocuments(group));
	}
}
