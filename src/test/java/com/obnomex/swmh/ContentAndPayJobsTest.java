package com.obnomex.swmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingStandIn;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.AppJobsTest;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.OldIssuesAutoDeleteTask;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.download.zip.ZipDir;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content's and the account's jobs under SpecApp against the stand-ins: loading, who may read
 * which issue, the free-space check, auto-deletion, buying, preview, coupons, restore, App-ID and trial.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentAndPayJobsTest
{
    private MainActivity activity;

    @BeforeClass
    public static void standIns() throws Exception
    {
        Start.startStandIns(new File("stubs/data/p4p"));
    }

    @Before
    public void unpaid()
    {
        // The Amazon store refuses purchases until a test allows them.
        PurchasingService.setPurchasesAllowed(false);
    }

    @After
    public void endProcess() throws Exception
    {
        new MainActivityJobsTest().endProcess();
    }

    @AfterClass
    public static void stopStandIns()
    {
        Start.server.stop();
    }

    /** Starts the app on Wi-Fi (Robolectric's network is mobile data, where downloads wait). */
    private MainActivity start() throws Exception
    {
        SWMHApp.get().setBoardingDone(true);
        // Set on the application before launch, so the first load's downloads do not wait.
        MainActivityJobsTest.wifi(RuntimeEnvironment.getApplication());
        return activity = Start.launch();
    }

    /** Starts the app on an Amazon device, whose store stand-in answers unpaid. */
    private MainActivity startOnAmazon() throws Exception
    {
        // Set before start, so the app comes up as on an Amazon device.
        ShadowBuild.setManufacturer("Amazon");
        start();
        // The store reports its user id asynchronously, and the test waits for it before buying.
        AppJobsTest.waitFor(() -> PayLib.get().getCurrentUserId() != null);
        return activity;
    }

    private static PdfDocument doc(int id)
    {
        return App.get().getState().getPdfPlaces().findDocumentById(id);
    }

    private void tap(View v)
    {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastMessage()
    {
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Waits until the latest dialog is a new one that shows the given text. */
    private void waitForMessage(int id) throws InterruptedException
    {
        String text = activity.getString(id);
        // Matching the exact text skips older dialogs. The reset afterwards means a repeated
        // message has to come from a new dialog.
        AppJobsTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && lastMessage().equals(text));
        ShadowAlertDialog.reset();
    }

    private ZipDir download(PdfDocument doc) throws InterruptedException
    {
        ZipDir zip = App.get().getZipDirForDoc(doc);
        assertTrue(App.get().downloadDoc(doc));
        AppJobsTest.waitFor(() -> zip.getStatus() == 3);
        return zip;
    }

    @Test
    public void loadsTheContentAndReloadsOnlyAfterTheInterval() throws Exception
    {
        start();
        AppState state = App.get().getState();
        assertEquals(AppState.STATUS_LOADED, state.getStatusCode());
        assertEquals("4", state.getMainJSON().getParameter("pagesBetweenAds"));
        assertEquals(1001, state.getPdfPlaces().findGroupById(10).getLatestDoc().getId());
        assertEquals(10, state.getAdverts().getAdvertisementForId(1).getPdfGroupId());

        // within RE_INIT_INTERVAL_SEC only a forced init loads again
        assertFalse(App.get().initApp(false));
        // Within the interval initApp(false) returns false, while a forced init loads again and
        // ends LOADED.
        assertEquals(AppState.STATUS_LOADED, AppJobsTest.init(true).getStatusCode());
    }

    @Test
    public void refusesADownloadWithoutFreeSpace() throws Exception
    {
        start();
        // A pdf_size of Long.MAX_VALUE/4 bytes is more than any free space, so downloadDoc refuses
        // it.
        JSONObject huge = new JSONObject().put("id", 9).put("release_date_full_ts", 0).put("pdf_size", Long.MAX_VALUE / 4)
                .put("zip", Start.server.getBaseUrl() + "/none.zip");
        PdfDocument doc = new PdfDocument(huge, null);

        assertFalse(App.get().downloadDoc(doc));
        // Refused outright: the zip status stays 0 and the archive never gets the issue.
        assertEquals(0, App.get().getZipDirForDoc(doc).getStatus());
        assertFalse(App.get().archive().hasDocument(doc));
    }

    @Test
    public void autoDeletesIssuesPastTheDaysButKeepsTheTwoNewestOfThem() throws Exception
    {
        start();
        PdfDocument recent = doc(1002), old = doc(1003), older = doc(1004), oldest = doc(1005);
        for(PdfDocument d : new PdfDocument[]{ recent, old, older, oldest })
            download(d);
        SWMHApp.get().setAutoRemoveOldIssues(true);
        // With 7 days set, only 1005, the oldest, may go. 1003 and 1004 stay as the two newest
        // past the days, and 1002 stays as well.
        SWMHApp.get().setOldIssuesAutoDeleteDays(7);
        final List<Object> done = new ArrayList<Object>();
        EvReceiver r = (event, data) -> done.add(event);
        // Receiving the task's done event is the only way the test knows the deletion has
        // finished.
        EV.register(OldIssuesAutoDeleteTask.EV_OLD_ISSUES_AUTO_DELETE_TASK_DONE, r);

        // a fresh load starts the app's own task
        AppJobsTest.init(true);
        AppJobsTest.waitFor(() -> !done.isEmpty());

        for(PdfDocument kept : new PdfDocument[]{ recent, old, older })
            assertTrue(App.get().archive().hasDocument(kept));
        assertFalse(App.get().archive().hasDocument(oldest));
        assertEquals(0, App.get().getZipDirForDoc(oldest).getStatus());
    }

    private BuyFragment openBuyScreen(PdfDocument doc)
    {
        activity.buy(null, doc);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getBuyFragment();
    }

    private List<View> purchaseOptions(BuyFragment buy) throws InterruptedException
    {
        ViewGroup options = buy.getView().findViewById(R.id.buyPurchaseOptionsContainer);
        // Options appear only after the prices load. Children without a price view are skipped.
        AppJobsTest.waitFor(() -> options.getChildCount() > 0);
        List<View> items = new ArrayList<View>();
        for(int i = 0; i < options.getChildCount(); i++)
            if(options.getChildAt(i).findViewById(R.id.buyItemPrice) != null)
                items.add(options.getChildAt(i));
        return items;
    }

    private static String price(View item)
    {
        return ((TextView) item.findViewById(R.id.buyItemPrice)).getText().toString();
    }

    @Test
    public void buysAnIssueOnAmazonOnceTheStorePaysAndItsSupplementComesWithIt() throws Exception
    {
        startOnAmazon();
        List<View> items = purchaseOptions(openBuyScreen(doc(1001)));
        // The Amazon store's price carries the euro sign; Google's carries EUR.
        assertEquals(" f\u00fcr 1,99 \u20ac", price(items.get(0)));
        assertTrue(items.size() > 1);

        tap(items.get(0));
        // While purchases are refused, a tap buys nothing. After the wait, neither the issue nor
        // its supplement is accessible.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.get().abo().hasDocAccess(doc(1001)));
        assertFalse(App.get().abo().hasDocAccess(doc(1101)));

        // From here on the store pays, and the same option is tapped again.
        PurchasingService.setPurchasesAllowed(true);
        tap(items.get(0));
        AppJobsTest.waitFor(() -> App.get().abo().hasDocAccess(doc(1001)));
        // SpecApp's rule: a bought issue gives the supplement of its day, not of another
        assertTrue(App.get().abo().hasDocAccess(doc(1101)));
        assertFalse(App.get().abo().hasDocAccess(doc(1102)));
        assertFalse(App.get().abo().hasDocAccess(doc(1002)));
    }

    @Test
    public void refusesAGooglePurchaseWhoseSignatureDoesNotVerify() throws Exception
    {
        InAppBillingStandIn store = new InAppBillingStandIn(RuntimeEnvironment.getApplication());
        // Routes the billing bind intent to the in-process store, so the app's billing connection
        // reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        start();
        List<View> items = purchaseOptions(openBuyScreen(doc(1001)));
        assertEquals(" f\u00fcr 1,99 EUR", price(items.get(0)));

        // the store sells, the app's check against Consts.PLAYK refuses before the platform hears of it
        final List<Object> succeeded = new ArrayList<Object>();
        EvReceiver r = (event, data) -> succeeded.add(event);
        EV.register("evPayLibPurchaseSuccess", r);
        store.setPurchasesSucceed(true);
        tap(items.get(0));
        // Waits until the store records mp.single as bought, then gives the app time to check the
        // purchase.
        AppJobsTest.waitFor(() -> store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("mp.single"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // No success event was sent and there is no access, so the refused purchase granted
        // nothing.
        assertTrue(succeeded.isEmpty());
        assertFalse(App.get().abo().hasDocAccess(doc(1001)));
    }

    @Test
    public void downloadsAndOpensThePreviewBeforeBuying() throws Exception
    {
        start();
        BuyFragment buy = openBuyScreen(doc(1001));
        tap(buy.getView().findViewById(R.id.buyPopupPreviewBtn));

        // The preview zip loads first, then the reader opens on it; neither access nor the archive
        // changes.
        AppJobsTest.waitFor(() -> App.get().getPreviewZipDirForDoc(doc(1001)).getStatus() == 3);
        AppJobsTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PdfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(App.get().abo().hasDocAccess(doc(1001)));
        assertFalse(App.get().archive().hasDocument(doc(1001)));
    }

    private void redeem(String code, int message) throws InterruptedException
    {
        ((EditText) activity.findViewById(R.id.couponRedeemAboCodeEdit)).setText(code);
        tap(activity.findViewById(R.id.couponRedeemSendButton));
        waitForMessage(message);
    }

    @Test
    public void redeemsAGoodCouponOnceOnItsScreen() throws Exception
    {
        start();
        activity.showCouponRedeemMenuFragment();
        shadowOf(Looper.getMainLooper()).idle();

        // An empty code is too short and an unknown code fails. The good code grants access once
        // and is refused the second time.
        redeem("", R.string.gutschein_code_failed_too_short);
        redeem("WRONG", R.string.gutschein_code_failed);
        assertFalse(App.get().abo().hasDocAccess(doc(1001)));
        redeem("MONTH-FOR-FREE", R.string.gutschein_code_completed);
        assertTrue(App.get().abo().hasDocAccess(doc(1001)));
        redeem("MONTH-FOR-FREE", R.string.gutschein_code_failed);
    }

    @Test
    public void restoresFromTheSettingsASubscriptionTheStoreSoldForItsGroupAndPeriod() throws Exception
    {
        startOnAmazon();
        PurchasingService.setPurchasesAllowed(true);
        AboProduct abo30 = null;
        for(AboProduct p : doc(1001).getGroup().getProductsAvailable())
            if(p.getProductId().equals("mp.abo30"))
                abo30 = p;
        final List<SkuItem> skus = new ArrayList<SkuItem>();
        // Loads the store's data for mp.abo30 in de_DE; the purchase call below needs its SkuItem.
        PayLib.get().loadItemData(skus::addAll, Collections.singletonList("mp.abo30"), "de_DE");
        AppJobsTest.waitFor(() -> !skus.isEmpty());
        // bought, but the app ended before it told the platform
        final List<Object> bought = new ArrayList<Object>();
        App.get().purchaseWithPayLib(null, (message, item, success, tag) -> bought.add(success), abo30, skus.get(0),
                new PurchaseTag(abo30, doc(1001), skus.get(0)));
        AppJobsTest.waitFor(() -> !bought.isEmpty());
        // The store reports success, yet access is still off, so the later grant can only come
        // from the restore.
        assertEquals(true, bought.get(0));
        assertFalse(App.get().abo().hasDocAccess(doc(1001)));

        activity.showSettingsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity.findViewById(R.id.settingsRestorePaymentsBtn));
        waitForMessage(R.string.abo_restore_comlpeted);

        assertTrue(App.get().abo().hasDocAccess(doc(1001)));
        // Restored for its group and period: 1001 and its supplement 1101 are readable, while 1002
        // is not.
        assertTrue(App.get().abo().hasDocAccess(doc(1101)));
        assertFalse(App.get().abo().hasDocAccess(doc(1002)));
    }

    /** A call of another device, linked to the App-ID ABCDEFGHIJ, to the platform. */
    private static void otherDevice(String action, String key, String value)
    {
        Map<String, String> form = new HashMap<String, String>();
        form.put("udid", "other-device");
        form.put("appid", "ABCDEFGHIJ");
        form.put(key, value);
        P4PHttp http = App.get().p4pHttp();
        // Goes through the app's own HTTP client with basic auth from C; anything but 200 fails
        // the test.
        assertEquals(200, http.POST(C.get.BASE_URL + String.format(Platform.PATH_ACCOUNT, C.get.COMPANY_ID, action),
                http.getAuthorizedHttpClientBasicAuth(C.get.HTTP_USER, C.get.HTTP_PASSWORD)).postParams(form).execSync().code());
    }

    private void register(String appId, int message) throws InterruptedException
    {
        ((EditText) activity.findViewById(R.id.settAppIdEdit)).setText(appId);
        tap(activity.findViewById(R.id.settAppIdRegisterButton));
        waitForMessage(message);
    }

    private void confirm(int button, int message) throws InterruptedException
    {
        tap(activity.findViewById(button));
        // Confirms the dialog the button opens, then waits for the result message.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitForMessage(message);
    }

    @Test
    public void linksDevicesWithAnAppIdOnItsScreen() throws Exception
    {
        start();
        // The other device links ABCDEFGHIJ and redeems the coupon on it, so the account has
        // access for this device to restore.
        otherDevice(Platform.ACCOUNT_APPID + "register", "appid", "ABCDEFGHIJ");
        otherDevice(Platform.ACCOUNT_COUPON, "code", "MONTH-FOR-FREE");
        activity.showSettingsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity.findViewById(R.id.settingsAppIdBtn));

        register("SHORT", R.string.settAppIdEnterIdTooShort);
        // A too-short id is not stored.
        assertEquals(null, Settings.get().getAppId());
        register("ABCDEFGHIJ", R.string.settAppIdDeviceRegisterSuccess);
        assertEquals("ABCDEFGHIJ", ((TextView) activity.findViewById(R.id.settAppIdCurrAppIdTextView)).getText().toString());
        // linked, the device restores what the other one has
        activity.showSettingsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity.findViewById(R.id.settingsRestorePaymentsBtn));
        waitForMessage(R.string.abo_restore_comlpeted);
        assertTrue(App.get().abo().hasDocAccess(doc(1001)));

        tap(activity.findViewById(R.id.settingsAppIdBtn));
        confirm(R.id.settAppIdUnregisterButton, R.string.settAppIdUnregisterDeviceSuccess);
        // Unlinking this device clears the stored id; unlinking all devices then does the same.
        assertEquals(null, Settings.get().getAppId());
        register("ABCDEFGHIJ", R.string.settAppIdDeviceRegisterSuccess);
        confirm(R.id.settAppIdUnregisterAllButton, R.string.settAppIdUnregisterAllDevicesSuccess);
        assertEquals(null, Settings.get().getAppId());

        // another device unlinks all: this one drops the id when the platform's answer no longer has it
        register("ABCDEFGHIJ", R.string.settAppIdDeviceRegisterSuccess);
        otherDevice(Platform.ACCOUNT_APPID + "unregisterall", "appid", "ABCDEFGHIJ");
        activity.showSettingsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity.findViewById(R.id.settingsRestorePaymentsBtn));
        // The restore asks the platform, whose answer no longer holds the id, so the app clears
        // it.
        AppJobsTest.waitFor(() -> Settings.get().getAppId() == null);
    }

    @Test
    public void trialIsOffInSpecAppButItsTaskGrantsItWhenCalled() throws Exception
    {
        start();
        SWMHApp.get().trialAboCheck();
        // In SpecApp the check does not run, so it is not marked done.
        assertFalse(SWMHApp.get().trialAboCheckDone());
        final List<Object> activated = new ArrayList<Object>();
        EvReceiver r = (event, data) -> activated.add(event);
        EV.register(TrialAboCheckTask.EV_TRIAL_ABO_ACTIVATED, r);

        // Running the task directly for 1001's group grants the trial and sends the activated
        // event.
        new TrialAboCheckTask().executeOnP4PExecutor(doc(1001).getGroup());
        AppJobsTest.waitFor(() -> !activated.isEmpty());

        assertTrue(SWMHApp.get().trialAboCheckDone());
        assertTrue(App.get().abo().hasDocAccess(doc(1001)));
        // With the trial granted, the probe subscription offer is hidden.
        assertTrue(App.get().shouldHideProbeAbo());
    }
}
