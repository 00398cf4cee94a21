package com.obnomex.p4p;

import static com.obnomex.p4p.AppJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingStandIn;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.blackberry.PayLibBlackberry;
import com.obnomex.paylib.google.Security;
import com.obnomex.standin.AccountServer;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;
import com.obnomex.swmh.Consts;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Buying, free issues, coupons, restore, App-ID, the trial and external subscriptions through App,
 * PayLib and the p4p tasks, against the store stand-ins and the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PayJobsTest
{
	private StandInServer server;
	private AccountServer account;
	private App app;
	private AppState state;

	/** The store's answers: items, then each purchase's item (or null when refused). */
	private final List<Object> answers = new ArrayList<Object>();
	private final PayLib.PayLibItemDataListener items = result -> answers.add(result);
	private final PayLib.PayLibPurchaseListener purchases = (message, item, success, tag) -> answers.add(success ? item : "refused");

	@Before
	public void start() throws Exception
	{
		File data = new File("stubs/data/p4p");
		PlatformServer platform = new PlatformServer(data, TestApp.COMPANY_ID, TestApp.USER, TestApp.PASSWORD, TestApp.MAIN_JSON_PATH);
		account = new AccountServer(data, TestApp.USER, TestApp.PASSWORD);
		server = new StandInServer().add("/", platform).add(String.format(Platform.PATH_ACCOUNT, TestApp.COMPANY_ID, ""), account).start();
		platform.setBaseUrl(server.getBaseUrl());
		System.setProperty(C.BASE_URL_PROPERTY, server.getBaseUrl());
		app = App.get();
		C.get = app.setupConfig();
		Field settings = Settings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);
		PurchasingService.setPurchasesAllowed(false);
		PayLib.initAmazon(app, false);
		waitFor(() -> PayLib.get().getCurrentUserId() != null);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	/** EV holds its receivers weakly: this one is kept here. */
	private EvReceiver initDone;

	private void init() throws InterruptedException
	{
		final List<Object> got = new ArrayList<Object>();
		initDone = (event, data) -> got.add(data);
		EV.register(App.EV_APP_INIT_DONE, initDone);
		assertTrue(app.initApp(true));
		waitFor(() -> !got.isEmpty());
		state = (AppState) got.get(0);
	}

	private PdfDocument doc(int id)
	{
		return state.getPdfPlaces().findDocumentById(id);
	}

	private AboProduct product(List<AboProduct> products, String id)
	{
		for(AboProduct p : products) {
			if(p.getProductId().equals(id)) {
				return p;
			}
		}
		throw new AssertionError(id);
	}

	@SuppressWarnings("unchecked")
	private List<SkuItem> loadItems(String... skus) throws InterruptedException
	{
		answers.clear();
		PayLib.get().loadItemData(items, Arrays.asList(skus), "de_DE");
		waitFor(() -> !answers.isEmpty());
		return (List<SkuItem>) answers.get(0);
	}

	/**
	 * Buys as BuyFragment does and returns the store's answer.
	 */
	private Object buy(AboProduct product, PdfDocument doc, SkuItem sku) throws InterruptedException
	{
		answers.clear();
		app.purchaseWithPayLib(null, purchases, product, sku, new PurchaseTag(product, doc, sku));
		waitFor(() -> !answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void buysAnIssueOnAmazonOnlyWhenTheStoreAndThePlatformLetItThrough() throws Exception
	{
		init();
		PdfDocument doc = doc(1001);
		AboProduct single = doc.getSinglePurchaseProduct();
		List<SkuItem> found = loadItems("mp.single", "mp.abo30", "mp.unknown");
		assertEquals(2, found.size());
		SkuItem sku = found.get(0).getName().equals("mp.single") ? found.get(0) : found.get(1);
		assertEquals("1,99 €", sku.getPrice());

		assertEquals("refused", buy(single, doc, sku));
		assertFalse(app.abo().hasDocAccess(doc));

		PurchasingService.setPurchasesAllowed(true);
		SkuItem bought = (SkuItem) buy(single, doc, sku);
		app.finalizePurchaseSuccess(new PurchaseTag(single, doc, bought), bought.getTransactionId(), true);
		waitFor(() -> app.abo().hasDocAccess(doc));
		assertFalse(app.abo().hasDocAccess(doc(1002)));

		// a receipt the store never gave, or one used already, gives nothing
		app.finalizePurchaseSuccess(new PurchaseTag(single, doc(1002), bought), "forged", false);
		app.finalizePurchaseSuccess(new PurchaseTag(single, doc(1002), bought), bought.getTransactionId(), false);
		assertFalse(app.abo().hasDocAccess(doc(1002)));
	}

	@Test
	public void refusesAGooglePurchaseWhoseSignatureDoesNotVerify() throws Exception
	{
		InAppBillingStandIn store = new InAppBillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		Consts.create();
		PayLib.initGoogleApi3(app, Consts.get.PLAYK, false);
		shadowOf(Looper.getMainLooper()).idle();
		init();
		PdfDocument doc = doc(1001);
		AboProduct single = doc.getSinglePurchaseProduct();
		SkuItem sku = loadItems("mp.single").get(0);
		assertEquals("1,99 EUR", sku.getPrice());

		assertEquals("refused", buy(single, doc, sku));

		// the store sells, the app's signature check refuses
		store.setPurchasesSucceed(true);
		assertEquals("refused", buy(single, doc, sku));
		assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("mp.single"));
		assertFalse(app.abo().hasDocAccess(doc));
	}

	@Test
	public void getsAFreeIssue() throws Exception
	{
		init();
		final List<PdfDocument> got = new ArrayList<PdfDocument>();
		app.purchaseFreeIssue(doc(2001), null, true, new FreeIssuePurchaseListener()
		{
			public void onFreeIssuePurchaseSuccess(PdfDocument doc, Object extra)
			{
				got.add(doc);
			}

			public void onFreeIssuePurchaseFailed(PdfDocument doc, Object extra, boolean noNetwork)
			{
				got.add(null);
			}
		});
		waitFor(() -> !got.isEmpty());
		assertEquals(doc(2001), got.get(0));
		assertTrue(app.abo().hasDocAccess(doc(2001)));
	}

	@Test
	public void downloadsThePreviewOfAnIssueNotBought() throws Exception
	{
		init();
		PdfDocument doc = doc(1001);
		ZipDir preview = app.getPreviewZipDirForDoc(doc);
		final List<Integer> done = new ArrayList<Integer>();
		ZipDownload download = preview.download(false);
		download.setListener(new ZipDownloadListener()
		{
			public void onZipDownloadProgressUpdate(ZipDownload download, int progress, int max)
			{
				if(progress >= max) {
					done.add(progress);
				}
			}

			public void onZipDownloadError(ZipDownload download, int code)
			{
				done.add(-1);
			}
		});
		assertTrue(download.startDownload());
		waitFor(() -> !done.isEmpty());

		assertEquals(3, preview.getStatus());
		assertTrue(new File(preview, "1001.pdf").length() > 0);
		assertFalse(app.abo().hasDocAccess(doc));
		assertFalse(app.archive().hasDocument(doc));
	}

	private Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> redeem(String code) throws InterruptedException
	{
		final List<Platform.PlatformResult<Vector<Platform.CouponRedeemResult>>> got = new ArrayList<>();
		new RedeemCouponTask(null, got::add).execute(code);
		waitFor(() -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void redeemsAGoodCouponOnce() throws Exception
	{
		init();
		assertEquals(0, redeem("").result.size());
		assertEquals(0, redeem("WRONG").result.size());
		assertFalse(app.abo().hasDocAccess(doc(1001)));

		Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> r = redeem("MONTH-FOR-FREE");
		assertTrue(r.comStatus);
		assertEquals("mp.abo30", r.result.get(0).productId);
		assertTrue(app.abo().hasDocAccess(doc(1001)));
		assertEquals(0, redeem("MONTH-FOR-FREE").result.size());
	}

	@Test
	public void restoresASubscriptionThatTheStoreSoldForItsGroupAndPeriod() throws Exception
	{
		init();
		PurchasingService.setPurchasesAllowed(true);
		AboProduct abo30 = product(doc(1001).getGroup().getProductsAvailable(), "mp.abo30");
		// bought, but the app ended before it told the platform
		assertTrue(buy(abo30, doc(1001), loadItems("mp.abo30").get(0)) instanceof SkuItem);
		assertFalse(app.abo().hasDocAccess(doc(1001)));
		final List<Boolean> done = new ArrayList<Boolean>();

		new P4PRestoreTask(done::add, null).execute(true);
		waitFor(() -> !done.isEmpty());

		assertTrue(done.get(0));
		assertTrue(app.abo().hasDocAccess(doc(1001)));
		assertTrue(app.abo().hasDocAccess(doc(1101)));
		assertFalse(app.abo().hasDocAccess(doc(1002)));
	}

	/**
	 * A call of another device, linked to the App-ID ABCDEFGHIJ, to the platform.
	 */
	private void otherDevice(String action, String key, String value)
	{
		Map<String, String> form = new HashMap<String, String>();
		form.put("udid", "other-device");
		form.put("appid", "ABCDEFGHIJ");
		form.put(key, value);
		P4PHttp http = app.p4pHttp();
		assertEquals(200, http.POST(C.get.BASE_URL + String.format(Platform.PATH_ACCOUNT, C.get.COMPANY_ID, action),
				http.getAuthorizedHttpClientBasicAuth(TestApp.USER, TestApp.PASSWORD)).postParams(form).execSync().code());
	}

	@Test
	public void linksDevicesWithAnAppId() throws Exception
	{
		init();
		otherDevice(Platform.ACCOUNT_APPID + "register", "appid", "ABCDEFGHIJ");
		otherDevice(Platform.ACCOUNT_COUPON, "code", "MONTH-FOR-FREE");
		final List<Object> got = new ArrayList<Object>();
		new AppIdRegisterTask("SHORT", got::add).execute((Void) null);
		waitFor(() -> got.size() == 1);
		assertFalse(((Platform.AppIdRegisterDeviceResult) got.get(0)).status);

		// linked, the device gets what the other one has
		new AppIdRegisterTask("ABCDEFGHIJ", got::add).execute((Void) null);
		new P4PRestoreTask(got::add, null).execute(false);
		waitFor(() -> got.size() == 3);
		assertEquals("ABCDEFGHIJ", Settings.get().getAppId());
		assertTrue(app.abo().hasDocAccess(doc(1001)));

		new AppIdUnregisterTask("ABCDEFGHIJ", got::add).execute((Void) null);
		waitFor(() -> got.size() == 4);
		assertEquals(true, got.get(3));
		assertNull(Settings.get().getAppId());

		// the other device unlinks all: this one drops the id when it verifies it
		new AppIdRegisterTask("ABCDEFGHIJ", got::add).execute((Void) null);
		waitFor(() -> got.size() == 5);
		otherDevice(Platform.ACCOUNT_APPID + "unregisterall", "appid", "ABCDEFGHIJ");
		new AppIdOldIdVerifiedTask(state).execute((Void) null);
		waitFor(() -> Settings.get().getAppId() == null);

		new AppIdRegisterTask("ABCDEFGHIJ", got::add).execute((Void) null);
		new AppIdUnregisterAllTask("ABCDEFGHIJ", got::add).execute((Void) null);
		waitFor(() -> got.size() == 7);
		assertEquals(true, got.get(6));
		assertNull(Settings.get().getAppId());
	}

	@Test
	public void grantsTheTrialOnceADevice() throws Exception
	{
		init();
		PdfDocument latest = doc(1001);
		assertFalse(app.shouldHideProbeAbo());
		Platform.PlatformResult<Platform.ProbeAboResult> r = Platform.probeAboAvailable(10, latest.getGroup().getProbeAboProduct(true).getProductId());
		assertTrue(r.result.status);

		app.finalizeProbeAboSuccess(latest, r.result, false);

		assertTrue(app.abo().hasDocAccess(latest));
		assertTrue(app.shouldHideProbeAbo());
		assertFalse(Platform.probeAboAvailable(10, "mp.trial").result.status);
	}

	/**
	 * An external subscription whose server answers with the next of the given states.
	 */
	static class TestAbo extends ExternalAbo
	{
		static final List<EXT_ABO_STATUS> answers = new ArrayList<EXT_ABO_STATUS>();
		String user;

		TestAbo(String user)
		{
			super(5, true);
			this.user = user;
		}

		TestAbo()
		{
			super(5, false);
		}

		protected EXT_ABO_STATUS performCheck()
		{
			return answers.remove(0);
		}

		protected boolean serialize(DataOutput out) throws java.io.IOException
		{
			out.writeUTF(user);
			return true;
		}

		protected boolean deserialize(DataInput in) throws java.io.IOException
		{
			user = in.readUTF();
			return true;
		}

		protected String getExternalAboUid()
		{
			return user;
		}

		protected Date getExpireDate()
		{
			return null;
		}

		public boolean hasDocAccess(PdfDocument doc)
		{
			return true;
		}

		public String[] getDocAccessProducts(PdfDocument doc)
		{
			return new String[]{ "Verlagsabo" };
		}
	}

	@Test
	public void keepsAValidExternalSubscriptionUntilItFailsTooOften() throws Exception
	{
		init();
		TestAbo.answers.addAll(Arrays.asList(ExternalAbo.EXT_ABO_STATUS.INVALID, ExternalAbo.EXT_ABO_STATUS.VALID));
		assertEquals(ExternalAbo.EXT_ABO_STATUS.INVALID, new TestAbo("wrong").checkNewLogin());
		assertTrue(ExternalAbo.getValidAbos().isEmpty());
		final List<Object> login = new ArrayList<Object>();
		new ExternalAboTask(new TestAbo("reader"), new ExternalAboTask.ExternalAboTaskListener()
		{
			public void externalAboTaskStarts(ExternalAbo abo)
			{
				login.add(abo);
			}

			public void externalAboTaskDone(ExternalAbo.EXT_ABO_STATUS status, ExternalAbo abo)
			{
				login.add(status);
			}
		}).execute();
		waitFor(() -> login.size() == 2);
		assertEquals(ExternalAbo.EXT_ABO_STATUS.VALID, login.get(1));

		// restored from its record, and checked again when due
		TestAbo restored = new TestAbo();
		assertEquals("reader", restored.user);
		assertEquals(Arrays.asList(restored), ExternalAbo.getValidAbos());
		ExternalAbo.checkDueAbos();
		for(int i = 0; i <= restored.getFailedToCheckMaxRetryCount(); i++) {
			TestAbo.answers.add(ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK);
			restored.check();
			assertEquals(i < restored.getFailedToCheckMaxRetryCount(), !ExternalAbo.getValidAbos().isEmpty());
		}
		assertNull(new TestAbo().user);

		ExternalAbo.reportAboStatusToP4P(new int[]{ 10 }, "Verlagsabo", true);
		assertEquals(Arrays.asList("[10] Verlagsabo 1"), account.getExtAboReports());
	}

	/**
	 * Restores its external subscription with the abo model, as the app does.
	 */
	public static class RestoringApp extends TestApp
	{
		TestAbo restored;
		boolean placesKnown;

		@Override
		protected void onAboModelLoaded(AboModel result)
		{
			restored = new TestAbo();
			placesKnown = getState() != null;
		}
	}

	@Test
	@Config(application = RestoringApp.class)
	public void restoresTheExternalSubscriptionWithThePlacesOnANewStart() throws Exception
	{
		init();
		TestAbo.answers.add(ExternalAbo.EXT_ABO_STATUS.VALID);
		new TestAbo("reader").checkNewLogin();
		for(String field : new String[]{ "mState", "mAbo" }) {
			Field f = App.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(app, null);
		}
		Field settings = Settings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);

		init();

		RestoringApp restarted = (RestoringApp) app;
		assertEquals("reader", restarted.restored.user);
		assertTrue(restarted.placesKnown);
		restarted.restored.remove();
	}

	@Test
	public void verifiesTheStoresSignatureAndMapsSkusPerStore() throws Exception
	{
		Consts.create();
		Security.setPublicKey(Consts.get.PLAYK);
		assertFalse(Security.verifyPurchase("{}", "c2lnbmF0dXJl"));
		assertFalse(Security.verifyPurchase("{\"productId\":\"mp.single\"}", ""));

		assertEquals("mp-single", new SkuItem("mp-single", SkuItem.SkuItemType.ENTITLED, true).getName());
		PayLib.setSkuMapping(PayLibBlackberry.DEFUALT_SKU_MAPPING);
		try
		{
			assertEquals("mp.single", new SkuItem("mp-single", SkuItem.SkuItemType.ENTITLED, true).getName());
			assertEquals("mp-abo30", new SkuItem("mp.abo30", SkuItem.SkuItemType.SUBSCRIPTION, false).getStoreSku());
		}
		finally
		{
			PayLib.setSkuMapping(null);
		}
	}
}
