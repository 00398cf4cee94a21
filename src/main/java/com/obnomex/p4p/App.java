/*
 * Holds the process-wide singleton that ties the config, the cached platform state and the
 * per-user stores together. onCreate sets C.get in the main process. initApp then runs openStores
 * and loadState on the framework executor, passes a new state through the setupRegionals and
 * processPdfPlaces hooks and publishes it in mState, then tells the current activity and posts
 * evAppInitDone. Purchases and trials go to the platform, and what it returns reaches the AboModel
 * through restoreAbosFromList, which posts evDocAccessUpdated. Issue downloads use one cached
 * ZipDir per name, and their completion posts the same event.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import com.obnomex.events.EV;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.Adverts;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;

import org.json.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The application base: the config, the loaded platform data (AppState), the subscription and
 * archive models, the issue downloads and the current activity. An app extends it and fills its
 * hooks.
 */
public abstract class App extends Application implements ZipDownload.DownloadCompletedListener
{
	public static final String EV_APP_INIT_DONE = "evAppInitDone";
	public static final String EV_DOC_ACCESS_UPDATED = "evDocAccessUpdated";

	public static final String PREFS_NAME = "prefs";
	public static final String PREF_OLD_ISSUES_AUTO_DELETE = "oldIssuesAutoDelete";
	public static final String PREF_OLD_ISSUES_AUTO_DELETE_DAYS = "oldIssuesAutoDeleteDays";
	public static final int DEFAULT_OLD_ISSUES_AUTO_DELETE_DAYS = 7;

	/** The settings user while no store account is known. */
	public static final String NULL_ACCOUNT_UID = "NULL_ACCOUNT_UID";

	/**
	 * Set in the constructor, so get() returns null only before the Application object exists;
	 * every static helper here relies on it.
	 */
	private static App sInstance;

	/**
	 * Volatile because the background load writes it while the main thread reads it.
	 */
	private volatile AppState mState;
	/**
	 * True while an AboModel was opened with no places to read; initApp hands it to
	 * onAboModelLoaded once a state is published.
	 */
	private boolean mAboPending;
	private AboModel mAbo;
	private ArchiveModel mArchive;
	/**
	 * Guarded by the App monitor: set in initApp and cleared in the load task's finally block.
	 */
	private boolean mInitRunning;
	/**
	 * Time of the last full platform load in ms; restored states leave it unchanged, so they don't
	 * delay the next attempt.
	 */
	private long mLastInitMillis;
	private P4PActivity mCurrActivity;
	private Class<?> mStartActivityClass;
	private P4PHttp mP4PHttp;
	private final P4PTracking mTracking = new P4PTracking();
	/**
	 * ZipDirs keyed by "pdf_<id>" or "preview_<id>", touched only inside the synchronized zipDir.
	 */
	private final Map<String, ZipDir> mZipDirs = new HashMap<String, ZipDir>();

	public App()
	{
		sInstance = this;
	}

	public static App get()
	{
		return sInstance;
	}

	public static SharedPreferences getPreferences()
	{
		return get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor editPreferences()
	{
		return getPreferences().edit();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// In other processes C.get stays unset, so code that reads the config must run in the main
		// process.
		if(isMainProcess()) {
			NetworkMonitor.init(this);
			C.get = setupConfig();
		}
	}

	private boolean isMainProcess()
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procs = am != null ? am.getRunningAppProcesses() : null;
		// When this pid is not listed, or the list is unavailable, the process is taken to be the
		// main one; a null process name counts as main too.
		for(int i = 0; procs != null && i < procs.size(); i++) {
			if(procs.get(i).pid == Process.myPid()) {
				String name = procs.get(i).processName;
				return name == null || name.equals(getAppMainProcessName()) || name.equals(getPackageName());
			}
		}
		return true;
	}

	/**
	 * The name of the process that runs the app (its application id).
	 */
	protected String getAppMainProcessName()
	{
		return getPackageName();
	}

	/**
	 * Builds the app's config; the base sets C.get to it.
	 */
	protected abstract C setupConfig();

	/*** HOOKS ***/

	protected void initOnMainActivityCreate()
	{
	}

	protected void onAboModelLoaded(AboModel result)
	{
	}

	protected void onArchivModelLoaded(ArchiveModel result)
	{
	}

	/**
	 * After the pdf places are loaded or restored; returns the state to use.
	 */
	public AppState processPdfPlaces(AppState state)
	{
		return state;
	}

	/**
	 * Sorts the groups of a new state into the app's kinds; returns the state to use.
	 */
	public AppState setupRegionals(AppState state)
	{
		return state;
	}

	/**
	 * The platform says that the device's app id has changed: confirm the old one or unregister it.
	 */
	public synchronized void appIdGetOldIdFromUserOrUnregister(String appId)
	{
	}

	protected void onAppIdChanged(String oldAppId, String newAppId)
	{
	}

	protected void onSsoIdChanged(String ssoId)
	{
	}

	public void fireOnAppIdChanged(String newId, String prevId)
	{
		onAppIdChanged(prevId, newId);
	}

	public void fireOnSsoIdChanged(String ssoId)
	{
		onSsoIdChanged(ssoId);
	}

	/*** STATE ***/

	public AppState getState()
	{
		return mState;
	}

	public AboModel abo()
	{
		return mAbo;
	}

	public ArchiveModel archive()
	{
		return mArchive;
	}

	public P4PActivity getCurrActivity()
	{
		return mCurrActivity;
	}

	void setCurrActivity(P4PActivity activity, boolean resumed)
	{
		// A pause clears the field only for the activity stored, so when A pauses after B has
		// resumed, B stays current.
		if(resumed) {
			mCurrActivity = activity;
		}
		else if(mCurrActivity == activity) {
			mCurrActivity = null;
		}
	}

	public void mainActivityOnCreate(Activity activity)
	{
		if(activity instanceof P4PActivity) {
			mCurrActivity = (P4PActivity) activity;
		}
		initOnMainActivityCreate();
	}

	public void setStartActivityClass(Class<?> cls)
	{
		mStartActivityClass = cls;
	}

	public Class<?> getStartActivityClass()
	{
		return mStartActivityClass;
	}

	public TextAssetManager getTextAssetManager()
	{
		return new TextAssetManager(this);
	}

	/**
	 * Closes every screen and starts the start activity anew (after a logout).
	 */
	public void removeAllStacksAndShowLoginPage()
	{
		startActivity(new Intent(this, getStartActivityClass()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	public synchronized P4PHttp p4pHttp()
	{
		if(mP4PHttp == null) {
			mP4PHttp = new P4PHttp();
		}
		return mP4PHttp;
	}

	/**
	 * The user whose settings, cache and stores are opened: the store account, if any.
	 */
	public String getSettingsUserId()
	{
		String uid = PayLib.get() == null ? null : PayLib.get().getCurrentUserId();
		return uid == null ? NULL_ACCOUNT_UID : uid;
	}

	/**
	 * Starts loading the platform's data in the background unless a load is running, or the state
	 * was loaded less than C.RE_INIT_INTERVAL_SEC ago and force is false. When it ends, the current
	 * activity's onApplicationInitDone runs and evAppInitDone is posted with the state.
	 *
	 * @return true when a load was started
	 */
	public synchronized boolean initApp(boolean force)
	{
		// Checked under the same monitor the finally block uses, so at most one load runs at a
		// time.
		if(mInitRunning) {
			return false;
		}
		// Throttle example: with RE_INIT_INTERVAL_SEC = 300 and a load 120000 ms ago, 120000 <
		// 300000 and nothing starts. The 1000L makes the product a long, so large intervals cannot
		// overflow int.
		if(!force && mState != null && mState.getStatusCode() == AppState.STATUS_LOADED
				&& getTimestampMillis() - mLastInitMillis < C.get.RE_INIT_INTERVAL_SEC * 1000L) {
			return false;
		}
		mInitRunning = true;
		new P4PAsyncTask<Void, Void, AppState>()
		{
			@Override
			protected AppState doInBackground(Void... voids)
			{
				try
				{
					openStores();
					AppState state = loadState();
					// A failed state is returned without touching mState, so the previous state
					// stays in use.
					if(state.getStatusCode() == AppState.STATUS_FAILED) {
						return state;
					}
					// loadState returns mState itself when it has nothing newer; only a new object
					// goes through the hooks, setupRegionals first and processPdfPlaces on its
					// result.
					if(state != mState) {
						state = processPdfPlaces(setupRegionals(state));
					}
					mState = state;
					// Hands over the abo model that openStores held back, now that a state with
					// places is published.
					if(mAboPending) {
						mAboPending = false;
						onAboModelLoaded(mAbo);
					}
					ExternalAbo.checkDueAbos();
					return state;
				}
				finally
				{
					// Runs even when loading throws, so a failure never blocks later initApp
					// calls; the flag is cleared before onPostExecute, so another load may start
					// before this one's result is shown.
					synchronized(App.this) {
						mInitRunning = false;
					}
				}
			}

			@Override
			protected void onPostExecute(AppState state)
			{
				if(state.getStatusCode() == AppState.STATUS_FAILED) {
					// nothing loaded nor cached to show: the next resume tries again
					if(mCurrActivity != null) {
						mCurrActivity.hideBlockingProgressDialog();
						mCurrActivity.showMsgOkDialog(0, com.obnomex.p4plib.R.string.noInternetConnection, com.obnomex.p4plib.R.string.OK, null);
					}
					return;
				}
				// The current activity hears first, then every receiver of evAppInitDone.
				if(mCurrActivity != null) {
					mCurrActivity.onApplicationInitDone(state);
				}
				EV.post(EV_APP_INIT_DONE, state);
			}
		}.executeOnP4PExecutor();
		return true;
	}

	/**
	 * Opens the user's settings, cache, archive and subscriptions, once for each user.
	 */
	protected void openStores()
	{
		String uid = getSettingsUserId();
		// The stores are rebuilt when Settings.initForUser returns true or when no abo model
		// exists yet; the salt ties both keys to this user and device.
		if(Settings.initForUser(this, uid) || mAbo == null) {
			String salt = uid + Settings.getDeviceIdentifier();
			// The config hands each key over as hex, and hexKey turns it back into bytes.
			mArchive = new ArchiveModel(this, Settings.genDeviceSpecificFileName(uid, "archive"), hexKey(C.get.ARCHIVE_STORE_SK(salt)));
			onArchivModelLoaded(mArchive);
			if(mState == null) {
				// the external abos that onAboModelLoaded restores read the places: the cached ones on a new start
				mState = stateFromCache(AppState.STATUS_RESTORED);
			}
			mAbo = new AboModel(this, Settings.genDeviceSpecificFileName(uid, "abo"), hexKey(C.get.ABO_STORE_SK(salt)));
			// without cached places, initApp hands the abo model on once the platform's are loaded
			mAboPending = mState == null;
			if(!mAboPending) {
				onAboModelLoaded(mAbo);
			}
		}
	}

	private static byte[] hexKey(String hex)
	{
		// Two hex digits make one byte, so "0a1f" gives {0x0a, 0x1f}; an odd last digit is ignored
		// and a non-hex digit throws NumberFormatException.
		byte[] key = new byte[hex.length() / 2];
		for(int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return key;
	}

	/**
	 * The platform's main JSON, pdf places and adverts, kept in the cache; from the cache when the
	 * platform can't be reached, else the state so far or an empty failed one.
	 */
	protected AppState loadState()
	{
		Platform.PlatformResult<JSONObject> main = Platform.loadMainJSON();
		// Places are fetched only after the main JSON succeeded; otherwise the failed main result
		// stands in, so the check below fails as well.
		Platform.PlatformResult<JSONObject> places = main.comStatus ? Platform.loadPdfPlaces() : main;
		if(main.comStatus && places.comStatus) {
			P4PCache.putData(Settings.MAIN_JSON_DATA, main.result.toString());
			P4PCache.putData(Settings.PDF_PLACES_JSON_DATA, places.result.toString());
			// Adverts are optional: a failed fetch keeps the adverts cached before and does not
			// fail the load.
			if(C.USES_P4P_ADVERTS) {
				Platform.PlatformResult<JSONObject> adverts = Platform.loadAdverts();
				if(adverts.comStatus) {
					P4PCache.putData(Settings.ADVERTS_JSON_DATA, adverts.result.toString());
				}
			}
			mLastInitMillis = getTimestampMillis();
			Settings.get().setLastAppInitTaskDate();
			// The returned state is parsed back from what was just cached, so cache and memory
			// hold the same data.
			return stateFromCache(AppState.STATUS_LOADED);
		}
		// Fallback order: the cached data as RESTORED, then the state already in memory, then an
		// empty FAILED state.
		AppState restored = stateFromCache(AppState.STATUS_RESTORED);
		if(restored != null) {
			return restored;
		}
		return mState != null ? mState : new AppState(new MainJSON(new JSONObject()), new PdfPlaces(new JSONObject()),
				new Adverts(new JSONObject()), AppState.STATUS_FAILED);
	}

	private AppState stateFromCache(int status)
	{
		try
		{
			String main = P4PCache.getData(Settings.MAIN_JSON_DATA);
			String places = P4PCache.getData(Settings.PDF_PLACES_JSON_DATA);
			String adverts = P4PCache.getData(Settings.ADVERTS_JSON_DATA);
			// Missing adverts count as an empty object; missing main or places, or any parse
			// error, gives null.
			if(main == null || places == null) {
				return null;
			}
			return new AppState(new MainJSON(new JSONObject(main)), new PdfPlaces(new JSONObject(places)),
					new Adverts(new JSONObject(adverts != null ? adverts : "{}")), status);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Applies purchases and subscriptions that a store or the platform reported to the models.
	 *
	 * @return true when one of them was new
	 */
	public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> results, AppState state, AboModel aboModel,
			ArchiveModel archiveModel, boolean option, boolean extraOption)
	{
		boolean restored = false;
		for(Platform.PaymentsResult r : results) {
			// Entries whose transaction is already recorded are skipped, so applying the same list
			// twice adds nothing; entries without a transaction id are always applied.
			if(r.transactionId != null && aboModel.hasTransaction(r.transactionId)) {
				continue;
			}
			// A non-negative docId marks a single-issue purchase; any other entry is a
			// subscription for its group.
			if(r.docId >= 0) {
				aboModel.addPurchase(r.docId, r.productId, r.transactionId);
			}
			else {
				aboModel.addAbo(r.groupId, r.productId, r.validFrom, r.validTo, r.printAbo, r.transactionId);
			}
			restored = true;
		}
		if(restored) {
			fireDocAccessUpdated();
		}
		return restored;
	}

	public void fireDocAccessUpdated()
	{
		EV.post(EV_DOC_ACCESS_UPDATED, null);
	}

	/*** DOWNLOADS ***/

	public File getBaseStorageDir()
	{
		return getFilesDir();
	}

	private File getZipsDir()
	{
		File ext = getExternalFilesDir(null);
		return new File(ext != null ? ext : getFilesDir(), ".zips");
	}

	public ZipDir getZipDirForDoc(PdfDocument doc)
	{
		return zipDir("pdf_" + doc.getId(), doc.getZipUrl(), doc.getId());
	}

	public ZipDir getPreviewZipDirForDoc(PdfDocument doc)
	{
		return zipDir("preview_" + doc.getId(), doc.getPreviewZipUrl(), doc.getId());
	}

	/**
	 * One ZipDir a name, made anew when the URL has changed and no download is running.
	 */
	private synchronized ZipDir zipDir(String name, String url, int pdfId)
	{
		ZipDir zip = mZipDirs.get(name);
		// A cached ZipDir is replaced only when a non-null URL differs and no download task is
		// running; a null URL keeps the old one. If a zip URL changes mid-download, the old ZipDir
		// is returned until its task ends.
		if(zip == null || (url != null && !url.equals(zip.getUrl()) && zip.getDownloadTask() == null)) {
			zip = new ZipDir(new File(getZipsDir(), name), url, pdfId, "evZipDir_" + name);
			mZipDirs.put(name, zip);
		}
		return zip;
	}

	/**
	 * Downloads the issue's zip: checks the free space, adds the issue to the archive, records the
	 * local access of an issue read through a temporary access and starts the download.
	 *
	 * @return true when the download started
	 */
	public boolean downloadDoc(PdfDocument doc)
	{
		if(P4PStorageManager.get().insufficientDiskSpace(doc)) {
			if(mCurrActivity != null) {
				mCurrActivity.showMsgInsufficientDiskSpaceDialog(null, getString(com.obnomex.p4plib.R.string.p4pLowDiskSpaceMsg),
						getString(android.R.string.ok), null);
			}
			return false;
		}
		ZipDir zip = getZipDirForDoc(doc);
		// The listener and the archive entry are in place before startDownload, so
		// onZipDownloadCompleted can look the document up.
		ZipDownload zd = zip.download(true);
		zd.addDownloadCompletedListener(this);
		archive().addDocument(doc, true);
		archive().save();
		// Issues opened through a temporary access, or covered by a valid print subscription for
		// their group, are recorded as locally accessible.
		if(abo().hasTmpDocAccess(doc) || abo().hasValidPrintAbo(doc.getGroup(), getTime())) {
			abo().addLocalDocAccess(doc);
		}
		// Nothing starts when the zip's status is 3. Tracking records the issue id, whether the
		// app was in the background and the time in Unix seconds.
		if(zip.getStatus() != 3 && zd.startDownload()) {
			p4pTracking().setDownloadProperties(doc.getId(), !GlobalAppMonitor.isAppActive(), getUnixTimestamp());
			return true;
		}
		return false;
	}

	public P4PTracking p4pTracking()
	{
		return mTracking;
	}

	@Override
	public void onZipDownloadCompleted(ZipDownload download)
	{
		// Looked up by the pdf id the ZipDir was made with; the access event is posted even when
		// the issue is no longer in the archive.
		PdfDocument doc = archive().getDocument(download.getZipDir().getPdfId());
		if(doc != null) {
			archive().addDocument(doc, true);
			archive().save();
		}
		fireDocAccessUpdated();
	}

	/**
	 * Whether issue downloads use the platform's secured URLs; an app switch.
	 */
	public boolean isSecureDownload()
	{
		return false;
	}

	/*** OLD ISSUES ***/

	public boolean oldIssuesAutoDeleteEnabled()
	{
		return getPreferences().getBoolean(PREF_OLD_ISSUES_AUTO_DELETE, false);
	}

	public void setOldIssuesAutoDeleteEnabled(boolean enabled)
	{
		editPreferences().putBoolean(PREF_OLD_ISSUES_AUTO_DELETE, enabled).commit();
	}

	public boolean autoRemoveOldIssues()
	{
		return oldIssuesAutoDeleteEnabled();
	}

	public void setAutoRemoveOldIssues(boolean enabled)
	{
		setOldIssuesAutoDeleteEnabled(enabled);
	}

	public int getOldIssuesAutoDeleteDays()
	{
		return getPreferences().getInt(PREF_OLD_ISSUES_AUTO_DELETE_DAYS, DEFAULT_OLD_ISSUES_AUTO_DELETE_DAYS);
	}

	public void setOldIssuesAutoDeleteDays(int days)
	{
		// Clamped to at least one day: 0 or -5 is stored as 1.
		editPreferences().putInt(PREF_OLD_ISSUES_AUTO_DELETE_DAYS, Math.max(1, days)).commit();
	}

	/**
	 * Removes old issues now: the app starts its auto-delete task from processPdfPlaces.
	 */
	public void removeLessImportantOldIssues()
	{
		if(mState != null) {
			processPdfPlaces(mState);
		}
	}

	/*** TIME AND DEVICE ***/

	public Date getTime()
	{
		return new Date(getTimestampMillis());
	}

	public long getTimestampMillis()
	{
		return System.currentTimeMillis();
	}

	public long getUnixTimestamp()
	{
		// Integer division truncates: 1999 ms gives 1.
		return getTimestampMillis() / 1000L;
	}

	public void overrideTimeZoneWith(String tzId)
	{
		// TimeZone.getTimeZone returns GMT for an unknown id, so an unknown id makes GMT the
		// default.
		TimeZone.setDefault(TimeZone.getTimeZone(tzId));
	}

	public boolean AMAZON_KINDLE()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public String getAppVersionFull()
	{
		return C.get.APP_VERSION + " (" + Settings.getAppVersionCode(this) + ")";
	}

	public String getDefaultFeedbackEmail()
	{
		// Null until a state has been loaded.
		return mState == null ? null : mState.getMainJSON().getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
	}

	/*** PURCHASES ***/

	/**
	 * Buys the product through the store; the store's answer goes to the listener, at once a
	 * refusal when there is no store or it takes no request.
	 */
	public void purchaseWithPayLib(Activity activity, PayLib.PayLibPurchaseListener listener, AboProduct product, SkuItem sku, PurchaseTag tag)
	{
		// The listener hears a refusal at once, on the calling thread, when there is no store, no
		// SKU, or the store returns null for the request.
		if(PayLib.get() == null || sku == null || PayLib.get().purchaseItem(activity, listener, sku, tag) == null) {
			listener.payLibPurchaseResult(null, sku, false, tag);
		}
	}

	/**
	 * A store has sold the product: the platform verifies the purchase (transactionId is the
	 * store's receipt) and records it; what it grants is added to the subscriptions. Nothing is
	 * granted that the platform does not verify.
	 *
	 * @param inBackground true to run on the framework's threads (from the main thread), false to
	 *                     run on the calling thread
	 */
	public void finalizePurchaseSuccess(final PurchaseTag tag, final String transactionId, boolean inBackground)
	{
		run(new Runnable()
		{
			@Override
			public void run()
			{
				registerPurchase(tag.getProduct(), tag.getDoc(), transactionId);
			}
		}, null, inBackground);
	}

	private boolean registerPurchase(AboProduct product, PdfDocument doc, String transactionId)
	{
		// Returns whether the platform was reached; the returned entries are applied only then.
		Platform.PlatformResult<List<Platform.PaymentsResult>> r = Platform.registerPurchase(product.getProductId(), doc.getId(), transactionId);
		if(r.comStatus) {
			restoreAbosFromList(r.result, mState, mAbo, mArchive, false, false);
		}
		return r.comStatus;
	}

	/**
	 * Gets the issue's free product from the platform; the listener hears on the main thread.
	 *
	 * @param inBackground see finalizePurchaseSuccess
	 */
	public void purchaseFreeIssue(final PdfDocument doc, final Object extra, boolean inBackground, final FreeIssuePurchaseListener listener)
	{
		// A one-element array, because the anonymous Runnables can share only final variables;
		// done reads what work wrote.
		final boolean[] reached = new boolean[1];
		run(new Runnable()
		{
			@Override
			public void run()
			{
				AboProduct free = null;
				// The last free product in the list wins; with none, the platform is never called.
				for(AboProduct p : doc.getProducts()) {
					free = p.isFree() ? p : free;
				}
				reached[0] = free != null && registerPurchase(free, doc, null);
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				// Success is judged by the access the model now grants, not by the call's result;
				// the last argument is true when no free product was found or the platform was not
				// reached.
				if(abo().hasDocAccess(doc)) {
					listener.onFreeIssuePurchaseSuccess(doc, extra);
				}
				else {
					listener.onFreeIssuePurchaseFailed(doc, extra, !reached[0]);
				}
			}
		}, inBackground);
	}

	/**
	 * Runs work, then done on the main thread; both on the calling thread unless inBackground.
	 */
	private void run(final Runnable work, final Runnable done, boolean inBackground)
	{
		// Without background both run in order on the calling thread; with it, done runs in
		// onPostExecute after work has finished.
		if(!inBackground) {
			work.run();
			if(done != null) {
				done.run();
			}
			return;
		}
		new P4PAsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				work.run();
				return null;
			}

			@Override
			protected void onPostExecute(Void v)
			{
				if(done != null) {
					done.run();
				}
			}
		}.executeOnP4PExecutor();
	}

	/**
	 * No trial is offered to a user who holds a subscription already (external or of a group).
	 */
	public boolean shouldHideProbeAbo()
	{
		// External subscriptions are checked first; with no state loaded, only they count.
		if(!ExternalAbo.getValidAbos().isEmpty()) {
			return true;
		}
		for(PdfGroup g : mState == null ? Collections.<PdfGroup>emptyList() : mState.getPdfPlaces().getGroups()) {
			if(abo().hasValidAbo(g, getTime())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The platform has granted a trial subscription: it is added for the group of the latest issue.
	 *
	 * @param inBackground see finalizePurchaseSuccess
	 */
	public void finalizeProbeAboSuccess(final PdfDocument latest, final Platform.ProbeAboResult result, boolean inBackground)
	{
		run(new Runnable()
		{
			@Override
			public void run()
			{
				// A negative group id is filled with the latest issue's parent group, or its own
				// group when it has no parent; this writes into the result object that was passed
				// in.
				if(result.groupId < 0) {
					result.groupId = latest.getGroup().getParentGroupIdOrSelfId();
				}
				restoreAbosFromList(Collections.<Platform.PaymentsResult>singletonList(result), mState, mAbo, mArchive, false, false);
			}
		}, null, inBackground);
	}
}
