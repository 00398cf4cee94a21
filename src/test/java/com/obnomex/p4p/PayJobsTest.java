/*
 * Drives purchases, receipt checks, SKU mapping and external subscriptions through App and PayLib
 * against a StandInServer that serves the platform and account endpoints. start() gives each test
 * a fresh server and app process. It sets the Amazon purchasing path to refuse purchases and waits
 * until the store has reported a user. The PayLib listeners append every store answer to the
 * shared answers list. loadItems and buy clear that list first and then wait for one entry, so
 * each helper call sees only its own answer. TestAbo's static answers list scripts, in order and
 * across all instances, what each subscription check returns.
 */
package com.obnomex.p4p;

import static com.obnomex.p4p.AppJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.blackberry.PayLibBlackberry;
import com.obnomex.paylib.google.Security;
import com.obnomex.paylib.google.util.SkuUtil;
import com.obnomex.standin.AccountServer;
import com.obnomex.standin.PlatformServer;
import com.obnomex.standin.StandInServer;
import com.obnomex.swmh.Consts;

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
import java.util.List;

/**
 * The rules under buying (the store's receipt, the signature check, the SKU mapping per store), the
 * App-ID's verification and external subscriptions, through App, PayLib and the p4p tasks against
 * the store stand-ins and the platform stand-in. The jobs themselves run from the app's screens in
 * com.obnomex.swmh.ContentAndPayJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PayJobsTest
{
	/**
	 * Started in start() and stopped after every test.
	 */
	private StandInServer server;
	/**
	 * Account endpoint of the server; the external subscription test reads the reports it has
	 * received.
	 */
	private AccountServer account;
	/**
	 * Process that AppJobsTest.newProcess created for the running server.
	 */
	private App app;
	/**
	 * Set by init(); it stays null until a test calls init.
	 */
	private AppState state;

	/** The store's answers: items, then each purchase's item (or null when refused). */
	private final List<Object> answers = new ArrayList<Object>();
	/**
	 * Stores the whole item list of one loadItemData call as a single entry.
	 */
	private final PayLib.PayLibItemDataListener items = result -> answers.add(result);
	/**
	 * Records the bought SkuItem on success and the string "refused" otherwise, so a caller tells
	 * the two cases apart by the entry's type.
	 */
	private final PayLib.PayLibPurchaseListener purchases = (message, item, success, tag) -> answers.add(success ? item : "refused");

	@Before
	public void start() throws Exception
	{
		// Both servers read their fixture data from this folder.
		File data = new File("stubs/data/p4p");
		PlatformServer platform = new PlatformServer(data, TestApp.COMPANY_ID, TestApp.USER, TestApp.PASSWORD, TestApp.MAIN_JSON_PATH);
		account = new AccountServer(data, TestApp.USER, TestApp.PASSWORD);
		// The account server is mounted under the account path, formatted with the company id and
		// an empty last argument; every other path goes to the platform server.
		server = new StandInServer().add("/", platform).add(String.format(Platform.PATH_ACCOUNT, TestApp.COMPANY_ID, ""), account).start();
		app = AppJobsTest.newProcess(server, platform);
		// Purchases are refused by default, so a test that buys must allow them first.
		PurchasingService.setPurchasesAllowed(false);
		PayLib.initAmazon(app, false);
		// Store calls need a current user, so the setup waits until PayLib reports one.
		waitFor(() -> PayLib.get().getCurrentUserId() != null);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	private void init() throws InterruptedException
	{
		// Runs the app's startup through AppJobsTest.init and keeps the resulting state for the
		// document lookups below.
		state = AppJobsTest.init(true);
	}

	private PdfDocument doc(int id)
	{
		// Needs init() first, because state is null before it runs.
		return state.getPdfPlaces().findDocumentById(id);
	}

	@SuppressWarnings("unchecked")
	private List<SkuItem> loadItems(String... skus) throws InterruptedException
	{
		// Clearing first makes the wait below stop on this call's answer and not on an earlier
		// one.
		answers.clear();
		PayLib.get().loadItemData(items, Arrays.asList(skus), "de_DE");
		waitFor(() -> !answers.isEmpty());
		// The first answer of a load is the list handed to the items listener.
		return (List<SkuItem>) answers.get(0);
	}

	/**
	 * Buys as BuyFragment does and returns the store's answer.
	 */
	private Object buy(AboProduct product, PdfDocument doc, SkuItem sku) throws InterruptedException
	{
		answers.clear();
		// Tags the purchase with product, issue and SKU, so a later finalizePurchaseSuccess can
		// tell which issue the payment is for.
		app.purchaseWithPayLib(null, purchases, product, sku, new PurchaseTag(product, doc, sku));
		waitFor(() -> !answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void givesNothingForAReceiptTheStoreNeverGaveOrOneUsedAlready() throws Exception
	{
		init();
		PdfDocument doc = doc(1001);
		AboProduct single = doc.getSinglePurchaseProduct();
		// Allows the one purchase this test makes; start() set purchases to be refused.
		PurchasingService.setPurchasesAllowed(true);
		SkuItem bought = (SkuItem) buy(single, doc, loadItems("mp.single").get(0));
		// Finalizing with the transaction id the store returned grants issue 1001, and the test
		// waits until access shows.
		app.finalizePurchaseSuccess(new PurchaseTag(single, doc, bought), bought.getTransactionId(), true);
		waitFor(() -> app.abo().hasDocAccess(doc));

		// A transaction id the store never issued must not grant issue 1002.
		app.finalizePurchaseSuccess(new PurchaseTag(single, doc(1002), bought), "forged", false);
		// The transaction already spent on issue 1001 must not grant issue 1002 a second time.
		app.finalizePurchaseSuccess(new PurchaseTag(single, doc(1002), bought), bought.getTransactionId(), false);
		assertFalse(app.abo().hasDocAccess(doc(1002)));
	}

	/**
	 * An external subscription whose server answers with the next of the given states.
	 */
	static class TestAbo extends ExternalAbo
	{
		/**
		 * Static and shared by every instance. Each performCheck takes the head, so a test queues
		 * one status for each check it expects, and a check on an empty list throws
		 * IndexOutOfBoundsException.
		 */
		static final List<EXT_ABO_STATUS> answers = new ArrayList<EXT_ABO_STATUS>();
		/**
		 * Written by serialize and read back by deserialize; it also serves as the subscription's
		 * uid.
		 */
		String user;

		TestAbo(String user)
		{
			super(5, true);
			this.user = user;
		}

		/**
		 * Builds an instance without a user. The test shows it picks up the stored user while a
		 * valid record exists, and keeps user null once that record is gone.
		 */
		TestAbo()
		{
			super(5, false);
		}

		protected EXT_ABO_STATUS performCheck()
		{
			// Removes and returns the next scripted status.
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

		/**
		 * Grants every issue, so the test exercises only ExternalAbo's validity rules.
		 */
		public boolean hasDocAccess(PdfDocument doc)
		{
			return true;
		}

		public String[] getDocAccessProducts(PdfDocument doc)
		{
			// The product name that the report assertion at the end of the subscription test
			// expects.
			return new String[]{ "Verlagsabo" };
		}
	}

	@Test
	public void keepsAValidExternalSubscriptionUntilItFailsTooOften() throws Exception
	{
		init();
		// Queues one answer for the rejected login and one for the accepted login that follows.
		TestAbo.answers.addAll(Arrays.asList(ExternalAbo.EXT_ABO_STATUS.INVALID, ExternalAbo.EXT_ABO_STATUS.VALID));
		// checkNewLogin returns the status of its first check; an INVALID result must leave no
		// valid subscription behind.
		assertEquals(ExternalAbo.EXT_ABO_STATUS.INVALID, new TestAbo("wrong").checkNewLogin());
		assertTrue(ExternalAbo.getValidAbos().isEmpty());
		final List<Object> login = new ArrayList<Object>();
		// Runs the second login through ExternalAboTask. Its listener records the subscription
		// when the task starts and the status when it is done, so two entries mean the task has
		// finished.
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
		// The second entry is the status passed to externalAboTaskDone.
		assertEquals(ExternalAbo.EXT_ABO_STATUS.VALID, login.get(1));

		// restored from its record, and checked again when due
		TestAbo restored = new TestAbo();
		// The no-argument instance has read its user from the record that the valid login left.
		assertEquals("reader", restored.user);
		// getValidAbos now lists exactly this restored subscription.
		assertEquals(Arrays.asList(restored), ExternalAbo.getValidAbos());
		ExternalAbo.checkDueAbos();
		// Queues FAILED_TO_CHECK before every check. While i is below
		// getFailedToCheckMaxRetryCount the subscription stays valid, and the extra pass where i
		// equals the maximum removes it. With a maximum of 3, passes 0 to 2 keep it and pass 3
		// drops it.
		for(int i = 0; i <= restored.getFailedToCheckMaxRetryCount(); i++) {
			TestAbo.answers.add(ExternalAbo.EXT_ABO_STATUS.FAILED_TO_CHECK);
			restored.check();
			assertEquals(i < restored.getFailedToCheckMaxRetryCount(), !ExternalAbo.getValidAbos().isEmpty());
		}
		// Once the subscription has been dropped its record is gone, so a new instance restores no
		// user.
		assertNull(new TestAbo().user);

		// The account server records the report as the id list, the product and 1 for the true
		// flag.
		ExternalAbo.reportAboStatusToP4P(new int[]{ 10 }, "Verlagsabo", true);
		assertEquals(Arrays.asList("[10] Verlagsabo 1"), account.getExtAboReports());
	}

	/**
	 * Restores its external subscription with the abo model, as the app does.
	 */
	public static class RestoringApp extends TestApp
	{
		/**
		 * Instance built while the abo model loads; the restart test reads its user.
		 */
		TestAbo restored;
		/**
		 * Whether the app already had its state when the abo model finished loading.
		 */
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
		// First start: a valid login here leaves its record in storage.
		init();
		TestAbo.answers.add(ExternalAbo.EXT_ABO_STATUS.VALID);
		new TestAbo("reader").checkNewLogin();
		// Clears the app's state and abo fields, then the Settings singleton, by reflection. The
		// next init then starts like a new process while the stored records stay.
		for(String field : new String[]{ "mState", "mAbo" }) {
			Field f = App.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(app, null);
		}
		Field settings = Settings.class.getDeclaredField("instance");
		settings.setAccessible(true);
		settings.set(null, null);

		// Second start: the abo model loads again and calls onAboModelLoaded.
		init();

		RestoringApp restarted = (RestoringApp) app;
		assertEquals("reader", restarted.restored.user);
		assertTrue(restarted.placesKnown);
		// Drops the record, so later tests start without a valid subscription.
		restarted.restored.remove();
	}

	@Test
	public void verifiesTheStoresSignatureAndMapsSkusPerStore() throws Exception
	{
		// Consts.create fills Consts.get, which supplies the PLAYK key that the signature checks
		// use.
		Consts.create();
		Security.setPublicKey(Consts.get.PLAYK);
		// A signature that does not match the purchase data fails.
		assertFalse(Security.verifyPurchase("{}", "c2lnbmF0dXJl"));
		// An empty signature fails even for well-formed purchase data.
		assertFalse(Security.verifyPurchase("{\"productId\":\"mp.single\"}", ""));

		// Without a mapping, the name is the SKU exactly as given.
		assertEquals("mp-single", new SkuItem("mp-single", SkuItem.SkuItemType.ENTITLED, true).getName());
		// BlackBerry's mapping turns hyphenated store SKUs into the app's dotted names, and dotted
		// names back into store SKUs.
		PayLib.setSkuMapping(PayLibBlackberry.DEFAULT_SKU_MAPPING);
		try
		{
			assertEquals("mp.single", new SkuItem("mp-single", SkuItem.SkuItemType.ENTITLED, true).getName());
			assertEquals("mp-abo30", new SkuItem("mp.abo30", SkuItem.SkuItemType.SUBSCRIPTION, false).getStoreSku());
		}
		finally
		{
			// Resets the static mapping even when an assertion fails, because it would otherwise
			// leak into other tests.
			PayLib.setSkuMapping(null);
		}
	}

	@Test
	public void listsGooglesProductRowsWithAnEmptyFieldOrDescriptionAndSpacedPrices()
	{
		List<String> shown = new ArrayList<String>();
		// Each row after the header gives the SKU, its state and type, one more field (a quoted
		// empty one in the first row), locale;title;description groups, a flag, and country;price
		// pairs. Prices are in millionths, so 1990000 becomes 1,99 EUR. The second row's " DE"
		// pair must still match despite its leading space.
		for(SkuItem item : new SkuUtil("header\nmp.single,published,managed_by_android,\"\",de_DE;Einzelausgabe;Heute,false,DE;1990000\n"
				+ "mp.abo30,published,managed_by_android,false,en_US;Month;30 days;de_DE;30 Tage;,false,US;4990000; DE;4990000")
				.fillSkuInformation("de_DE", Arrays.asList("mp.single", "mp.abo30"))) {
			shown.add(item.getTitle() + "/" + item.getDescription() + "/" + item.getPrice());
		}
		// The de_DE texts are chosen over en_US, and the month product's empty German description
		// stays empty.
		assertEquals(Arrays.asList("Einzelausgabe/Heute/1,99 EUR", "30 Tage//4,99 EUR"), shown);
	}
}
