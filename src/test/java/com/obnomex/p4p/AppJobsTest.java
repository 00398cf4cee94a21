package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;
import com.obnomex.util.download.zip.ZipDir;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The framework's jobs through App against the platform stand-in: loading the content, downloading
 * and updating an issue, deleting issues by hand and automatically.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AppJobsTest
{
	private StandInServer server;
	private PlatformServer platform;
	private App app;

	@Before
	public void startPlatform() throws Exception
	{
		platform = new PlatformServer(new File("stubs/data/p4p"), TestApp.COMPANY_ID, TestApp.USER, TestApp.PASSWORD, TestApp.MAIN_JSON_PATH);
		server = new StandInServer().add("/", platform).start();
		platform.setBaseUrl(server.getBaseUrl());
		System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl());
		app = App.get();
		C.get = app.setupConfig();
		// a new process: no settings opened yet
		Field settings = Settings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);
	}

	@After
	public void stopPlatform()
	{
		server.stop();
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while(!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Runs initApp and waits for evAppInitDone.
	 */
	private AppState init(boolean force) throws InterruptedException
	{
		final List<Object> got = new ArrayList<Object>();
		EvReceiver r = (event, data) -> got.add(data);
		EV.register(App.EV_APP_INIT_DONE, r);
		assertTrue(app.initApp(force));
		waitFor(() -> !got.isEmpty());
		return (AppState) got.get(0);
	}

	private ZipDir download(PdfDocument doc) throws InterruptedException
	{
		final ZipDir zip = app.getZipDirForDoc(doc);
		assertTrue(app.downloadDoc(doc));
		waitFor(() -> zip.getStatus() == 3);
		return zip;
	}

	/**
	 * A screen of the app, which gets the end of each init.
	 */
	public static class Screen extends P4PActivity
	{
		AppState initDone;

		@Override
		public void onApplicationInitDone(AppState state)
		{
			initDone = state;
		}

		@Override
		public boolean openPdf(PdfDocument doc, int pageIdx, boolean previewOrNewGallery)
		{
			return false;
		}
	}

	@Test
	public void loadsTheContentAndReloadsAfterTheInterval() throws Exception
	{
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertEquals(screen, app.getCurrActivity());

		AppState state = init(false);

		assertEquals(state, screen.initDone);
		assertEquals(AppState.STATUS_LOADED, state.getStatusCode());
		assertEquals(state, app.getState());
		assertEquals("4", state.getMainJSON().getParameter("pagesBetweenAds"));
		assertEquals("feedback@example.org", app.getDefaultFeedbackEmail());
		assertEquals(2, state.getPdfPlaces().getGroups().size());
		PdfDocument latest = state.getPdfPlaces().findGroupById(10).getLatestDoc();
		assertEquals(1001, latest.getId());
		assertTrue(latest.getCoverUrl(false).startsWith(server.getBaseUrl()));
		assertEquals(server.getBaseUrl() + String.format(Platform.PATH_ADVERT_IMAGE, TestApp.COMPANY_ID, 1),
				state.getAdverts().getAdvertisementForId(1).getImage());
		assertEquals(10, state.getAdverts().getAdvertisementForId(1).getPdfGroupId());

		// within RE_INIT_INTERVAL_SEC only a forced init loads again
		assertFalse(app.initApp(false));
		assertEquals(AppState.STATUS_LOADED, init(true).getStatusCode());
		TestApp.reInitIntervalSec = 0;
		C.get = app.setupConfig();
		assertNotNull(init(false));
		TestApp.reInitIntervalSec = 3600;
	}

	@Test
	public void startsOfflineFromTheCache() throws Exception
	{
		init(false);
		server.stop();

		AppState state = init(true);

		assertEquals(AppState.STATUS_RESTORED, state.getStatusCode());
		assertTrue(state.isRestoredState());
		assertEquals(1001, state.getPdfPlaces().findGroupById(10).getLatestDoc().getId());
		assertNotNull(state.getAdverts().getAdvertisementForId(2));
	}

	@Test
	public void failsWithoutPlatformAndCache() throws Exception
	{
		System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl() + "/wrong");
		C.get = app.setupConfig();

		assertEquals(AppState.STATUS_FAILED, init(false).getStatusCode());
	}

	@Test
	public void downloadsAnIssueAndMarksItUpdatedWhenThePlatformChangesIt() throws Exception
	{
		PdfDocument doc = init(false).getPdfPlaces().findDocumentById(1002);
		assertEquals(0, app.getZipDirForDoc(doc).getStatus());

		ZipDir zip = download(doc);

		assertTrue(new File(zip, "1002.pdf").length() > 0);
		assertTrue(app.archive().hasDocument(doc));
		waitFor(() -> !platform.getDownloadReports().isEmpty());
		assertTrue(platform.getDownloadReports().get(0).contains("document=1002"));
		assertFalse(app.archive().getArchivedDoc(doc).isUpdated());

		platform.touchDocument(1002);
		PdfDocument changed = init(true).getPdfPlaces().findDocumentById(1002);
		assertTrue(app.archive().getArchivedDoc(changed).isUpdated());

		// the update drops the local copy and downloads the issue again
		app.archive().removeDocument(changed);
		zip.delete();
		assertEquals(0, zip.getStatus());
		download(changed);
		assertFalse(app.archive().getArchivedDoc(changed).isUpdated());
	}

	@Test
	public void refusesADownloadWithoutFreeSpace() throws Exception
	{
		JSONObject huge = new JSONObject().put("id", 9).put("release_date_full_ts", 0).put("pdf_size", Long.MAX_VALUE / 4)
				.put("zip", server.getBaseUrl() + "/none.zip");
		init(false);
		PdfDocument doc = new PdfDocument(huge, null);

		assertFalse(app.downloadDoc(doc));
		assertEquals(0, app.getZipDirForDoc(doc).getStatus());
		assertFalse(app.archive().hasDocument(doc));
	}

	@Test
	public void deletesDownloadedIssues() throws Exception
	{
		AppState state = init(false);
		PdfDocument a = state.getPdfPlaces().findDocumentById(1001);
		PdfDocument b = state.getPdfPlaces().findDocumentById(1101);
		ZipDir zipA = download(a);
		download(b);
		app.abo().addLocalDocAccess(a);
		final boolean[] done = { false };

		new ArchiveDeleteTask(Arrays.asList(a), () -> done[0] = true).executeOnP4PExecutor();
		waitFor(() -> done[0]);

		assertFalse(app.archive().hasDocument(a));
		assertFalse(zipA.exists());
		assertEquals(0, zipA.getStatus());
		assertFalse(app.abo().hasDocAccess(a));
		assertTrue(app.archive().hasDocument(b));
		assertEquals(3, app.getZipDirForDoc(b).getStatus());
	}

	/**
	 * Removes every downloaded issue released before the check date.
	 */
	static class OlderThanCheckDate extends OldIssuesAutoDeleteTask
	{
		Date checkDate;

		@Override
		protected List<PdfDocument> getDocsToRemove(Date checkDate, int maxArchiveFilesDeleted)
		{
			this.checkDate = checkDate;
			List<PdfDocument> res = new ArrayList<PdfDocument>();
			for(PdfDocument d : App.get().archive().getDocuments()) {
				if(d.getReleaseDateFull().before(checkDate)) {
					res.add(d);
				}
			}
			return res;
		}
	}

	@Test
	public void autoDeletesOldIssuesOnlyWhenSwitchedOn() throws Exception
	{
		AppState state = init(false);
		PdfDocument recent = state.getPdfPlaces().findDocumentById(1002);
		PdfDocument old = state.getPdfPlaces().findDocumentById(1003);
		download(recent);
		ZipDir oldZip = download(old);
		final List<Object> done = new ArrayList<Object>();
		EvReceiver r = (event, data) -> done.add(event);
		EV.register(OldIssuesAutoDeleteTask.EV_OLD_ISSUES_AUTO_DELETE_TASK_DONE, r);

		OlderThanCheckDate off = new OlderThanCheckDate();
		off.executeOnP4PExecutor();
		waitFor(() -> done.size() == 1);
		assertNull(off.checkDate);
		assertTrue(app.archive().hasDocument(old));

		app.setAutoRemoveOldIssues(true);
		app.setOldIssuesAutoDeleteDays(0);
		assertEquals(1, app.getOldIssuesAutoDeleteDays());
		app.setOldIssuesAutoDeleteDays(7);
		assertTrue(app.oldIssuesAutoDeleteEnabled());
		OlderThanCheckDate on = new OlderThanCheckDate();
		on.executeOnP4PExecutor();
		waitFor(() -> done.size() == 2);

		Calendar week = Calendar.getInstance();
		week.add(Calendar.DAY_OF_YEAR, -7);
		assertTrue(Math.abs(on.checkDate.getTime() - week.getTimeInMillis()) < 60000);
		assertFalse(app.archive().hasDocument(old));
		assertFalse(oldZip.exists());
		assertTrue(app.archive().hasDocument(recent));
	}
}
