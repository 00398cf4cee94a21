/*
 * Runs each external subscription class against its own local server, all mounted on Start's
 * server under /extabo/<name>, plus a separate C1 server. A test calls use() to set AbosApp's
 * static path, login factory and restore factory, so the app's external abo URL and
 * createExternalAboInstance reach the chosen backend; it then adds accounts to that server and
 * runs logInCheckAndLogOut or single logins. Network work runs on worker threads through run(),
 * while waitFor keeps the main looper going. Before each test Settings is reset and the app
 * re-initialised; after each test all valid abos are removed and restore is cleared.
 */
package com.obnomex.swmh;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.provider.FirebaseInitProvider;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.standin.BietServer;
import com.obnomex.standin.EzServer;
import com.obnomex.standin.FactServer;
import com.obnomex.standin.MhsServer;
import com.obnomex.standin.SbServer;
import com.obnomex.standin.SzServer;
import com.obnomex.standin.ZvwServer;
import com.obnomex.swmh.externalAbo.BIET_SWMHExternalAbo;
import com.obnomex.swmh.externalAbo.C1ExternalAbo;
import com.obnomex.swmh.externalAbo.C1Parameters;
import com.obnomex.swmh.externalAbo.FACT_SWMHExternalAbo;
import com.obnomex.swmh.externalAbo.MHS_SWMHExternalAbo;
import com.obnomex.swmh.externalAbo.ZVW_SWMHExternalAbo;
import com.prirovan.connector.sdk.C1Connector;
import com.prirovan.connector.sdk.model.C1ConnectorSettings;
import com.prirovan.connector.sdk.remoting.ApiResponseStatus;
import com.prirovan.connector.sdk.remoting.WebServiceCallback;
import com.prirovan.connector.sdk.remoting.WebServiceException;
import com.prirovan.connector.server.C1StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import static com.obnomex.p4p.model.ExternalAbo.EXT_ABO_STATUS.INVALID;
import static com.obnomex.p4p.model.ExternalAbo.EXT_ABO_STATUS.VALID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The external subscription backends that an app chooses in createExternalAboInstance, each
 * against the stand-in of its server (served below the app's external abo URL, one path each):
 * log in with wrong and right credentials, the access granted, the background check of the abo
 * restored from its record, log out; then the rules in which they differ.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExternalAbosTest.AbosApp.class)
public class ExternalAbosTest
{
	/**
	 * Each server is a field so tests can add accounts to it; startStandIns mounts it under its
	 * path.
	 */
	static final MhsServer MHS = new MhsServer();
	/**
	 * A second instance of the same server class, mounted at /sbmhs, so its accounts stay apart
	 * from MHS's.
	 */
	static final MhsServer SB_MHS = new MhsServer();
	static final FactServer FACT = new FactServer();
	static final EzServer EZ = new EzServer();
	static final SbServer SB = new SbServer();
	static final SzServer SZ = new SzServer();
	/**
	 * Not final: it needs credentials from Consts, which exist only after Consts.create() in
	 * startStandIns.
	 */
	static BietServer BIET;
	static final ZvwServer ZVW = new ZvwServer();
	/**
	 * Started with client key "key" and secret "secret", the values that getC1Parameters and the
	 * connector settings in c1() also use.
	 */
	static C1StandInServer c1;
	/**
	 * Every weekday enabled; tests copy it and switch single days off.
	 */
	static final JSONObject ALL_DAYS = json("{monday:true,tuesday:true,wednesday:true,thursday:true,friday:true,saturday:true,sunday:true}");

	/**
	 * An app with one of the backends: its server below the external abo URL, its abo made by
	 * createExternalAboInstance; its active abo is the first valid one and it sorts regions by
	 * the SB_MHS abo's regions.
	 */
	public static class AbosApp extends SpecApp
	{
		/**
		 * Set by use() before a test logs in and read on every call, so they must match the
		 * backend under test.
		 */
		static String path;
		static BiFunction<String, String, ExternalAbo> login;
		static Supplier<ExternalAbo> restore;

		@Override
		public String getExtAboUrl()
		{
			// Appending the path lets one server route each backend to its own handler.
			return super.getExtAboUrl() + path;
		}

		@Override
		public ExternalAbo createExternalAboInstance(String user, String password)
		{
			return login.apply(user, password);
		}

		@Override
		public ExternalAbo createExternalAboInstance()
		{
			// A null restore, the state endProcess leaves, falls back to SpecApp's own choice.
			return restore == null ? super.createExternalAboInstance() : restore.get();
		}

		@Override
		public SWMHExternalAbo getActiveExtAbo()
		{
			List<ExternalAbo> abos = ExternalAbo.getValidAbos();
			// The first valid abo counts as active; null when there is none.
			return abos.isEmpty() ? null : (SWMHExternalAbo) abos.get(0);
		}

		@Override
		public List<PdfGroup> getSortRegionGroups(List<PdfGroup> src, Date date)
		{
			// The region order therefore follows the active abo's regions, which
			// sbMhsPrivilegesGrantTheirRegionsWhichComeFirst checks with SUN before MP.
			return sbSortRegionGroups(src, date);
		}

		@Override
		public C1Parameters getC1Parameters()
		{
			// Both URLs point to the one C1 server; key, secret and store must equal what it was
			// set up with, and "full" is also the product that c1() buys.
			return new C1Parameters()
			{
				public String apiBaseUrl() { return c1.baseUrl(); }
				public String cipBaseUrl() { return c1.baseUrl(); }
				public String storeId() { return "store"; }
				public String clientKey() { return "key"; }
				public String clientSecret() { return "secret"; }
				public String serviceId() { return "epaper"; }
				public String entitlements() { return "full"; }
				public String entitlementsWeekend() { return "weekend"; }
				public String entitlementsSunday() { return "sunday"; }
			};
		}
	}

	/** An MHS abo of the editions MP and SUN. */
	public static class EditionAbo extends MHS_SWMHExternalAbo
	{
		public EditionAbo() { super(); }
		public EditionAbo(String login, String password) { super(login, password); }
		/**
		 * The editions MP and SUN; a privilege under any other code, such as XX, grants nothing
		 * here.
		 */
		protected String[] getAboAccessItems() { return new String[]{ "MP", "SUN" }; }
		protected String getClientID() { return "app"; }
		protected String getClientSecret() { return "app-secret"; }
	}

	private AbosApp app;

	@BeforeClass
	public static void startStandIns() throws Exception
	{
		Start.startStandIns();
		c1 = new C1StandInServer();
		c1.setClient("key", "secret");
		Consts.create();
		BIET = new BietServer(Consts.get.EXTABO_HTTP_USERNAME_PROD, Consts.get.EXTABO_HTTP_PASSWORD_PROD);
		Start.server.add("/extabo/mhs", MHS).add("/extabo/sbmhs", SB_MHS).add("/extabo/fact", FACT).add("/extabo/ez", EZ)
				.add("/extabo/sb", SB).add("/extabo/sz", SZ).add("/extabo/biet", BIET).add("/extabo/zvw", ZVW);
	}

	@AfterClass
	public static void stopStandIns()
	{
		Start.server.stop();
		c1.stop();
	}

	@Before
	public void loadApp() throws Exception
	{
		app = (AbosApp) App.get();
		// Clearing the Settings singleton by reflection makes initApp build settings anew instead
		// of reusing the previous test's.
		Field settings = Settings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);
		assertTrue(app.initApp(true));
		// The state and region groups arrive in the background; doc() and the region checks need
		// both.
		waitFor(() -> app.getState() != null && !app.getRegionGroups().isEmpty());
	}

	/**
	 * The process ends as after the app's job tests (MainActivityJobsTest), without abos.
	 */
	@After
	public void endProcess() throws Exception
	{
		for(ExternalAbo abo : ExternalAbo.getValidAbos())
			abo.remove();
		// Without this, a later test that restores without setting restore would still use this
		// test's factory.
		AbosApp.restore = null;
		new MainActivityJobsTest().endProcess();
	}

	static JSONObject json(String json)
	{
		try
		{
			// Wraps the checked exception so the method can initialise static fields such as
			// ALL_DAYS.
			return new JSONObject(json);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static String day(int daysAgo)
	{
		// %tF gives the local date as yyyy-MM-dd; a negative daysAgo is a future day, e.g. day(-3)
		// is three days ahead. The long literal keeps daysAgo × 86,400,000 from overflowing int
		// from 25 days on.
		return String.format("%tF", System.currentTimeMillis() - daysAgo * 86400000L);
	}

	static long seconds(int daysAgo)
	{
		// Epoch seconds; seconds(2) is two days, 172,800 s, before now, and a negative argument
		// lies ahead.
		return System.currentTimeMillis() / 1000 - daysAgo * 86400L;
	}

	PdfDocument doc(int id)
	{
		return app.getState().getPdfPlaces().findDocumentById(id);
	}

	static void waitFor(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		// The condition is tested before each round, so a met condition returns at once; each
		// round runs pending main-looper work, sleeps 10 ms, and fails the test after 20 s.
		while(!done.call()) {
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * Runs the call on a worker thread, as the app's tasks do, while the main looper runs.
	 */
	static <T> T run(Callable<T> call) throws Exception
	{
		// The worker leaves the main thread free to idle its looper, which the call may depend on;
		// task.get() rethrows a failure of the call inside an ExecutionException.
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		waitFor(task::isDone);
		return task.get();
	}

	void use(String path, BiFunction<String, String, ExternalAbo> login, Supplier<ExternalAbo> restore)
	{
		AbosApp.path = path;
		AbosApp.login = login;
		AbosApp.restore = restore;
	}

	/**
	 * The status reports to the platform, once those sent so far have arrived.
	 */
	static List<String> reports() throws Exception
	{
		// SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this empty task is
		// done only after every task queued before it.
		FutureTask<Object> sent = new FutureTask<Object>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(sent);
		waitFor(sent::isDone);
		return Start.account.getExtAboReports();
	}

	/**
	 * The backend's jobs for the account: wrong and right credentials, access to the document,
	 * the restored abo's background check, log out, and the group that the restored abo reports.
	 */
	ExternalAbo logInCheckAndLogOut(String user, String password, PdfDocument doc) throws Exception
	{
		// A wrong password must fail and leave no valid abo behind.
		assertEquals(INVALID, run(app.createExternalAboInstance(user, "wrong")::checkNewLogin));
		assertTrue(ExternalAbo.getValidAbos().isEmpty());
		ExternalAbo abo = app.createExternalAboInstance(user, password);
		assertEquals(VALID, run(abo::checkNewLogin));
		assertTrue(abo.hasDocAccess(doc));

		// Counted before the restore, so only what the restored abo reports is checked below.
		int reports = reports().size();
		ExternalAbo restored = app.createExternalAboInstance();
		// Equality with the only valid abo shows that the successful login stored its record.
		assertEquals(Collections.singletonList(restored), ExternalAbo.getValidAbos());
		assertEquals(VALID, run(restored::check));
		assertTrue(restored.hasDocAccess(doc));
		restored.logout();
		assertTrue(ExternalAbo.getValidAbos().isEmpty());
		// what the restored abo reported is for the group of its record, the one selected at the login
		List<String> made = reports();
		made = made.subList(reports, made.size());
		// Every such report must begin with the selected group's id in brackets, e.g. "[10] " for
		// group 10.
		String group = "[" + app.getSelectedRegionPdfGroup().getGroupId() + "] ";
		assertTrue(made.toString(), made.stream().allMatch(report -> report.startsWith(group)));
		// After the logout a new start restores nothing.
		app.createExternalAboInstance();
		assertTrue(ExternalAbo.getValidAbos().isEmpty());
		return restored;
	}

	@Test
	public void mhs() throws Exception
	{
		use("/mhs", EditionAbo::new, EditionAbo::new);
		MHS.addAccount("ada", "pw", new JSONObject().put("payprivileges", new JSONArray().put(new JSONObject()
				.put("MP", new JSONObject().put("ePaper", true).put("validFrom", "0").put("validTill", "0").put("deliveryDays", ALL_DAYS)))));
		logInCheckAndLogOut("ada", "pw", doc(1001));
		// The session on the server ends after the logout returns, so its count is polled.
		waitFor(() -> MHS.sessions() == 0);
	}

	@Test
	public void sbMhs() throws Exception
	{
		use("/sbmhs", SB_MHS_SWMHExternalAbo::new, SB_MHS_SWMHExternalAbo::new);
		SB_MHS.addAccount("ada", "pw", new JSONObject().put("payprivileges", new JSONArray().put(new JSONObject()
				.put("SUN", new JSONObject().put("ePaper", true).put("deliveryDays", ALL_DAYS)))));
		// The SUN privilege with ePaper opens 2001, an issue of that region.
		logInCheckAndLogOut("ada", "pw", doc(2001));
	}

	@Test
	public void fact() throws Exception
	{
		use("/fact", FACT_SWMHExternalAbo::new, FACT_SWMHExternalAbo::new);
		FACT.addAccount("ada", "pw", new JSONObject().put("id", 42).put("grants", new JSONArray().put("zvw_epaper")));
		// Same password, no grants: used below to show a valid login without access.
		FACT.addAccount("bob", "pw", new JSONObject().put("id", 43).put("grants", new JSONArray()));
		logInCheckAndLogOut("ada", "pw", doc(1001));

		// a login without the grant is valid, but grants nothing
		ExternalAbo bob = app.createExternalAboInstance("bob", "pw");
		assertEquals(VALID, run(bob::checkNewLogin));
		assertFalse(bob.hasDocAccess(doc(1001)));
	}

	@Test
	public void ez() throws Exception
	{
		use("/ez", EZ_SWMHExternalAbo::new, EZ_SWMHExternalAbo::new);
		// The expiry is given as epoch seconds of two days ago, in a string.
		EZ.addAccount("ada", "pw", new JSONObject().put("subscription_valid_till", String.valueOf(seconds(2))).put("abo_zeitung", "xx,swmh"));
		ExternalAbo abo = logInCheckAndLogOut("ada", "pw", doc(1003));
		assertFalse(abo.hasDocAccess(doc(1001)));
		// a start without a record reports no lost abo
		int reports = reports().size();
		app.createExternalAboInstance();
		assertEquals(reports, reports().size());
	}

	@Test
	public void sb() throws Exception
	{
		use("/sb", SB_SWMHExternalAbo::new, SB_SWMHExternalAbo::new);
		// MP runs until three days ahead and SUN ended two days ago; migrate makes the login raise
		// the migration event.
		SB.addAccount("ada", "pw", new JSONObject().put("subscriptions", new JSONObject().put("MP", day(-3)).put("SUN", day(2))).put("migrate", true));
		List<Object> migration = new ArrayList<Object>();
		EvReceiver receiver = (event, data) -> migration.add(data);
		EV.register(SWMHExternalAbo.EV_SHOW_MIGRATION_MSG, receiver);
		// the issues of an expired region are not asked for
		ExternalAbo abo = logInCheckAndLogOut("ada", "pw", doc(1001));
		assertFalse(abo.hasDocAccess(doc(2001)));
		assertEquals(Collections.singletonList("MP"), ((SB_SWMHExternalAbo) abo).getLoginActiveRegionCodes());
		// The event comes twice, first with true, then with false, possibly after the login
		// returns, hence the wait.
		waitFor(() -> migration.size() == 2);
		assertEquals(Arrays.asList(true, false), migration);
	}

	@Test
	public void sbMigrationPopupLogsOutWhenCancelled() throws Exception
	{
		use("/sb", SB_SWMHExternalAbo::new, SB_SWMHExternalAbo::new);
		SB.addAccount("ida", "pw", new JSONObject().put("subscriptions", new JSONObject().put("MP", day(-3))).put("migrate", true));
		// Boarding marked done so the activity opens without the boarding screens.
		app.setBoardingDone(true);
		// The provider is registered before the activity is built and set up.
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.obnomex.swmh.firebaseinitprovider");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Start.load();
		// This class's login, not the login screen; the activity answers it with the migration
		// popup.
		login("ida", "pw");
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("bigPopup") != null);
		SWMHExtAboMigrationFragment popup = (SWMHExtAboMigrationFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
		// Cancelling the popup asks whether to log out; the positive button confirms, and the abo
		// goes away in the background.
		popup.onCancel(popup.getDialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ExternalAbo.getValidAbos().isEmpty());
		// Ends the activity so the next test starts without it.
		controller.pause().stop().destroy();
	}

	@Test
	public void sz() throws Exception
	{
		use("/sz", SZ_SWMHExternalAbo::new, SZ_SWMHExternalAbo::new);
		// The subscription ended a day ago; 1002 still opens and 1001 does not.
		SZ.addAccount("ada", "pw", new JSONObject().put("subscriptions", new JSONObject().put("SWMH", day(1))));
		ExternalAbo abo = logInCheckAndLogOut("ada", "pw", doc(1002));
		assertFalse(abo.hasDocAccess(doc(1001)));
	}

	@Test
	public void biet() throws Exception
	{
		use("/biet", BIET_SWMHExternalAbo::new, BIET_SWMHExternalAbo::new);
		// till lies 30 days ahead.
		BIET.addAccount("ada", "pw", new JSONObject().put("plenigoid", "p-1").put("permissions", new JSONArray().put("EBZ")).put("till", day(-30)));
		logInCheckAndLogOut("ada", "pw", doc(1001));
		ExternalAbo wrong = app.createExternalAboInstance("ada", "nope");
		run(wrong::checkNewLogin);
		// A wrong password must leave this exact message for the login screen.
		assertEquals("Benutzername oder Passwort falsch.", wrong.getLastCheckErrorMsg());
	}

	@Test
	public void zvw() throws Exception
	{
		use("/zvw", ZVW_SWMHExternalAbo::new, ZVW_SWMHExternalAbo::new);
		ZVW.addAccount("ada", "pw", new JSONObject().put("tid", "T-1").put("gpnr", "G-1").put("digital", true));
		logInCheckAndLogOut("ada", "pw", doc(1001));
	}

	@Test
	public void c1() throws Exception
	{
		// Empty path: C1ExternalAbo reaches its server through getC1Parameters, not through the
		// external abo URL.
		use("", C1ExternalAbo::new, C1ExternalAbo::new);
		// The connector uses the same keys as the app's parameters, so the user and purchase it
		// registers are the ones the abo later finds.
		C1ConnectorSettings settings = new C1ConnectorSettings();
		settings.setApiBaseUrl(c1.baseUrl());
		settings.setCipBaseUrl(c1.baseUrl());
		settings.setAppId(app.getPackageName());
		settings.setStoreId("store");
		settings.setClientKey("key");
		settings.setClientSecret("secret");
		settings.setEnableNetworkSecurityHeader(true);
		C1Connector shop = new C1Connector(app, settings);
		LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
		// Each call adds exactly one answer, the status on success and the exception or
		// "cancelled" otherwise, so the queue size counts finished calls.
		WebServiceCallback<Object> callback = new WebServiceCallback<Object>()
		{
			public void onSuccess(ApiResponseStatus status, Object response) { answers.add(status); }
			public void onFailure(Exception e) { answers.add(e); }
			public void onCancel() { answers.add("cancelled"); }
		};
		// Each step waits for its answer, as each builds on the one before: device, user,
		// purchase, then its assignment to the user.
		shop.registerDeviceForService("epaper", (WebServiceCallback) callback);
		waitFor(() -> answers.size() == 1);
		shop.registerUser("ada", "pw", (WebServiceCallback) callback);
		waitFor(() -> answers.size() == 2);
		shop.registerPurchase("full", "order-1", "token-1", "9.99", (WebServiceCallback) callback);
		waitFor(() -> answers.size() == 3);
		shop.assignPurchasesToUser(null, "order-1", (WebServiceCallback) callback);
		waitFor(() -> answers.size() == 4);
		// A failure would show up here as an exception in the queue.
		for(Object answer : answers)
			assertTrue(String.valueOf(answer), answer instanceof ApiResponseStatus);
		// Clears the connector's stored user data except its tracking id, so the abo has to log in
		// on its own.
		shop.getUserModel().deleteExceptTrackingId();

		logInCheckAndLogOut("ada", "pw", doc(1001));

		// the logout ended the session on the server
		waitFor(() ->
		{
			// The inner wait gets the one answer to this call; the outer wait repeats the call
			// until that answer is an exception, allowing the session to end after the logout
			// returns.
			answers.clear();
			shop.validateGlobalSession((WebServiceCallback) callback);
			waitFor(() -> !answers.isEmpty());
			return answers.peek() instanceof WebServiceException;
		});
	}

	ExternalAbo login(String user, String password) throws Exception
	{
		ExternalAbo abo = app.createExternalAboInstance(user, password);
		assertEquals(VALID, run(abo::checkNewLogin));
		return abo;
	}

	static String weekday(PdfDocument doc)
	{
		// Locale.US gives English weekday names, which lower-cased match the keys of ALL_DAYS.
		return new SimpleDateFormat("EEEE", Locale.US).format(doc.getReleaseDateFull()).toLowerCase();
	}

	@Test
	public void mhsPrivilegesHoldFromTheirFirstToTheirLastDayOnTheirDeliveryDays() throws Exception
	{
		use("/mhs", EditionAbo::new, EditionAbo::new);
		// A copy, so the shared ALL_DAYS stays unchanged while 1004's weekday is switched off.
		JSONObject days = new JSONObject(ALL_DAYS.toString()).put(weekday(doc(1004)), false);
		// MP holds from 25 to 10 days ago, given in epoch seconds.
		MHS.addAccount("eve", "pw", new JSONObject().put("payprivileges", new JSONArray().put(new JSONObject()
				.put("MP", new JSONObject().put("validFrom", String.valueOf(seconds(25))).put("validTill", String.valueOf(seconds(10))).put("deliveryDays", days))
				.put("XX", new JSONObject().put("deliveryDays", ALL_DAYS)))));
		ExternalAbo abo = login("eve", "pw");
		assertTrue(abo.hasDocAccess(doc(1003)));
		// The product name carries the date twelve days back.
		assertEquals("Verlagsabo-" + day(12), abo.getDocAccessProducts(doc(1003))[0]);
		// 1004 falls on the switched-off weekday; 1005 and 1002 fall outside MP's days and 2001 in
		// another edition, as these assertions require.
		assertFalse(abo.hasDocAccess(doc(1004)));
		assertFalse(abo.hasDocAccess(doc(1005)));
		assertFalse(abo.hasDocAccess(doc(1002)));
		assertFalse(abo.hasDocAccess(doc(2001)));
	}

	@Test
	public void sbMhsPrivilegesGrantTheirRegionsWhichComeFirst() throws Exception
	{
		use("/sbmhs", SB_MHS_SWMHExternalAbo::new, SB_MHS_SWMHExternalAbo::new);
		// MP without ePaper grants nothing, SUN with it grants its region.
		SB_MHS.addAccount("eve", "pw", new JSONObject().put("payprivileges", new JSONArray().put(new JSONObject()
				.put("MP", new JSONObject().put("ePaper", false).put("deliveryDays", ALL_DAYS))
				.put("SUN", new JSONObject().put("ePaper", true).put("deliveryDays", ALL_DAYS)))));
		SB_MHS_SWMHExternalAbo abo = (SB_MHS_SWMHExternalAbo) login("eve", "pw");
		assertFalse(abo.hasDocAccess(doc(1001)));
		assertTrue(abo.hasDocAccess(doc(2001)));
		assertEquals(Collections.singletonList("SUN"), abo.getLoginActiveRegionCodes());
		List<PdfGroup> sorted = app.getSortRegionGroups(app.getState().getPdfPlaces().getGroups(), doc(1001).getReleaseDateFull());
		// The region of the active abo, SUN, is sorted before MP.
		assertEquals(Arrays.asList("SUN", "MP"), Arrays.asList(sorted.get(0).getShortName(), sorted.get(1).getShortName()));
	}

	@Test
	public void zvwReadsTheSoapAnswers() throws Exception
	{
		use("/zvw", ZVW_SWMHExternalAbo::new, ZVW_SWMHExternalAbo::new);
		ZVW.addAccount("bob", "pw", new JSONObject().put("tid", "T-2").put("gpnr", "G-2").put("digital", false));
		// cid has an empty tid, which the abo must treat as no customer.
		ZVW.addAccount("cid", "pw", new JSONObject().put("tid", "").put("gpnr", "G-3").put("digital", true));
		// a customer without the digital subscription logs in, but gets no access
		assertFalse(login("bob", "pw").hasDocAccess(doc(1001)));
		// an empty id answer is no customer
		ExternalAbo cid = app.createExternalAboInstance("cid", "pw");
		assertEquals(INVALID, run(cid::checkNewLogin));
		assertTrue(cid.getLastCheckErrorMsg().startsWith("Leider wurde kein"));
	}
}
