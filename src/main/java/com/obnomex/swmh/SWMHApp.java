/*
 * Abstract Android application base that configures the shared reader library at startup, sorts
 * the catalogue's PDF groups into regions and special editions, and decides which documents the
 * user may open. setupConfig builds the configuration and initializes the PDF, cloud and network
 * modules. setupRegionals then fills the region, evening, Sunday and Wochenblatt fields, which
 * drive region selection, the main document list and article deduplication. Access checks let one
 * entitled document of a release date unlock others of that date, and cache the granting products
 * per document for getDocAccessProducts. downloadDoc records a pending issue that
 * onZipDownloadCompleted opens once its zip has arrived.
 */
package com.obnomex.swmh;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.util.SparseArray;

import androidx.multidex.MultiDex;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdOldIdVerifiedTask;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReader;
import com.obnomex.swmh.externalAbo.C1Parameters;
import com.obnomex.swmh.model.engine.MobileOptInNetworkPolicy;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;
import com.obnomex.swmh.xmlfeatures.Article;
import com.obnomex.swmh.xmlfeatures.ArticleManager;
import com.obnomex.swmh.xmlfeatures.HistoricalRestoreManager;
import com.obnomex.swmh.xmlfeatures.MerkzettelManager;
import com.obnomex.swmh.xmlfeatures.SearchManager;
import com.obnomex.swmh.xmlfeatures.ThemenMonitorManager;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public abstract class SWMHApp extends App implements DocAccessFilter {

	/**
	 * Short-name codes that setupRegionals and the is* checks compare against
	 * PdfGroup.getShortName. Most are matched case-insensitively as whole names.
	 * GROUP_CODE_WOCHENBLATT is matched as a case-sensitive prefix with startsWith, and
	 * GROUP_CODE_WOCHENBLATT_PROSPEKTE with case-sensitive equals.
	 */
	public static final String GROUP_CODE_SUNDAY = "SUN";
	public static final String GROUP_CODE_EVENING = "EVN";
	public static final String GROUP_CODE_BEILAGE = "BLG";
	public static final String GROUP_CODE_WOCHENBLATT = "WOCH-";
	public static final String GROUP_CODE_WOCHENBLATT_PROSPEKTE = "WOCHL";
	public static final String GROUP_CODE_PROSPEKTE = "PRP";
	public static final String GROUP_CODE_DEFAULT = "DEFAULT";


	public static final String EV_REGION_CHANGED = "evMainRegionChanged";
	/**
	 * Posted by reloadMainDocs with the new mMainDocSets list as its payload.
	 */
	public static final String EV_MAIN_DOCS_UPDATED = "evMainDocsUpdated";

	/**
	 * The issue format uses the default locale for the weekday name, and both formats get their
	 * time zone in setupConfig. beilageDateFormat always yields ten characters (dd.MM.yyyy), which
	 * formatBeilageDate relies on when it cuts the string at index 6.
	 */
	SimpleDateFormat issueDateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy");
	SimpleDateFormat beilageDateFormat = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Feature hooks returning fixed defaults that subclasses can override. hasWochenblatter gates
	 * Wochenblatt classification in setupRegionals and the Wochenblatt rules in the access and
	 * download code.
	 */
	public boolean hasWochenblatter(){
		return false;
	}

	public boolean usesWeekliWidget(){
		return true;
	}

	/**
	 * Casts the shared App instance, so it throws ClassCastException if the running application is
	 * not an SWMHApp.
	 */
	public static SWMHApp get() {
		return (SWMHApp)App.get();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so the base context exists when MultiDex loads the
		// secondary dex files.
		MultiDex.install(this);
	}

	@Override
	public synchronized void appIdGetOldIdFromUserOrUnregister(String appId) {
		// Starts an AppIdOldIdVerifiedTask built from the current app state, with no parameters.
		new AppIdOldIdVerifiedTask(getState()).execute((Void) null);
	}

	@Override
	protected void onAppIdChanged(String oldAppId, String newAppId) {
		// After an app ID change, the XML-feature managers refresh their user-bound data. The
		// Merkzettel data is loaded before it is updated.
		if (hasXmlFeatures()) {
			ThemenMonitorManager.get().update(null);
			MerkzettelManager.get().loadData();
			MerkzettelManager.get().update();
		}
	}

	public boolean hasThemenMonitor(){
		return true;
	}

	public boolean smartphonePortraitOnly(){
		return false;
	}

	public boolean isPortrait(){
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { return true; }
		else { return false; }
	}

	public boolean isLandscape(){
		 return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Compares the swdp resource integer with min_tablet_swdp. Equal values count as tablet, so
	 * exactly one of isSmartphone and isTablet is true.
	 */
	public boolean isSmartphone(){
		int minTabletSwdp = getResources().getInteger(R.integer.min_tablet_swdp);
		int swdp = getResources().getInteger(R.integer.swdp);
		return swdp < minTabletSwdp;
	}

	public boolean isTablet(){
		int minTabletSwdp = getResources().getInteger(R.integer.min_tablet_swdp);
		int swdp = getResources().getInteger(R.integer.swdp);
		return swdp >= minTabletSwdp;
	}

	public boolean usesTTS(){
		return false;
	}

	public boolean hasXmlFeatures(){
		return true;
	}

	public boolean showProspekteInBookmarksAsBeilagen(){
		return false;
	}

	public boolean hasAppTitleInKiosk(){
		return true;
	}

	public boolean showProspekteInLibrary(){
		return false;
	}

	protected String getGooglePushSenderId(){
		return Consts.get.GOOGLE_PUSH_SENDER_ID;
	}

	@Override
	protected String getAppMainProcessName(){
		return "de.fcms.webapp.np";
	}

	public C1Parameters getC1Parameters(){
		return null;
	}

	@Override
	protected C setupConfig(){
		// Consts.create must run first, because every Consts.get read in this method depends on
		// it. The two empty strings are passed positionally into the C constructor.
		Consts.create();

		C cfg = new C(Consts.get.BUNDLE_ID,
				Consts.get.APP_VERSION,
				Consts.get.APP_NAME,
				Consts.get.SETTINGS_SK,
				Consts.get.HTTP_USERNAME,
				Consts.get.HTTP_PASSWORD,
				Consts.get.STA_BASE_URL,
				Consts.get.PROD_BASE_URL,
				Consts.get.RE_INIT_INTERVAL_SEC,
				"",
				"",
				Consts.get.ABO_STORE_SK,
				Consts.get.ARCHIVE_STORE_SK,
				Consts.get.PRIMARY_JSON_DATE_FORMAT,
				Consts.get.COUPON_PRODUCT_PREFFIX,
				Consts.get.PRINTABO_PRODUCT_PREFFIX,
				Consts.get.RESTORED_ABO_TRANSACTION_PREFFIX,
				Consts.get.MAIN_JSON_PATH);

		cfg.setCompanyAppId(Consts.get.APPLICATION_ID);
		cfg.PUSH_SENDER_ID = getGooglePushSenderId();

		// These C flags are static, so they configure the library globally and not only the cfg
		// instance.
		C.USE_APPID = true;

		C.USES_P4P_ADVERTS = true;
		C.USES_P4P_BUNDLE_PRODUCTS = false;
		C.USES_P4P_CATEGORIES = false;

		C.HELLO_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog;

		C.INAPP_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog;

		C.INAPP_MESSAGE_MAX_HISTORY_SIZE = 1;

		// initialize the pdf reader library and set up its activities
		{
			// Media zips go into a ".zips" folder under the app's external files directory.
			PdfMediaManager.init(new File(getExternalFilesDir(null), ".zips"));

			// initialize the pdf reader with the default activity
			PdfReader.Initializer initer = new PdfReader.Initializer(this, PdfActivity.class);
			// The HTML5 and article-view activity classes must be set before init(), which is
			// called last.
			initer.setHtml5ActivityClass(PdfHTML5Activity.class);
			initer.setPdfArticleViewActivityClass(PdfAVActivity.class);
			initer.init(); // initializes the reader
		}

		// Thumbnail cache limits in kilobytes: at most 1536 KB for one bitmap and 30000 KB for all
		// bitmaps in use.
		ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 1536;
		ThumbsManager.DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 30000;

		overrideTimeZoneWith("Europe/Berlin");
		// made before the override: they show the dates in its zone too
		issueDateFormat.setTimeZone(TimeZone.getDefault());
		beilageDateFormat.setTimeZone(TimeZone.getDefault());

		C.USES_CLOUD = true; // enable the cloud module itself
		C.USES_CLOUD_BOOKMARKS = true; // enable cloud bookmarks
		CloudManager.setFactory(new CloudManagerFactory());
		// The flag was set to true two lines above, so CloudBookmarksManager is initialized on
		// every run of setupConfig.
		if(C.USES_CLOUD_BOOKMARKS) {
			CloudBookmarksManager.init(getApplicationContext());
		}

		// 60*1000 gives a connection timeout of 60000 ms, one minute.
		HttpHelper.HTTP_CONNECTION_TIMEOUT_MILLIS = 60*1000;

		setStartActivityClass(MainActivity.class);
		NetworkMonitor.get().setPolicy(new MobileOptInNetworkPolicy());

		return cfg;
	}

	@Override
	protected void initOnMainActivityCreate(){
		// Chooses the billing backend: Amazon on Kindle devices, otherwise Google with the PLAYK
		// key from Consts.
		if(AMAZON_KINDLE()){
			PayLib.initAmazon(getApplicationContext(), false);
		}else {
			PayLib.initGoogleApi3(getApplicationContext(), Consts.get.PLAYK, false);
		}
	}

	public String getExtAboAppPreffix(){
		return Consts.get.EXTABO_PREFFIX;
	}

	public String getExtAboLoginUrl() {
		// Login and issue-authorization URLs append fixed paths from Consts to whatever base URL
		// getExtAboUrl resolves.
		return getExtAboUrl()+Consts.get.EXTABO_LOGIN_PATH;
	}

	public String getExtAboUrl(){
		// An extAboBaseUrl parameter in the main JSON overrides the production base URL. A null or
		// empty value falls back to EXTABO_PROD_URL.
		String baseUrlParameter = App.get().getState().getMainJSON().getParameter("extAboBaseUrl");

		if(baseUrlParameter != null && !baseUrlParameter.isEmpty()){
			return baseUrlParameter;
		}else{
			return Consts.get.EXTABO_PROD_URL;
		}
	}

	public String getExtAboAuthorizeIssuesUrl() {
		return getExtAboUrl()+Consts.get.EXTABO_ISSUES_PATH;
	}


	public boolean usesGoogleAdsInPdfReader() {
		return true;
	}
	public boolean usesGoogleAdsInKiosk() {
		return false;
	}

	public boolean usePreviewIssuesBtnInBuyWindowV2(){
		return false;
	}

	@Override
	protected void onAboModelLoaded(AboModel result) {
		// Creates the external abo instance, registers this app as a temporary doc-access filter
		// on the loaded abo model, and only then notifies listeners, so they see the filter in
		// place.
		createExternalAboInstance();
		result.addTmpDocAccess(this);
		fireDocAccessUpdated();
	}

	public abstract ExternalAbo createExternalAboInstance();
	public abstract ExternalAbo createExternalAboInstance(String swmhExtAboAuthToken, String swmhExtAboSessionToken);

	public SWMHExternalAbo getActiveExtAbo(){
		// Returns the first valid external abo cast to SWMHExternalAbo. Any Throwable, such as an
		// empty list or a failed cast, makes it return null.
		try {
			List<ExternalAbo> validAbos = ExternalAbo.getValidAbos();
			SWMHExternalAbo activeExtAbo = (SWMHExternalAbo) validAbos.get(0);
			return activeExtAbo;
		}catch (Throwable t){
			// no valid external abo
		}
		return null;
	}

	@Override
	public void onZipDownloadCompleted(ZipDownload download) {
		super.onZipDownloadCompleted(download);


		// If no document matches the zip's pdf id, or any later step throws, the catch clears the
		// pending open request, so that issue is not opened automatically.
		PdfDocument pdfDoc = App.get().getState().getPdfPlaces().findDocumentById(download.getZipDir().getPdfId());
		try{
			String awType;
			String actionName;

			// Analytics classification: Beilage and Prospekt documents use fixed names. Every
			// other document counts as "Zeitung" and uses its group name. The label is that name,
			// " | ", then the German weekday and the dd.MM.yyyy release date.
			if (isBeilage(pdfDoc)) {
				actionName = "Beilage";
				awType = actionName;
			} else if (!isProspekte(pdfDoc)) {
				actionName = pdfDoc.getGroup().getName();
				awType = "Zeitung";
			} else {
				actionName = "Prospekt";
				awType = actionName;
			}

			String fullActionName = actionName+" | ";

			SimpleDateFormat format = new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.GERMAN);
			String formattedDate = format.format(pdfDoc.getReleaseDateFull());

			String labels = fullActionName+formattedDate;
			FirebaseAnalyticsUtils.trackEvent("download", "Kiosk", awType, labels);

			// The pending issue is opened only when the completed zip has the pending zip name.
			// Both fields are then cleared, so each request opens at most once.
			if (pendingOpenDoc != null && pendingOpenZipName != null) {
				ZipDir zipDir = download.getZipDir();

				if (pendingOpenZipName.equals(zipDir.getName())) {
					getCurrActivity().openPdf(pendingOpenDoc, -1, false);
					pendingOpenDoc = null;
					pendingOpenZipName = null;
				}
			}
		}catch (Throwable t){
			pendingOpenDoc = null;
			pendingOpenZipName = null;
		}
	}

	/**
	 * One-gives-all rule: the document is accessible if any document released at the same date is
	 * covered by a valid external abo, a purchase, or a valid abo for that document's group. For
	 * example, an issue of region A becomes readable through an abo for region B's issue of that
	 * day. Errors are logged and give false.
	 */
	public boolean docAccess_OneGivesAll(final PdfDocument doc) {
		try {
			List<ExternalAbo> swmhValidExtAbos = ExternalAbo.getValidAbos();
			Date relDate = doc.getReleaseDateFull();
			List<PdfDocument> pdfDocs = getState().getPdfPlaces().findDocumentsByDate(relDate);
			if (pdfDocs == null) return false;
			for (PdfDocument pdfDoc : pdfDocs) {
				for (ExternalAbo swmhValidAbo : swmhValidExtAbos) {
					if (swmhValidAbo.hasDocAccess(pdfDoc)) {
						// Caches the products of the document that granted access, keyed by the
						// requested document's id, for getDocAccessProducts.
						docAccessProducts.put(doc.getId(), abo().getDocAccessProductsExcludingFilter(pdfDoc, this));
						return true;
					}
				}
				if (abo().hasPurchasedDoc(pdfDoc) || abo().hasValidAbo(pdfDoc.getGroup(), pdfDoc.getReleaseDateFull())) {
					docAccessProducts.put(doc.getId(), abo().getDocAccessProductsExcludingFilter(pdfDoc, this));
					return true;
				}
			}
		} catch (Throwable t) {
			Log.e("App", "DAF.hda error", t);
		}
		return false;
	}

	@Override
	protected void onArchivModelLoaded(ArchiveModel result){
		// The parent runs first. Then the XML-feature managers start: Merkzettel, historical
		// restore, articles, bookmarks, Themen and search. Their file names are MD5 hashes of
		// fixed names under the base storage dir, and the restore store key includes the device
		// identifier.
		super.onArchivModelLoaded(result);

		if (hasXmlFeatures()) {
			MerkzettelManager.init(getApplicationContext());
			String historicalRestoreFileName = Settings.calculateMD5(".historicalRestore");
			File historicalRestoreFile = new File(getBaseStorageDir(), historicalRestoreFileName);
			String historicalRestoreKey = C.get.ABO_STORE_SK("historicalRestore" + Settings.getDeviceIdentifier());
			historicalRestore = new HistoricalRestoreManager(historicalRestoreFile.getAbsolutePath(), historicalRestoreKey);
			historicalRestore.load();

			String articlesFileName = Settings.calculateMD5(".articles");
			File articlesFile = new File(getBaseStorageDir(), articlesFileName);
			ArticleManager.init(articlesFile.getAbsolutePath());
			BookmarksManager.get().loadData();

			String themenFileName = Settings.calculateMD5(".themen");
			ThemenMonitorManager.init(new File(getBaseStorageDir(), themenFileName).getAbsolutePath());
			SearchManager.init();
		}
	}

	/**
	 * Null until onArchivModelLoaded runs with XML features on. Until then, addHistoricalDocuments
	 * returns without doing anything.
	 */
	private HistoricalRestoreManager historicalRestore;

	public HistoricalRestoreManager getHistoricalRestore(){
		return historicalRestore;
	}

	/**
	 * Merges restored historical documents into each top-level group and its direct subgroups
	 * only, one level deep. Every document is registered for lookup, but it is appended to the
	 * group and the archive only if the group's list does not already contain it (List.contains).
	 * The archive is saved once at the end.
	 */
	private void addHistoricalDocuments(AppState state){
		if(historicalRestore == null){
			return;
		}

		ArchiveModel archive = archive();

		for(PdfGroup g : state.getPdfPlaces().getGroups()) {
			{
				final List<PdfDocument> histGDocs = historicalRestore.getHistoricalDocuments(g);
				if (histGDocs != null) {
					for (PdfDocument d : histGDocs) {
						state.getPdfPlaces().addDocumentForLookup(d);
						if (!g.getDocuments().contains(d)) {
							g.getDocuments().add(d);
							if (archive != null) {
								archive.addDocument(d, false);
							}
						}
					}
				}
			}

			if (g.getSubGroups() != null && g.getSubGroups().size() > 0) {
				for (PdfGroup sg : g.getSubGroups()) {
					List<PdfDocument> histSgDocs = historicalRestore.getHistoricalDocuments(sg);
					if (histSgDocs != null) {
						for (PdfDocument hd : histSgDocs) {
							state.getPdfPlaces().addDocumentForLookup(hd);
							if (!sg.getDocuments().contains(hd)) {
								sg.getDocuments().add(hd);
								if (archive != null) {
									archive.addDocument(hd, false);
								}
							}
						}
					}
				}
			}
		}

		if(archive != null){
			archive.save();
		}
	}

	@Override
	public AppState processPdfPlaces(AppState state) {
		if(hasXmlFeatures()) {
			addHistoricalDocuments(state);
		}

		// Old-issue cleanup runs only for freshly loaded, not restored, state and only when an
		// activity exists. The activity's runOnUiThread starts the task.
		if(!state.isRestoredState() && getCurrActivity()!=null) {
			getCurrActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new SWMHOldIssuesAutoDeleteTask().executeOnP4PExecutor((Void)null);
				}
			});
		}

		return state;
	}

	@Override
	public synchronized boolean restoreAbosFromList(List<Platform.PaymentsResult> results, AppState state, AboModel aboModel,
			ArchiveModel archiveModel, boolean option, boolean extraOption) {
		// The temporary doc-access filter is registered again whatever the parent returned. The
		// Themen abo check runs only after a successful restore and only once that manager is
		// initialized.
		boolean restored = super.restoreAbosFromList(results, state, aboModel, archiveModel, option, extraOption);
		abo().addTmpDocAccess(this);
		if (restored && hasXmlFeatures() && ThemenMonitorManager.get() != null) {
			ThemenMonitorManager.get().checkForActiveAbos(state, aboModel);
		}
		return restored;
	}

	/**
	 * Shared set returned by reference from the marked-region methods. Each call clears it and
	 * refills it under the object lock, so a set held by a caller changes on the next call.
	 */
	protected Set<Integer> mMarkedRegionIds = new HashSet<>();

	public Set<Integer> getMarkedRegionIds(Date selectedDate) {
		// Uses the stz rule: only the selected region is marked, whatever the date.
		return stzGetMarkedRegionIds(selectedDate);
	}

	/**
	 * Marks every region group whose document for the date is accessible. A null date means the
	 * release date of the selected region's latest document.
	 */
	protected synchronized Set<Integer> sbGetMarkedRegionIds(Date selectedDate){
		mMarkedRegionIds.clear();

		if(selectedDate == null){
			selectedDate = getSelectedRegionPdfGroup().getLatestDoc().getReleaseDateFull();
		}

		List<PdfGroup> groups = getRegionGroupsWithDocumentForDate(selectedDate);

		for(PdfGroup group : groups){
			PdfDocument doc = group.getDocumentByDate(selectedDate);
			if(doc != null){
				if(abo().hasDocAccess(doc)){
					mMarkedRegionIds.add(group.getGroupId());
				}
			}
		}

		return mMarkedRegionIds;
	}

	/**
	 * Requires a selected region group, which needs at least one region group, because g is
	 * dereferenced. The result always holds exactly one id.
	 */
	protected synchronized Set<Integer> stzGetMarkedRegionIds(Date selectedDate){
		mMarkedRegionIds.clear();

		PdfGroup g = getSelectedRegionPdfGroup();
		int gid = g.getGroupId();

		mMarkedRegionIds.add(gid);

		return mMarkedRegionIds;
	}

	/**
	 * Orders a copy of src in three tiers. First come the regions of the logged-in abo, in the
	 * abo's code order. Next come regions with an accessible document for the date. Last come the
	 * rest, in their original order. Example: codes [B, A] and src [A, B, C, D] where only C has
	 * an accessible issue give [B, A, C, D].
	 */
	protected List<PdfGroup> sbSortRegionGroups(List<PdfGroup> src, Date date){
		List<PdfGroup> src2 = new ArrayList<PdfGroup>(src);
		List<PdfGroup> res2 = new ArrayList<PdfGroup>();

		SB_MHS_SWMHExternalAbo swmhValidAbo = (SB_MHS_SWMHExternalAbo) getActiveExtAbo();
		List<String> loginActiveRegionCodes = null;

		if(swmhValidAbo!=null){
			loginActiveRegionCodes = swmhValidAbo.getLoginActiveRegionCodes();
		}

		// regions of the logged in abo come first, in their order
		if(loginActiveRegionCodes != null && loginActiveRegionCodes.size() > 0){
			for(int i=0; i<loginActiveRegionCodes.size(); i++){
				String code = loginActiveRegionCodes.get(i);

				for(int j=0; j<src2.size(); j++) {
					if(code.equalsIgnoreCase(src2.get(j).getShortName())) {
						// Removing the group from src2 places it only once. break stops at the
						// first short name that matches the code, ignoring case.
						res2.add(src2.remove(j));
						break;
					}
				}
			}
		}

		// then regions with an accessible document for the date
		for(Iterator<PdfGroup> iterator = src2.iterator(); iterator.hasNext();) {
			PdfGroup g = iterator.next();
			PdfDocument doc = g.getDocumentByDate(date);

			if(doc != null){
				if(abo().hasDocAccess(doc)){
					res2.add(g);
					iterator.remove();
				}
			}
		}

		for(int i=0; i<src2.size(); i++) {
			res2.add(src2.get(i));
		}

		return res2;
	}

	/**
	 * Returns src itself, unsorted. The sb ordering is used only where a caller invokes
	 * sbSortRegionGroups.
	 */
	public List<PdfGroup> getSortRegionGroups(List<PdfGroup> src, Date date){
		return src;
	}

	public List<PdfGroup> getRegionGroupsWithDocumentForDate(Date releaseDate){
		List<PdfGroup> pdfGroups;

		// With a date, the result is a filtered copy of the region groups that have a document on
		// that date. With null, it is the mRegionGroups list itself, so changes by a caller change
		// the field.
		if(releaseDate != null) {
			pdfGroups = new ArrayList<PdfGroup>(mRegionGroups);
			Iterator<PdfGroup> iterator = pdfGroups.iterator();
			while (iterator.hasNext()) {
				PdfGroup g = iterator.next();
				if(g.getDocumentByDate(releaseDate) == null) {
					iterator.remove();
				}
			}
		}else{
			pdfGroups = mRegionGroups;
		}

		return pdfGroups;
	}

	/**
	 * The region button shows only when at least two regions have an issue on the document's
	 * release date and the document is not in the Sunday or evening group. -1 is used for a
	 * missing group. Example: three regions with an issue that day and a region document give
	 * true; an evening document gives false.
	 */
	public boolean shouldShowRegionButtonForDoc(PdfDocument doc){
		if(doc == null){
			return false;
		}
		List<PdfGroup> groups = getRegionGroupsWithDocumentForDate(doc.getReleaseDateFull());
		int dgId = doc.getGroupId();

		if(groups == null || groups.size() < 2){
			return false;
		}

		int sunId = mSundayPdfGroup==null ? -1 : mSundayPdfGroup.getGroupId();
		int evnId = mEveningPdfGroup==null ? -1 : mEveningPdfGroup.getGroupId();

		if(dgId == sunId || dgId == evnId){
			return false;
		}

		return true;
	}

	public boolean showPasswordReminderInLoginFragment() { return false; }

	public boolean usesBoarding(){
		return false;
	}

	/**
	 * Onboarding counts as done only if a region group can be resolved and the boardingDone
	 * preference is true.
	 */
	public boolean isBoardingDone() {
		if(getSelectedRegionPdfGroup() == null){
			return false;
		}

		return App.getPreferences().getBoolean("boardingDone", false);
	}

	public void setBoardingDone(boolean boardingDone) {
		App.editPreferences().putBoolean("boardingDone", boardingDone).commit();
	}

	public synchronized String getSelectedRegionCode(){
		// Stays "DEFAULT" until setSelectedRegionPdfGroup stores a short name.
		return App.getPreferences().getString("selectedRegionCode", "DEFAULT");
	}

	public synchronized PdfGroup getSelectedRegionPdfGroup(){
		String code = getSelectedRegionCode();
		// Null without region groups. A short name matching the stored code wins. Otherwise the
		// last group whose full name is DEFAULT is returned, or failing that the first group.
		PdfGroup defaultGroup = mRegionGroups.isEmpty() ? null : mRegionGroups.get(0);
		PdfGroup val;		
		for(int i=0; i<mRegionGroups.size(); i++){
			val = mRegionGroups.get(i);
			if(val.getShortName() != null && val.getShortName().equalsIgnoreCase(code)){
				return val;
			}
			// DEFAULT is compared with the full name here, while the stored code is compared with
			// the short name.
			if(GROUP_CODE_DEFAULT.equalsIgnoreCase(val.getFullName())){
				defaultGroup = val;
			}
		}		
		return defaultGroup;
	}
	
	public void setSelectedRegionPdfGroup(PdfGroup group){
		// Stores the group's short name, which getSelectedRegionPdfGroup later matches ignoring
		// case. The group must not be null.
		App.editPreferences().putString("selectedRegionCode", group.getShortName()).commit();
	}

	/**
	 * Filled by setupRegionals. mWochenblattGroups stays null until hasWochenblatter is true
	 * during a setupRegionals call.
	 */
	protected List<PdfGroup> mRegionGroups = new ArrayList<PdfGroup>();
	protected List<PdfGroup> mWochenblattGroups = null;
	protected PdfGroup mEveningPdfGroup;
	protected PdfGroup mSundayPdfGroup;
	protected PdfGroup mWochenblattProspekteGroup = null;


	@Override
	public AppState setupRegionals(AppState state){
		// Reset on every call so groups from an earlier state do not remain after the catalogue
		// changes.
		mRegionGroups.clear();
		mEveningPdfGroup = null;
		mSundayPdfGroup = null;

		if(get().hasWochenblatter()){
			if(mWochenblattGroups == null){
				mWochenblattGroups = new ArrayList<PdfGroup>();
			}
			mWochenblattGroups.clear();
		}

		List<PdfGroup> groups = state.getPdfPlaces().getGroups();
		
		for(int i=0; i<groups.size(); i++){
			String shortName = groups.get(i).getShortName();
			
			// A group without a short name is treated as "" and so falls through to the regions.
			if(shortName == null){
				shortName = "";
			}
			PdfGroup pg = groups.get(i);

			// Example: "evn" becomes the evening group because the match ignores case. "WOCH-3"
			// becomes a Wochenblatt group only when Wochenblatter are enabled, and otherwise a
			// region. Beilage and Prospekte groups are left out of every list.
			if(shortName.equalsIgnoreCase(GROUP_CODE_BEILAGE) || shortName.equalsIgnoreCase(GROUP_CODE_PROSPEKTE)){
				// Beilage and Prospekte are not regions
			}else if(shortName.equalsIgnoreCase(GROUP_CODE_EVENING)){
				mEveningPdfGroup = pg;
			}else if(shortName.equalsIgnoreCase(GROUP_CODE_SUNDAY)){
				mSundayPdfGroup = pg;
			}else if(shortName.equals(GROUP_CODE_WOCHENBLATT_PROSPEKTE) && get().hasWochenblatter()){
				mWochenblattProspekteGroup = pg;
			}else if(shortName.startsWith(GROUP_CODE_WOCHENBLATT) && get().hasWochenblatter()){ //must be after others
				mWochenblattGroups.add(pg);
			}else {
				mRegionGroups.add(pg);
			}
		}

		// While no region has been chosen, the resolved default group is stored, so later lookups
		// match it by short name.
		if(getSelectedRegionCode().equalsIgnoreCase(GROUP_CODE_DEFAULT)){
			PdfGroup defaultGroup = getSelectedRegionPdfGroup();
			
			if(defaultGroup != null){
				setSelectedRegionPdfGroup(defaultGroup);
			}
		}
		
		return state;
	}

	public List<PdfGroup> getWochenblattGroups() {
		return mWochenblattGroups;
	}

	public PdfGroup getEveningPdfGroup(){
		return mEveningPdfGroup;
	}

	public PdfGroup getSundayPdfGroup(){
		return mSundayPdfGroup;
	}

	public PdfGroup getWochenblattProspekteGroup(){
		return mWochenblattProspekteGroup;
	}

	public List<PdfGroup> getRegionGroups(){
		return mRegionGroups;
	}

	public boolean isEveningEdition(PdfDocument doc){
		// Both document overloads dereference doc; the group overloads accept a null group and
		// return false.
		return isEveningEdition(doc.getGroup());
	}

	public boolean isEveningEdition(PdfGroup group){
		if(group != null && group.getShortName() != null && group.getShortName().equalsIgnoreCase(GROUP_CODE_EVENING)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Matches the document's group id against each Wochenblatt group. The result is false while
	 * the list is null.
	 */
	public boolean isWochenblatt(PdfDocument doc){
		boolean isWb = false;
		if(mWochenblattGroups != null){
			for(PdfGroup g : mWochenblattGroups){
				if(doc.getGroupId() == g.getGroupId()){
					isWb = true;
					break;
				}
			}
		}
		return isWb;
	}

	public boolean isWochenblattProspekte(PdfDocument doc){
		boolean isWb = false;
		if(mWochenblattProspekteGroup != null){
			if(doc.getGroupId() == mWochenblattProspekteGroup.getGroupId()) {
				isWb = true;
			}
		}
		return isWb;
	}

	public boolean isBeilage(PdfDocument doc){		
		return isBeilage(doc.getGroup());
	}

	public boolean isBeilage(PdfGroup group){
		if(group != null && group.getShortName() != null && group.getShortName().equalsIgnoreCase(GROUP_CODE_BEILAGE)){
			return true;
		}else{
			return false;
		}
	}

	public boolean isProspekte(PdfDocument doc){
		return isProspekte(doc.getGroup());
	}

	public boolean isProspekte(PdfGroup group){
		if(group != null && group.getShortName() != null && group.getShortName().equalsIgnoreCase(GROUP_CODE_PROSPEKTE)){
			return true;
		}else{
			return false;
		}
	}

	public PdfGroup getBeilagePdfGroup(PdfDocument doc){
		// Searches the subgroups of the group that getParentGroupOrSelf returns and takes the
		// first Beilage subgroup. Null when there is none.
		List<PdfGroup> subGroups = doc.getGroup().getParentGroupOrSelf().getSubGroups();
		if(subGroups != null && subGroups.size() > 0){
			for(PdfGroup g : subGroups){
				if(isBeilage(g)){
					return g;
				}
			}
		}
		return null;
	}

	public PdfGroup getProspektePdfGroup(PdfDocument doc){
		List<PdfGroup> subGroups = doc.getGroup().getParentGroupOrSelf().getSubGroups();
		if(subGroups != null && subGroups.size() > 0){
			for(PdfGroup g : subGroups){
				if(isProspekte(g)){
					return g;
				}
			}
		}
		return null;
	}

	/**
	 * Collects the archived entries of the Beilage documents whose full release date equals the
	 * document's, compared with Date.equals. Empty when there is no Beilage subgroup.
	 */
	public List<PdfDocumentArchived> getBeilageForDoc(PdfDocument doc){
		List<PdfDocumentArchived> res = new ArrayList<PdfDocumentArchived>();
		PdfGroup beilageGroup = getBeilagePdfGroup(doc);
		if(beilageGroup == null){
			return res;
		}

		ArchiveModel avModel = App.get().archive();
		for(PdfDocument d : beilageGroup.getDocuments()){
			if(doc.getReleaseDateFull().equals(d.getReleaseDateFull())){
				res.add(avModel.getArchivedDoc(d));
			}
		}
		return res;
	}

	public List<PdfDocumentArchived> getProspekteForDoc(PdfDocument doc){
		// With the weekli widget, true by default, the Prospekte list is always empty.
		if(get().usesWeekliWidget()){
			return new ArrayList<PdfDocumentArchived>();
		}

		List<PdfDocumentArchived> res = new ArrayList<PdfDocumentArchived>();
		PdfGroup prospekteGroup = getProspektePdfGroup(doc);
		if(prospekteGroup == null){
			return res;
		}

		ArchiveModel avModel = App.get().archive();
		for(PdfDocument d : prospekteGroup.getDocuments()){
			if(doc.getReleaseDateFull().equals(d.getReleaseDateFull())){
				res.add(avModel.getArchivedDoc(d));
			}
		}
		return res;
	}

	public String formatBeilageDate(Date from, Date to){
		if(to == null){
			return beilageDateFormat.format(from);
		}
		String fromStr = beilageDateFormat.format(from);
		String toStr = beilageDateFormat.format(to);
		// same year: show it only at the end of the range
		return (fromStr.endsWith(toStr.substring(6)) ? fromStr.substring(0, 6) : fromStr) + " - " + toStr;
	}

	public String formatIssueDate(Date date){
		return issueDateFormat.format(date);
	}

	public boolean showAdditionalDocSizesText(){
		return false;
	}

	public boolean showBestPriceMarkInBuyWindow() {
		return true;
	}


	/**
	 * reloadMainDocs replaces both lists as a whole instead of changing them, so lists handed out
	 * earlier keep their old contents.
	 */
	protected List<PdfDocument> mMainDocs = new ArrayList<PdfDocument>();
	protected List<DocSet> mMainDocSets = new ArrayList<DocSet>();

	public List<DocSet> getMainDocSets(){
		return mMainDocSets;
	}

	/**
	 * Builds the main list from the selected region's documents plus the Sunday documents, sorted
	 * by RELEASE_DATE_COMPARATOR. It needs a selected region group, because that group is
	 * dereferenced.
	 */
	public synchronized void reloadMainDocs(){
		ArrayList<DocSet> dSets = new ArrayList<DocSet>();

		PdfGroup selectedGroup = getSelectedRegionPdfGroup();

		ArchiveModel avModel = App.get().archive();
		List<PdfDocument> docs = new ArrayList<PdfDocument>(selectedGroup.getDocuments());

		//Add the sunday edition documents
		if(getSundayPdfGroup()!= null){
			docs.addAll(getSundayPdfGroup().getDocuments());
		}

		Collections.sort(docs, PdfDocument.RELEASE_DATE_COMPARATOR);
		// The first entry after sorting is taken as the latest document, with null when there are
		// no documents.
		PdfDocument latestDoc = docs.size()>0 ? docs.get(0) : null;

		PdfDocument latestEvening = null;
		if(getEveningPdfGroup() != null){
			latestEvening = getEveningPdfGroup().getLatestDoc();
		}

		// Only the newest evening issue can join the list, and only when it is later than that
		// latest document or there is none. It then goes first. An earlier or equal evening issue
		// is left out.
		if(latestEvening != null && (latestDoc == null || latestEvening.getReleaseDateFull().after(latestDoc.getReleaseDateFull()))){
			docs.add(0, latestEvening);
		}
		
		for(int i=0; i<docs.size(); i++){
			dSets.add(new DocSet(avModel.getArchivedDoc(docs.get(i))));
		}

		mMainDocSets = dSets;
		mMainDocs = docs;

		EV.post(EV_MAIN_DOCS_UPDATED, mMainDocSets);
	}
	
	public void trialAboCheck(){
		try {
			// The trial check runs only when trials are enabled, not yet checked and onboarding is
			// done. A hidden probe abo marks the check done without starting the task. Throwables
			// are printed, not rethrown.
			if(trialAboEnabled() && !trialAboCheckDone() && isBoardingDone()) {
				if(App.get().shouldHideProbeAbo()){
					trialAboCheckSetDone(true);
					return;
				}

				PdfGroup group = getSelectedRegionPdfGroup();
				new TrialAboCheckTask().executeOnP4PExecutor(group);
			}
		}catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	public boolean trialAboEnabled(){
		return false;
	}

	public boolean trialAboCheckDone() {
		return App.getPreferences().getBoolean("trialChecked", false);
	}
	
	public void trialAboCheckSetDone(boolean done){
		App.editPreferences().putBoolean("trialChecked", done).commit();
	}

	public boolean hasRiddles(){
		return false;
	}

	/**
	 * Cloud bookmarks are checked first, then local Merkzettel bookmarks. A failure in either
	 * lookup is swallowed, so the next source is still tried, and false results only when neither
	 * has entries.
	 */
	public boolean pdfHasMerks(int pdfId){
		try {
			List<CloudBookmark> cloudBookmarks = CloudBookmarksManager.get().getBookmarksForPdf(pdfId);
			if (cloudBookmarks != null && !cloudBookmarks.isEmpty()) {
				return true;
			}
		}catch (Throwable t){
		}

		try {
			DocBookmarks bookmarks = MerkzettelManager.get().getBookmarksByDocId(pdfId);
			if(bookmarks != null && bookmarks.getBookmarks() != null && !bookmarks.getBookmarks().isEmpty())
				return true;
		}catch (Throwable t){
		}

		return false;
	}

	/**
	 * Groups articles by article id, dropping those without a PDF document, and keeps one article
	 * per id. The results are then sorted by the articles' natural order.
	 */
	public List<Article> processArticlesList(List<Article> src){
		List<Article> res = new ArrayList<Article>();
		if(src == null){
			return res;
		}

		int selectedGroupId = getSelectedRegionPdfGroup().getGroupId();
		PdfGroup selectedSundayPdfGroup = getSundayPdfGroup();
		// With no Sunday group, -2 is used, so the Sunday preference applies only to an article
		// whose group id is -2.
		int selectedSundayGroupId = (selectedSundayPdfGroup == null) ? -2 : selectedSundayPdfGroup.getGroupId();

		//extract doublets
		Map<String, List<Article>> mapArticles = new HashMap<String, List<Article>>(200);
		for(int i=0; i<src.size(); i++){
			Article a = src.get(i);
			if (a.getPdfDocument() != null) {
				List<Article> subArticles = mapArticles.get(a.getArticleId());
				if(subArticles == null){
					subArticles = new ArrayList<Article>();
					mapArticles.put(a.getArticleId(), subArticles);
				}
				subArticles.add(a);
			}
		}

		Set<Map.Entry<String, List<Article>>> sets = mapArticles.entrySet();
		Iterator<Map.Entry<String, List<Article>>> it = sets.iterator();
		while(it.hasNext()){
			Map.Entry<String, List<Article>> e = null;
			List<Article> subArticles = null;
			e = it.next();
			subArticles = e.getValue();

			// prefer an accessible article of the selected region, then one of the sunday edition
			Article theBestArticle = null;
			for(Article a : subArticles){
				if(App.get().abo().hasDocAccess(a.getPdfDocument())) {
					if(theBestArticle == null){
						if(a.getPdfDocument().getGroupId() == selectedGroupId) {
							theBestArticle = a;
							break;
						}else{
							theBestArticle = a;
						}
					}else if(selectedGroupId == a.getPdfDocument().getGroupId()){
						theBestArticle = a;
						break;
					}else if(theBestArticle.getPdfDocument().getGroupId() != selectedSundayGroupId && a.getPdfDocument().getGroupId() == selectedSundayGroupId){
						theBestArticle = a;
					}
				}
			}
			if(theBestArticle == null){
				for(Article a : subArticles){
					if(theBestArticle == null){
						if(a.getPdfDocument().getGroupId() == selectedGroupId) {
							theBestArticle = a;
							break;
						}else{
							theBestArticle = a;
						}
					}else if(selectedGroupId == a.getPdfDocument().getGroupId()){
						theBestArticle = a;
						break;
					}else if(theBestArticle.getPdfDocument().getGroupId() != selectedSundayGroupId && a.getPdfDocument().getGroupId() == selectedSundayGroupId){
						theBestArticle = a;
					}
				}
			}

			res.add(theBestArticle);
		}
		Collections.sort(res);
        return res;
	}

	@Override
	public String[] getDocAccessProducts(PdfDocument doc) {
		// Returns the products cached by the last granting check for this document id, or an empty
		// array, never null.
		String[] ret = docAccessProducts.get(doc.getId());
		return (ret != null) ? ret : new String[0];
	}

	/**
	 * Keyed by document id and written only by the docAccess_* methods when they grant access.
	 */
	private SparseArray<String[]> docAccessProducts = new SparseArray<String[]>();


	/**
	 * Wochenblatt documents (when enabled), Prospekte and Beilage are always accessible and cache
	 * no products. Other documents follow the one-gives-all rule, but those free documents of the
	 * same date cannot grant access.
	 */
	public boolean docAccess_OneGivesAllWithFreeBeilageAndProspekte(final PdfDocument doc) {
		try {
			if(hasWochenblatter() && (isWochenblatt(doc) || isWochenblattProspekte(doc))){
				return true;
			}

			if(isProspekte(doc) || isBeilage(doc)){
				return true;
			}else{
				List<ExternalAbo> swmhValidExtAbos = ExternalAbo.getValidAbos();
				Date relDate = doc.getReleaseDateFull();
				List<PdfDocument> pdfDocs = getState().getPdfPlaces().findDocumentsByDate(relDate);
				if (pdfDocs == null) return false;
				for (PdfDocument pdfDoc : pdfDocs) {

					if(isProspekte(pdfDoc) || isBeilage(pdfDoc)){
						continue;
					}
					if(hasWochenblatter() && (isWochenblatt(pdfDoc) || isWochenblattProspekte(pdfDoc))){
						continue;
					}


					for (ExternalAbo swmhValidAbo : swmhValidExtAbos) {
						if (swmhValidAbo.hasDocAccess(pdfDoc)) {
							docAccessProducts.put(doc.getId(), abo().getDocAccessProductsExcludingFilter(pdfDoc, this));
							return true;
						}
					}
					if (abo().hasPurchasedDoc(pdfDoc) || abo().hasValidAbo(pdfDoc.getGroup(), pdfDoc.getReleaseDateFull())) {
						docAccessProducts.put(doc.getId(), abo().getDocAccessProductsExcludingFilter(pdfDoc, this));
						return true;
					}
				}
			}
		} catch (Throwable t) {
			Log.e("App", "DAF.hda error", t);
		}
		return false;
	}


	/**
	 * Like one-gives-all, but only a valid external abo or a group abo counts. A single purchased
	 * issue of that date grants nothing.
	 */
	public boolean docAccess_OnlyAboGivesAll(final PdfDocument doc) {
		try {
			List<ExternalAbo> swmhValidExtAbos = ExternalAbo.getValidAbos();
			Date relDate = doc.getReleaseDateFull();
			List<PdfDocument> pdfDocs = getState().getPdfPlaces().findDocumentsByDate(relDate);
			if (pdfDocs == null) return false;
			for (PdfDocument pdfDoc : pdfDocs) {
				for (ExternalAbo swmhValidAbo : swmhValidExtAbos) {
					if (swmhValidAbo.hasDocAccess(pdfDoc)) {
						docAccessProducts.put(doc.getId(), abo().getDocAccessProductsExcludingFilter(pdfDoc, this));
						return true;
					}
				}
				if (abo().hasValidAbo(pdfDoc.getGroup(), pdfDoc.getReleaseDateFull())) {
					docAccessProducts.put(doc.getId(), abo().getDocAccessProductsExcludingFilter(pdfDoc, this));
					return true;
				}
			}
		} catch (Throwable t) {
			Log.e("App", "DAF.hda error", t);
		}
		return false;
	}

	// Beilage and Prospekte are accessible if any document of the same release date is
	public boolean docAccess_OneGivesBeilageAndProspekte(final PdfDocument doc) {
		try {
			boolean isBeilageOrProspekte = isBeilage(doc) || isProspekte(doc);
			// Any other kind of document is denied here. A Beilage or Prospekte document is then
			// checked with the one-gives-all rule.
			if(!isBeilageOrProspekte){
				return false;
			}else{

				List<ExternalAbo> swmhValidExtAbos = ExternalAbo.getValidAbos();
				Date relDate = doc.getReleaseDateFull();
				List<PdfDocument> pdfDocs = getState().getPdfPlaces().findDocumentsByDate(relDate);
				if (pdfDocs == null) return false;
				for (PdfDocument pdfDoc : pdfDocs) {
					for (ExternalAbo swmhValidAbo : swmhValidExtAbos) {
						if (swmhValidAbo.hasDocAccess(pdfDoc)) {
							docAccessProducts.put(doc.getId(), abo().getDocAccessProductsExcludingFilter(pdfDoc, this));
							return true;
						}
					}
					if (abo().hasPurchasedDoc(pdfDoc) || abo().hasValidAbo(pdfDoc.getGroup(), pdfDoc.getReleaseDateFull())) {
						docAccessProducts.put(doc.getId(), abo().getDocAccessProductsExcludingFilter(pdfDoc, this));
						return true;
					}
				}
			}
		} catch (Throwable t) {
			Log.e("App", "DAF.hda error", t);
		}
		return false;
	}

	@Override
	public boolean hasDocAccess(final PdfDocument doc) {

		// The one-gives-all rule is the active policy. The other docAccess_* variants apply only
		// where a subclass calls them.
		return docAccess_OneGivesAll(doc);
	}

	@Override
	public boolean downloadDoc(final PdfDocument doc) {

		// The pending auto-open is recorded before any check, so it is set even when the download
		// is later refused.
		setupAutoOpenIssue(doc);

		if(!hasFreeBeilageAndProspekteIssues()){
			return super.downloadDoc(doc);
		}

		try {
			// not enough storage space left for the issue
			if (P4PStorageManager.get().insufficientDiskSpace(doc)) {
				getCurrActivity().showMsgInsufficientDiskSpaceDialog(
						null,
						getString(R.string.lowMemoryWarning),
						getString(R.string.ok),
						null);
				return false;
			}
		}catch(Throwable t){

		}

		ArchiveModel avModel = App.get().archive();
		ZipDir zip = getZipDirForDoc(doc);

		// The app listens for completion, which leads to onZipDownloadCompleted. The document is
		// added to the archive and saved before the download starts.
		ZipDownload zd = zip.download(true);
		zd.addDownloadCompletedListener(this);
		avModel.addDocument(doc, true);
		avModel.save();

		{
			// Local access is recorded only for temporary or print-abo access, and never for
			// Prospekte, Beilage or enabled Wochenblatt documents.
			if(
					(abo().hasTmpDocAccess(doc) || abo().hasValidPrintAbo(doc.getGroup(), Settings.get().getTime())) &&
					!isProspekte(doc) && !isBeilage(doc) && !(hasWochenblatter() && (isWochenblatt(doc) || isWochenblattProspekte(doc))))
			{
				abo().addLocalDocAccess(doc);
			}
		}

		// When the zip status is 3, no download is started and false is returned.
		if (zip.getStatus() != 3) {
			// the zip holds only the first page: fetch the remaining pages once it is downloaded
			if (PdfDocument.isPPDUrlFirstPageUrl(zip.getUrl()))
			{
				zd.addDownloadCompletedListener(new PdfPPDService.PPDPartsDownload(zip.getDir(),
						doc.getPdfAkamaiZipPPDUrlTemplate(),
						doc.getPdfZipPPDUrlTemplate(),
						isSecureDownload(), false));
			}

			// Download tracking is recorded only when startDownload reports that the download
			// started. It notes whether the app was in the background.
			if (zd.startDownload()) {
				p4pTracking().setDownloadProperties(doc.getId(), !GlobalAppMonitor.isAppActive(), App.get().getUnixTimestamp());
				return true;
			}
		}

		return false;
	}

	public boolean hasFreeBeilageAndProspekteIssues(){
		return false;
	}


	public boolean hidePaymentsRelatedOptionsFromMenu(){
		return false;
	}

	public boolean hideLoginOptions() {
		try {
			// Only the exact value "1" hides the login options. A missing value or any Throwable
			// leaves them shown.
			String hideExtAbo = getState().getMainJSON().getParameter("disableExtAbo");
			if ("1".equals(hideExtAbo)) {
				return true;
			}
		} catch (Throwable t) {

		}
		return false;
	}

	/**
	 * Only the first pending issue is kept while its zip downloads (status 1 or 2). It is cleared
	 * on its completion or on a failure in onZipDownloadCompleted, and replaced by the next issue
	 * once its own download was refused, failed or found the zip already there.
	 */
	public void setupAutoOpenIssue(final PdfDocument doc){
		// With no pending issue, the status counts as 0, so the new document is always taken.
		int pendingStatus = pendingOpenDoc == null ? 0 : getZipDirForDoc(pendingOpenDoc).getStatus();
		if(pendingStatus == 1 || pendingStatus == 2){
			// only the first pending issue is kept
			return;
		}

		pendingOpenDoc = doc;
		pendingOpenZipName = getZipDirForDoc(doc).getName();
	}



	/**
	 * Set by setupAutoOpenIssue, and read and cleared by onZipDownloadCompleted. The zip name is
	 * compared with the completed download's ZipDir name.
	 */
	private PdfDocument pendingOpenDoc = null;
	private String pendingOpenZipName = null;

}
