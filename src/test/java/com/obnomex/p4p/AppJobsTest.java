package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The rules of App's start against the platform stand-in: offline from the cache (without platform
 * and cache: com.obnomex.swmh.MainActivityJobsTest). The jobs themselves run under SpecApp in
 * com.obnomex.swmh.ContentAndPayJobsTest.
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
		app = newProcess(server, platform);
	}

	/**
	 * Points a new app process (no settings opened yet) at the started stand-ins.
	 */
	public static App newProcess(StandInServer server, PlatformServer platform) throws Exception
	{
		platform.setBaseUrl(server.getBaseUrl());
		System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl());
		App app = App.get();
		C.get = app.setupConfig();
		// Clears Settings' static instance through reflection so the next access starts as if no
		// settings had been opened in this process.
		Field settings = Settings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);
		return app;
	}

	@After
	public void stopPlatform()
	{
		server.stop();
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		// Gives up after 20000 ms. Each round runs the main looper so that posted events are
		// delivered, then sleeps 10 ms.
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
	public static AppState init(boolean force) throws InterruptedException
	{
		// A local list fed by the receiver; the first value delivered is taken as the result.
		final List<Object> got = new ArrayList<Object>();
		EvReceiver r = (event, data) -> got.add(data);
		EV.register(App.EV_APP_INIT_DONE, r);
		// initApp must accept the start; a false return fails the test before any waiting.
		assertTrue(App.get().initApp(force));
		waitFor(() -> !got.isEmpty());
		java.lang.ref.Reference.reachabilityFence(r); // EV holds receivers weakly
		return (AppState) got.get(0);
	}

	@Test
	public void startsOfflineFromTheCache() throws Exception
	{
		// The first, online start fills the cache that the offline start reads.
		init(false);
		server.stop();

		// force makes initApp run again even though the app has already started once.
		AppState state = init(true);

		assertEquals(AppState.STATUS_RESTORED, state.getStatusCode());
		assertTrue(state.isRestoredState());
		assertEquals(1001, state.getPdfPlaces().findGroupById(10).getLatestDoc().getId());
		assertNotNull(state.getAdverts().getAdvertisementForId(2));
	}
}
