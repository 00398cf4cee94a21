/*
 * Runs the app's main screen, which has three fragment areas: a main container for the page views,
 * a full-screen container for boarding and riddles, and a left drawer whose screen is swapped
 * among menu, settings, login, coupon, app-id and region selection. Getters create each fragment
 * on first request and cache it in a field, so the goto and show methods reuse one instance and
 * replace a container only when it holds another type. Header taps reach these methods through
 * onClick, and selectHeaderBtn keeps at most one header button highlighted. Startup work waits for
 * onApplicationInitDone, and two event types registered in onResume are handled by uiEvent while
 * the activity is resumed.
 */
package com.obnomex.swmh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.FreeIssuePurchaseListener;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pushlib.PushService;
import com.obnomex.swmh.boarding.LoginFragment;
import com.obnomex.swmh.boarding.RegionsBoardingFragment;
import com.obnomex.swmh.boarding.TutorialFragment;
import com.obnomex.swmh.model.engine.PopupRatingManager;
import com.obnomex.swmh.themenmonitor.ThemenArticlesFragment;
import com.obnomex.swmh.themenmonitor.ThemenFragment;
import com.obnomex.swmh.themenmonitor.ThemenMonitorNewThemeDialogFragment;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;
import com.obnomex.swmh.utils.Utils;
import com.obnomex.swmh.wochenblatters.WochenblattFragment;
import com.obnomex.swmh.wochenblatters.WochenblattOverviewFragment;
import com.obnomex.swmh.xmlfeatures.MerkzettelManager;
import com.obnomex.swmh.xmlfeatures.ThemenMonitorManager;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class MainActivity extends SWMHActivity implements View.OnClickListener, DrawerLayout.DrawerListener, FreeIssuePurchaseListener, EvReceiver{
	//menu stuff
	private DrawerLayout drawerLayout;
	/**
	 * Hosts the current drawer screen. On smartphones onCreate stretches it to the full display
	 * width.
	 */
	private ViewGroup drawerMenuContainer;
	/**
	 * When tapped, the current drawer fragment gets the back press first, and the drawer closes
	 * only if that fragment declines it.
	 */
	private View drawerMenuBackBtn;
	/**
	 * Label of the drawer back button. The show methods switch it between a plain back text and a
	 * confirm-back text, depending on the drawer screen.
	 */
	private TextView drawerMenuBackBtnText;
	/**
	 * Closing through this button first reverts unconfirmed changes in the region selector or the
	 * settings, then closes the drawer.
	 */
	private View drawerMenuCloseBtn;
	/**
	 * On smartphones this bar and burgerMenuTopBar crossfade while the drawer slides, so only one
	 * of them is fully opaque at rest.
	 */
	private View mainTopBar;
	private View burgerMenuTopBar;
	/**
	 * Drawer and boarding screens. Each is built on first use by its getter and reused after that.
	 */
	private MenuFragment menuFragment;
	private SettingsFragment settingsFragment;
	private LoginFragment loginFragment;
	private LoginMenuFragment loginMenuFragment;
	private CouponRedeemMenuFragment couponRedeemMenuFragment;
	private RegionSelectorMenuFragment regionSelectorMenuFragment;
	private TutorialFragment tutorialFragment;
	private RegionsBoardingFragment regionsFragment;
	private AppIdSettingsFragment appIdSettingsFragment;

	/**
	 * Opens the drawer through onClick.
	 */
	protected ImageView mHeaderMenuBtn;

	//menu entries
	protected HomeFragment mHomeFragment;
	/**
	 * Main-container pages. They are created lazily and reused, so state held by a page survives
	 * switching away and back.
	 */
	protected LibraryFragment mLibraryFragment;
	protected MerkFragment mMerkFragment;
	/**
	 * Only visible when the app has riddles. It opens the riddles screen in the full-screen
	 * container.
	 */
	protected View mRiddlesBtn;

	protected SearchFragment mSearchFragment;
	protected RiddlesFragment mRiddlesFragment;
	/**
	 * These header buttons are looked up only in the tablet branch of onCreate and stay null on
	 * smartphones. activateHeaderBtn, deactivateHeaderBtn and the identity checks in onClick all
	 * tolerate null.
	 */
	protected TextView mHeaderHomeBtn;
	protected TextView mHeaderLibraryBtn;
	protected TextView mHeaderMerkBtn;

	/**
	 * Looked up on both device types. On smartphones it is hidden and mHeaderSearchBtnSm takes the
	 * clicks.
	 */
	protected TextView mHeaderSearchBtn;
	protected View mHeaderSearchBtnSm;
	protected WochenblattFragment mWochenblattFragment;
	protected WochenblattOverviewFragment mWochenblattOverviewFragment;
	protected ThemenArticlesFragment mThemenArticlesFragment;
	protected TextView mHeaderWochenblatterBtn;
	protected ThemenFragment mThemenFragment;
	protected TextView mHeaderThemenmonitorBtn;
	/**
	 * On smartphones it is embedded in the main container, elsewhere it is shown as a popup
	 * dialog. getBuyFragment sets this mode when it creates the fragment.
	 */
	protected BuyFragment mBuyFragment;
	protected RegionalsFragment mRegionalsFragment;
	protected SWMHExtAboMigrationFragment mSWMHExtAboMigrationFragment;
	/**
	 * Created lazily by its getter. showThemenMonitorNewThemeDialogFragment places it in the main
	 * container, and trackScreen checks whether it is visible.
	 */
	protected ThemenMonitorNewThemeDialogFragment mThemenMonitorNewThemeDialogFragment = null;
	/**
	 * Advert built by the last loadAdvert run, or null if none is set up for this device type. The
	 * default click handler reads it when a click happens.
	 */
	private Advert currAdvert;

	//opens the advert stored as tag of the clicked view
	private View.OnClickListener advertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// handleAdvertClick returns at once when the view has no tag.
			handleAdvertClick((Advert) v.getTag());
		}
	};

	//tracking
	private AlertDialog trackingDialog;

	/**
	 * A single dialog reused for every keyword. showWebViewDialog only updates its URL and shows
	 * it if it isn't already added.
	 */
	private WebViewDialogFragment webViewDialogFragment;

	/**
	 * Fragment transactions commit asynchronously, so right after a show call this can still
	 * return the previous drawer screen. It is null while the drawer container is empty.
	 */
	private SWMHFragment getDrawerMenuFragment() {
		return (SWMHFragment) getSupportFragmentManager().findFragmentById(R.id.drawerMenuContainer);
	}

	/**
	 * A button that duplicates its parent's state gets its parent activated instead, so the whole
	 * header cell shows as selected. In both cases the text is made bold.
	 */
	public void activateHeaderBtn(TextView btn) {
		if(btn == null)
			return;

		if (btn.isDuplicateParentStateEnabled() && btn.getParent() instanceof View)
			((View) btn.getParent()).setActivated(true);
		else
			btn.setActivated(true);

		btn.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Every back variant passes the animations of the matching show variant in swapped order, so
	 * the incoming screen slides in from the left and the old one leaves to the right.
	 */
	public void backToAppIdSettingsFragment() {
		showAppIdSettingsFragment(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
	}

	public void backToCouponRedeemMenuFragment() {
		showCouponRedeemMenuFragment(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left, true);
	}

	public void backToLoginMenuFragment() {
		showLoginMenuFragment(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left, true);
	}

	public void backToMenuFragment() {
		showMenuFragment(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left, true);
	}

	public void backToSettingsFragment() {
		showSettingsFragment(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
	}

	/**
	 * Checks the inline progress bar in the layout, not the dialog that showBlockingProgressDialog
	 * creates.
	 */
	public boolean blockingProgressViewVisible() {
		return findViewById(R.id.mainBlockingProgressBar).getVisibility() == View.VISIBLE;
	}

	/**
	 * Uses the set's main document, or issueToSelect when no set is given. A document with a
	 * free-issue product bypasses the shop: a blocking dialog appears, and
	 * onFreeIssuePurchaseSuccess or onFreeIssuePurchaseFailed later hides it. Otherwise the shared
	 * BuyFragment is set up for the set and the issue. On smartphones it is added over the main
	 * page, and elsewhere it is shown as a popup tagged bigPopup.
	 */
	public void buy(DocSet dset, PdfDocument issueToSelect){
		PdfDocument doc = dset!=null ? dset.getMainDoc() : issueToSelect;
		if(doc != null && doc.hasFreeIssueProduct()){
			showBlockingProgressDialog();
			App.get().purchaseFreeIssue(doc, null,true, this);
			return;
		}
		BuyFragment bf = getBuyFragment();
		bf.setupForDocSet(dset, issueToSelect);
		if(SWMHApp.get().isSmartphone()){
			// It is added rather than replacing the page, so the page underneath stays in place
			// and getCurrentFragment returns the buy fragment while it is shown.
			getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, bf).commit();
		} else {
			bf.show(getSupportFragmentManager(), "bigPopup");
		}
	}

	/**
	 * The keyboard is hidden as well, so a search field in the drawer does not leave it open.
	 */
	public void closeDrawerMenu() {
		drawerLayout.closeDrawer(Gravity.LEFT);
		hideKeyboard(drawerLayout);
	}

	/**
	 * Mirrors activateHeaderBtn: it clears the activated state on the parent or on the button
	 * itself, and restores normal text.
	 */
	public void deactivateHeaderBtn(TextView btn) {
		if(btn == null)
			return;

		if (btn.isDuplicateParentStateEnabled() && btn.getParent() instanceof View)
			((View) btn.getParent()).setActivated(false);
		else
			btn.setActivated(false);

		btn.setTypeface(null, Typeface.NORMAL);
	}

	public AppIdSettingsFragment getAppIdSettingsFragment() {
		if(appIdSettingsFragment == null)
			appIdSettingsFragment = new AppIdSettingsFragment();

		return appIdSettingsFragment;
	}

	/**
	 * setShowsDialog(false) makes this dialog fragment behave as a plain fragment on smartphones,
	 * so buy can add it to the main container. The setting is applied only once, when the fragment
	 * is created.
	 */
	public BuyFragment getBuyFragment() {
		if(mBuyFragment == null){
			mBuyFragment = new BuyFragment();
			if(SWMHApp.get().isSmartphone()){
				mBuyFragment.setShowsDialog(false);
			}
		}
		return mBuyFragment;
	}

	public CouponRedeemMenuFragment getCouponRedeemMenuFragment() {
		if(couponRedeemMenuFragment == null)
			couponRedeemMenuFragment = new CouponRedeemMenuFragment();

		return couponRedeemMenuFragment;
	}

	public Advert getCurrAdvert() {
		return currAdvert;
	}

	/**
	 * Returns null when the main container is empty or holds a fragment that is not an
	 * SWMHFragment.
	 */
	public @Nullable SWMHFragment getCurrentFragment(){
		if(getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof SWMHFragment){
			return (SWMHFragment) getSupportFragmentManager().findFragmentById(R.id.mainContainer);
		}
		return null;
	}

	/**
	 * Returns whatever fragment sits in the full-screen container, or null. Boarding, login,
	 * tutorial and riddles screens are placed there.
	 */
	public Fragment getCurrentFullscreenFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);
	}

	/**
	 * Unlike advertClickListener, which uses the clicked view's tag, this handler reads currAdvert
	 * at click time, so it follows later loadAdvert calls.
	 */
	public View.OnClickListener getDefaultAdvertClickHandler() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleAdvertClick(getCurrAdvert());
			}
		};
	}

	public HomeFragment getHomeFragment() {
		if(mHomeFragment == null)
			mHomeFragment = new HomeFragment();
		return mHomeFragment;
	}

	public LibraryFragment getLibraryFragment() {
		if(mLibraryFragment == null)
			mLibraryFragment = new LibraryFragment();
		return mLibraryFragment;
	}

	public LoginFragment getLoginFragment() {
		if(loginFragment == null)
			loginFragment = new LoginFragment();

		return loginFragment;
	}

	public LoginMenuFragment getLoginMenuFragment() {
		if(loginMenuFragment == null)
			loginMenuFragment = new LoginMenuFragment();

		return loginMenuFragment;
	}

	public MenuFragment getMenuFragment() {
		if(menuFragment == null)
			menuFragment = new MenuFragment();

		return menuFragment;
	}

	public MerkFragment getMerkFragment() {
		if(mMerkFragment == null)
			mMerkFragment = new MerkFragment();
		return mMerkFragment;
	}

	/**
	 * The date goes into the selector's arguments as epoch milliseconds; no date clears them.
	 */
	public RegionSelectorMenuFragment getRegionSelectorMenuFragment(Date date) {
		// A single instance is kept. Its arguments are rewritten on every call, so a call without
		// a date removes any date passed earlier.
		if(regionSelectorMenuFragment == null) {
			regionSelectorMenuFragment = new RegionSelectorMenuFragment();
		}
		if(date !=null){
			Bundle b = new Bundle();
			b.putLong("date_bundle_key", date.getTime());
			regionSelectorMenuFragment.setArguments(b);
		} else {
			regionSelectorMenuFragment.setArguments(null);
		}
		return regionSelectorMenuFragment;
	}

	/**
	 * Same lazy setup as the dated overload at the end of the class, but it leaves the existing
	 * arguments as they are.
	 */
	public RegionalsFragment getRegionalsFragment() {
		if(mRegionalsFragment==null){
			mRegionalsFragment = new RegionalsFragment();
			if(SWMHApp.get().isSmartphone()){
				mRegionalsFragment.setShowsDialog(false);
			}
		}
		return mRegionalsFragment;
	}

	public RegionsBoardingFragment getRegionsFragment() {
		if(regionsFragment == null)
			regionsFragment = new RegionsBoardingFragment();

		return regionsFragment;
	}

	public RiddlesFragment getRiddlesFragment(){
		if(mRiddlesFragment == null)
			mRiddlesFragment = new RiddlesFragment();

		return mRiddlesFragment;
	}

	public SWMHExtAboMigrationFragment getSWMHExtAboMigrationFragment() {
		if(mSWMHExtAboMigrationFragment==null){
			mSWMHExtAboMigrationFragment = new SWMHExtAboMigrationFragment();
			if(SWMHApp.get().isSmartphone()){
				mSWMHExtAboMigrationFragment.setShowsDialog(false);
			}
		}
		return mSWMHExtAboMigrationFragment;
	}

	public SearchFragment getSearchFragment(){
		if(mSearchFragment == null)
			mSearchFragment = new SearchFragment();

		return mSearchFragment;
	}

	public SettingsFragment getSettingsFragment() {
		if(settingsFragment == null)
			settingsFragment = new SettingsFragment();

		return settingsFragment;
	}

	/**
	 * Unlike the other getters, this one builds a new fragment on every call and overwrites the
	 * field. Each group id therefore gets its own argument bundle under articles_bundle.
	 */
	public ThemenArticlesFragment getThemenArticlesFragment(int groupId){
		mThemenArticlesFragment = new ThemenArticlesFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("articles_bundle", groupId);
		mThemenArticlesFragment.setArguments(arguments);

		return mThemenArticlesFragment;
	}

	public ThemenFragment getThemenFragment() {
		if(mThemenFragment == null)
			mThemenFragment = new ThemenFragment();

		return mThemenFragment;
	}

	public ThemenMonitorNewThemeDialogFragment getThemenMonitorNewThemeDialogFragment() {
		if(mThemenMonitorNewThemeDialogFragment==null){
			mThemenMonitorNewThemeDialogFragment = new ThemenMonitorNewThemeDialogFragment();
		}
		return mThemenMonitorNewThemeDialogFragment;
	}

	public TutorialFragment getTutorialFragment() {
		if(tutorialFragment == null)
			tutorialFragment = new TutorialFragment();

		return tutorialFragment;
	}

	public WochenblattFragment getWochenblattFragment() {
		if(mWochenblattFragment == null)
			mWochenblattFragment = new WochenblattFragment();

		return mWochenblattFragment;
	}

	public WochenblattOverviewFragment getWochenblattOverviewFragment() {
		if(mWochenblattOverviewFragment == null)
			mWochenblattOverviewFragment = new WochenblattOverviewFragment();

		return mWochenblattOverviewFragment;
	}

	/**
	 * The page is replaced only when the main container holds another type, so repeated taps don't
	 * rebuild it. Header highlighting and closing the drawer happen in both cases.
	 */
	public void gotoHomeFragment(){
		if(!(getCurrentFragment() instanceof HomeFragment)){
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, getHomeFragment()).commit();
		}
		selectHeaderBtn(mHeaderHomeBtn);
		if(isDrawerOpened())
			closeDrawerMenu();
	}

	public void gotoLibraryFragment(){
		if(!(getCurrentFragment() instanceof LibraryFragment)){
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, getLibraryFragment()).commit();
		}
		selectHeaderBtn(mHeaderLibraryBtn);
		if(isDrawerOpened())
			closeDrawerMenu();
	}

	public void gotoMerkFragment(){
		if(!(getCurrentFragment() instanceof MerkFragment)){
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, getMerkFragment()).commit();
		}
		selectHeaderBtn(mHeaderMerkBtn);
		if(isDrawerOpened())
			closeDrawerMenu();
	}

	/**
	 * Goes into the full-screen container and onto the back stack, so a back press that no
	 * fragment consumes pops it through the superclass.
	 */
	public void gotoRiddlesFragment(){
		if(isDrawerOpened()){
			closeDrawerMenu();
		}
		if(!(getCurrentFullscreenFragment() instanceof RiddlesFragment)){
			getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, getRiddlesFragment()).addToBackStack(null).commit();
		}
	}

	/**
	 * With a text field, the search runs first. If startSearch returns false, the method stops
	 * there, leaving the field text, the page and the header unchanged. On success the keyboard
	 * hides and the field clears before the page switch. A null field just switches pages, which
	 * is how the header buttons call it.
	 */
	public void gotoSearchFragment(EditText searchEditText){
		SearchFragment sf = getSearchFragment();
		if(searchEditText!=null){
			if(sf.startSearch(searchEditText.getText().toString())){
				hideKeyboard(searchEditText);
				searchEditText.setText("");
			} else {
				return;
			}
		}
		if(!(getCurrentFragment() instanceof SearchFragment)){
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, sf).commit();
		}
		selectHeaderBtn(mHeaderSearchBtn);
		if(isDrawerOpened())
			closeDrawerMenu();
	}

	/**
	 * Both the theme list and the articles page highlight the theme monitor header button.
	 */
	public void gotoThemenArticles(int id) {
		if(!(getCurrentFragment() instanceof ThemenArticlesFragment)){
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, getThemenArticlesFragment(id)).commit();
		}
		selectHeaderBtn(mHeaderThemenmonitorBtn);
		if(isDrawerOpened())
			closeDrawerMenu();
	}

	public void gotoThemenFragment() {
		if(!(getCurrentFragment() instanceof ThemenFragment)){
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, getThemenFragment()).commit();
		}

		selectHeaderBtn(mHeaderThemenmonitorBtn);
		if(isDrawerOpened())
			closeDrawerMenu();
	}

	/**
	 * The group id travels to the cached fragment in a new argument bundle under
	 * group_id_bundle_key, set just before the replace.
	 */
	public void gotoWochenblattFragment(int groupId) {
		if(!(getCurrentFragment() instanceof WochenblattFragment)){
			WochenblattFragment fragment = getWochenblattFragment();

			Bundle arguments = new Bundle();
			arguments.putInt("group_id_bundle_key", groupId);
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment).commit();
		}

		selectHeaderBtn(mHeaderWochenblatterBtn);
		if(isDrawerOpened())
			closeDrawerMenu();
	}

	/**
	 * The overview and the single-paper page share the same header button.
	 */
	public void gotoWochenblattOverviewFragment() {
		if(!(getCurrentFragment() instanceof WochenblattOverviewFragment)){
			getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, getWochenblattOverviewFragment()).commit();
		}

		selectHeaderBtn(mHeaderWochenblatterBtn);
		if(isDrawerOpened())
			closeDrawerMenu();
	}

	/**
	 * A group id other than -1 takes precedence over the URL. If the group is known, its latest
	 * issue goes to the buy flow when the subscription gives no access, and otherwise the library
	 * opens. An unknown group does nothing except the tracking call. Every non-null advert is
	 * tracked, with n/a as the label when it has no URL.
	 */
	public void handleAdvertClick(Advert ad){
		if(ad==null){
			return;
		}
		if(ad.getPdfGroupId()!=-1){
			PdfGroup groupShort = App.get().getState().getPdfPlaces().findGroupById(ad.getPdfGroupId());
			if(groupShort != null) {
				PdfDocument doc = groupShort.getLatestDoc();
				if(!App.get().abo().hasDocAccess(doc)){
					//no abo or abo expired
					buy(new DocSet(App.get().archive().getArchivedDoc(doc)), doc);
				} else {
					//got abo, open library only
					gotoLibraryFragment();
				}
			}
		} else if(ad.getUrl()!=null){
			openUrlInBrowser(ad.getUrl());
		}
		FirebaseAnalyticsUtils.trackEvent("adClick", "Kiosk", (ad.getUrl()!=null ? ad.getUrl() : "n/a"), "not provided");
	}

	/**
	 * True while the app reports an active external subscription.
	 */
	public boolean hasExternalAbo() {
		return SWMHApp.get().getActiveExtAbo() != null;
	}

	public void hideBlockingProgressView() {
		findViewById(R.id.mainBlockingProgressBar).setVisibility(View.GONE);
	}

	/**
	 * Does nothing when the full-screen container is empty. The removal adds no back stack entry.
	 */
	public void hideFullscreenFragment() {
		Fragment fullscreenFragment = getCurrentFullscreenFragment();

		if(fullscreenFragment != null)
			getSupportFragmentManager().beginTransaction().remove(fullscreenFragment).commit();
	}

	/**
	 * Returns false before onCreate has set up the drawer.
	 */
	public boolean isDrawerOpened() {
		if(drawerLayout == null)
			return false;

		return drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	@Override
	protected void issueUpdatePopupOnUpdate(PdfDocument oldDoc, Object extra){
		// Any throwable from the cloud cleanup is swallowed, so a bookmark failure cannot block
		// the update that the superclass performs.
		try {
			// remove the cloud bookmarks of the updated issue
			CloudBookmarksManager.get().removeAllForPdf(oldDoc.getId());
		} catch (Throwable ignored){
		}
		super.issueUpdatePopupOnUpdate(oldDoc, extra);
	}

	/**
	 * Decides what happens when an updated issue is opened. Without a network the existing copy
	 * opens. When the issue's zip directory reports status 3, a dialog offers updating or reading.
	 * In any other state the local copy is discarded and a new download starts without asking.
	 * Every path returns false, and any throwable is logged instead of propagating.
	 */
	@Override
	protected boolean issueUpdatePopupShow(P4PFragment target, final PdfDocument doc,
			final Object finishActivity) {
		try {
			if (!Settings.hasNetwork()) {
				//Without network we can only open the issue
				issueUpdatePopupOnOpen(doc, finishActivity);
				return false;
			}

			if(App.get().getZipDirForDoc(doc).getStatus()==3){

				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.update_issue_popup);
				View updateButton = dialog.findViewById(R.id.updateIssuePopupConfirmButton);
				updateButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The network is checked again at tap time because it may have dropped
						// while the dialog was open. The dialog closes in both cases.
						if (Settings.hasNetwork())
							issueUpdatePopupOnUpdate(doc, finishActivity);
						else
							Toast.makeText(getBaseContext(), R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();

						dialog.dismiss();
					}
				});
				View readButton = dialog.findViewById(R.id.updateIssuePopupReadButton);
				readButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						issueUpdatePopupOnOpen(doc, finishActivity);
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				//drop the local data and download the issue again
				App.get().archive().removeDocument(doc);
				// Removes the document, the archive cache and the zip directory, then starts a new
				// download through the app.
				App.get().archive().destroyAllCache();
				App.get().getZipDirForDoc(doc).delete();
				// The bookmark manager may not exist, so local bookmarks are removed only when it
				// does.
				if (BookmarksManager.get() != null)
					BookmarksManager.get().removeBookmarksForDoc(doc.getId());
				SWMHApp.get().downloadDoc(doc);
			}
		} catch (Throwable err) {
			Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", err);
		}
		return false;
	}

	public boolean launchFeedbackEmail() {
		// Delegates to the superclass with the app name and the feedback subject and body
		// resources, and returns its result.
		return super.launchFeedbackEmailActivity2(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);
	}

	/**
	 * Does nothing when the kiosk uses Google ads, and currAdvert keeps its old value in that
	 * case. Otherwise the state's advert for this device type is copied into an Advert. Smartphone
	 * is checked before orientation, so a portrait phone still asks for id 1 and a landscape
	 * tablet for id 3. A missing advert sets currAdvert to null, and showAdvert then shows the
	 * empty image.
	 */
	public void loadAdvert(){
		if(SWMHApp.get().usesGoogleAdsInKiosk())
			return;

		//advert type: 1 smartphone, 2 portrait, 3 landscape
		int typeId = SWMHApp.get().isSmartphone() ? 1 : SWMHApp.get().isPortrait() ? 2 : 3;
		Advertisement ad = App.get().getState().getAdverts().getAdvertisementForId(typeId);
		Advert ad2 = ad==null ? null : new Advert(ad.getLinkUrl(), ad.getImage(), ad.getModified(), ad.getPdfGroupId());
		currAdvert = ad2;
		showAdvert(ad2);
	}

	/**
	 * Returns true and shows an OK dialog only when there is no network, so a caller can stop with
	 * if(noNetwork()) return.
	 */
	public boolean noNetwork(){
		if(Settings.hasNetwork()){
			return false;
		}
		showMsgOkDialog(0, R.string.noInternetConnection, R.string.OK, null);
		return true;
	}

	/**
	 * Runs when app initialization ends and hides the dialog that onResume showed. Main documents
	 * reload only while the activity is resumed. The xml-feature managers refresh only when the
	 * app has those features and the state's status code is 1.
	 */
	@Override
	public void onApplicationInitDone(AppState appState) {
		hideBlockingProgressDialog();
		if(isResumedAux()){
			SWMHApp.get().reloadMainDocs();
		}

		if (SWMHApp.get().hasXmlFeatures() && appState.getStatusCode() == 1) {
			ThemenMonitorManager.get().update(null);
			MerkzettelManager.get().loadData();
			MerkzettelManager.get().update();
		}

		//boarding
		if(SWMHApp.get().usesBoarding() && Utils.isFirstInstall(this) && !SWMHApp.get().isBoardingDone()){
			// A login or regions boarding screen already in the full-screen container stops
			// boarding from starting again on a later init. With login options visible, login
			// comes first. Without them, at most one region group goes straight to the tutorial,
			// and more groups go to region selection.
			Fragment frag = getCurrentFullscreenFragment();
			if(frag == null || (!(frag instanceof LoginFragment) && !(frag instanceof RegionsBoardingFragment))){
				if(!SWMHApp.get().hideLoginOptions())
					showLoginFragment(true);
				else if(SWMHApp.get().hideLoginOptions() && SWMHApp.get().getRegionGroups().size()<=1)
					showTutorialFragment(true);
				else if(SWMHApp.get().hideLoginOptions())
					showRegionsFragment(true);
			}
		}

		//start PushService
		PushService.startService(this);
		//adverts
		loadAdvert();

		//rating popup
		try {
			// The thresholds come from the parameters of the main JSON. Any exception, for example
			// from a null parameter map, skips the rating popup setup silently.
			Map<String, String> jsonParams = appState.getMainJSON().getParameters();
			PopupRatingManager manager = new PopupRatingManager(this);
			manager.setShowThresholdTime(jsonParams.get(P4PPopupRatingManager.P4P_PARAM_SHOW_THRESHOLD));
			manager.setRemindThresholdTime(jsonParams.get(P4PPopupRatingManager.P4P_PARAM_SHOW_REMIND_THRESHOLD));
			manager.setSkipThresholdTime(jsonParams.get(P4PPopupRatingManager.P4P_PARAM_SHOW_SKIP_THRESHOLD));
			P4PPopupRatingManager.init(this, manager);
		} catch (Exception ignored){
		}
	}

	@Override
	public void onBackPressed() {
		//backpressed for fullscreen fragment
		Fragment fullscreenFragment = getCurrentFullscreenFragment();
		if (fullscreenFragment instanceof SWMHFragment && ((SWMHFragment)fullscreenFragment).handleBackPressed())
			return;

		//backpressed for the current main fragment (i.e. buy fragment)
		SWMHFragment currentFragment = getCurrentFragment();
		if (currentFragment != null && currentFragment.handleBackPressed())
			return;

		//backpressed for the menu fragment
		SWMHFragment drawerMenuFragment = getDrawerMenuFragment();
		if (drawerMenuFragment != null && drawerMenuFragment.handleBackPressed())
			return;

		// Reached only when no fragment consumed the press. The superclass then pops the back
		// stack, for example the riddles screen, or finishes.
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity with the cached fields, so a field left null on
		// smartphones never matches a clicked view.
		if(v == mHeaderHomeBtn){
			gotoHomeFragment();
		} else if(v == mHeaderLibraryBtn){
			gotoLibraryFragment();
			FirebaseAnalyticsUtils.trackEvent("buttonClick", "Kiosk", "Meine Ausgabe", "not provided");
		} else if(v == mHeaderMerkBtn){
			gotoMerkFragment();
			FirebaseAnalyticsUtils.trackEvent("buttonClick", "Kiosk", "Merkliste anzeigen", "not provided");
		} else if(v==mHeaderSearchBtn || v == mHeaderSearchBtnSm){
			gotoSearchFragment(null);
			FirebaseAnalyticsUtils.trackEvent("buttonClick", "Kiosk", "Suche", "not provided");
		} else if(v==mRiddlesBtn){
			gotoRiddlesFragment();
		} else if(v == mHeaderWochenblatterBtn){
			gotoWochenblattOverviewFragment();
		} else if(v == mHeaderThemenmonitorBtn){
			gotoThemenFragment();
		} else if(v == mHeaderMenuBtn){
			openDrawerMenu();
		} else if(v == drawerMenuBackBtn){

			// Lets the drawer fragment step back first, for example from a subscreen to the menu.
			// The drawer closes if there is no fragment or it declines.
			if(getDrawerMenuFragment() == null || !getDrawerMenuFragment().handleBackPressed()) {
				closeDrawerMenu();
			}
		} else if(v == drawerMenuCloseBtn){
			// Before closing, any unconfirmed change in the region selector or settings screen is
			// reverted. Other drawer screens just close.
			if(getDrawerMenuFragment()!=null){
				if(getDrawerMenuFragment() instanceof RegionSelectorMenuFragment){
					if(((RegionSelectorMenuFragment) getDrawerMenuFragment()).anythingChanged()){
						((RegionSelectorMenuFragment) getDrawerMenuFragment()).resetChosenRegion();
					}
				} else if(getDrawerMenuFragment() instanceof SettingsFragment){
					if(((SettingsFragment) getDrawerMenuFragment()).anythingChanged()){
						((SettingsFragment) getDrawerMenuFragment()).resetLatestChanges();
					}
				}
			}
			closeDrawerMenu();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before any findViewById below. The app gets a reference to
		// this activity right after.
		setContentView(R.layout.main_activity);
		App.get().mainActivityOnCreate(this);
		mainTopBar = findViewById(R.id.mainTopBar);

		mHeaderMenuBtn = findViewById(R.id.headerBtnMenu);
		mHeaderMenuBtn.setOnClickListener(this);

		drawerLayout = findViewById(R.id.mainDrawer);
		drawerLayout.addDrawerListener(this);

		drawerMenuContainer = findViewById(R.id.drawerMenuContainer);

		drawerMenuBackBtn = findViewById(R.id.drawerMenuBackBtn);
		drawerMenuBackBtn.setOnClickListener(this);

		drawerMenuBackBtnText = findViewById(R.id.drawerMenuBackBtnText);

		drawerMenuCloseBtn = findViewById(R.id.drawerMenuCloseBtn);
		drawerMenuCloseBtn.setOnClickListener(this);

		burgerMenuTopBar = findViewById(R.id.burgerMenuTopBar);

		// This must come after drawerMenuBackBtnText is looked up, because showMenuFragment writes
		// that label. It fills the drawer without animation.
		showMenuFragment(false);

		mHeaderSearchBtn = findViewById(R.id.headerBtnSearch);
		if(mHeaderSearchBtn!=null)
			mHeaderSearchBtn.setOnClickListener(this);

		mRiddlesBtn = findViewById(R.id.headerRiddlesBtn);
		if(mRiddlesBtn!=null){
			mRiddlesBtn.setVisibility(SWMHApp.get().hasRiddles() ? View.VISIBLE : View.GONE);
			mRiddlesBtn.setOnClickListener(this);
		}

		//tablet
		if(SWMHApp.get().isTablet()){
			mHeaderHomeBtn = findViewById(R.id.headerBtnHome);
			if(mHeaderHomeBtn!=null)
				mHeaderHomeBtn.setOnClickListener(this);

			mHeaderLibraryBtn = findViewById(R.id.headerBtnLibrary);
			if(mHeaderLibraryBtn!=null)
				mHeaderLibraryBtn.setOnClickListener(this);
			mHeaderMerkBtn = findViewById(R.id.headerBtnMerk);
			if(mHeaderMerkBtn!=null)
				mHeaderMerkBtn.setOnClickListener(this);

			mHeaderWochenblatterBtn = findViewById(R.id.headerBtnWochenblatter);
			if(mHeaderWochenblatterBtn!=null)
				mHeaderWochenblatterBtn.setOnClickListener(this);

			mHeaderThemenmonitorBtn = findViewById(R.id.headerBtnThemenmonitor);
			if(mHeaderThemenmonitorBtn!=null)
				mHeaderThemenmonitorBtn.setOnClickListener(this);
		//smartphone
		}else{
			// Both search buttons are used here without null checks, so the smartphone layout must
			// contain both ids.
			mHeaderSearchBtnSm = findViewById(R.id.headerBtnSearchSmartphone);
			mHeaderSearchBtn.setVisibility(View.GONE);
			mHeaderSearchBtnSm.setVisibility(View.VISIBLE);
			mHeaderSearchBtnSm.setOnClickListener(this);
		}

		//adjust drawer screen menu width. full width
		if (SWMHApp.get().isSmartphone()) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			ViewGroup.LayoutParams drawerMenuLayoutParams = drawerMenuContainer.getLayoutParams();

			drawerMenuLayoutParams.width = displayMetrics.widthPixels;

			drawerMenuContainer.setLayoutParams(drawerMenuLayoutParams);
		}

		//init
		if(savedInstanceState == null){

			gotoHomeFragment();

		} else {
			String currScreen = savedInstanceState.getString("stateMainCurrentScreen");
			if(currScreen!=null){

				if(currScreen.equals(HomeFragment.class.getSimpleName())){

					selectHeaderBtn(mHeaderHomeBtn);

				} else if(currScreen.equals(LibraryFragment.class.getSimpleName())){

					selectHeaderBtn(mHeaderLibraryBtn);

				} else if(currScreen.equals(MerkFragment.class.getSimpleName())){

					selectHeaderBtn(mHeaderMerkBtn);

				} else if(currScreen.equals(ThemenFragment.class.getSimpleName()) || currScreen.equals(ThemenArticlesFragment.class.getSimpleName())){

					selectHeaderBtn(mHeaderThemenmonitorBtn);

				} else if(currScreen.equals(WochenblattOverviewFragment.class.getSimpleName()) || currScreen.equals(WochenblattFragment.class.getSimpleName())){

					selectHeaderBtn(mHeaderWochenblatterBtn);
				}
			}
		}
	}

	@Override
	public void onDrawerClosed(@NonNull View view) {
		// The top bars are reset to their closed-drawer look in case the last slide callback
		// stopped short of 0.
		if (SWMHApp.get().isSmartphone()) {
			burgerMenuTopBar.setAlpha(0.0f);
			burgerMenuTopBar.setVisibility(View.INVISIBLE);

			mainTopBar.setAlpha(1.0f);
		}

		// Drops back to the root menu, without animation since the drawer is hidden, so the next
		// opening starts there.
		if(getDrawerMenuFragment() == null || !(getDrawerMenuFragment() instanceof MenuFragment))
			showMenuFragment(false);
	}

	@Override
	public void onDrawerOpened(@NonNull View view) {

	}

	@Override
	public void onDrawerSlide(@NonNull View view, float slideOffset) {
		// slideOffset goes from 0 (closed) to 1 (open), and the bars crossfade. At 0.25 the burger
		// bar has alpha 0.25 and the main bar 0.75. At exactly 0 the burger bar is made invisible
		// instead of just fully transparent.
		if (SWMHApp.get().isSmartphone()) {

			if (slideOffset == 0.0) {
				burgerMenuTopBar.setAlpha(0.0f);
				burgerMenuTopBar.setVisibility(View.INVISIBLE);
			} else {
				burgerMenuTopBar.setAlpha(slideOffset);
				burgerMenuTopBar.setVisibility(View.VISIBLE);
			}

			mainTopBar.setAlpha(1.0f - slideOffset);
		}
	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}

	@Override
	public void onFreeIssuePurchaseFailed(PdfDocument doc, Object extra, boolean noNetwork) {
		hideBlockingProgressDialog();
		if(noNetwork){
			noNetwork();
		}
	}

	@Override
	public void onFreeIssuePurchaseSuccess(PdfDocument doc, Object extra) {
		hideBlockingProgressDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both event types are registered on every resume. If initApp(false) returns true, the
		// blocking dialog is shown, and onApplicationInitDone hides it.
		EV.register("eventShowMigrationPopup", this);
		EV.register("evTrialAboActivated", this);
		if(App.get().initApp(false)){
			showBlockingProgressDialog();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only tablets save the current page class name, since only they have header buttons for
		// onCreate to highlight again.
		if(SWMHApp.get().isTablet()){
			SWMHFragment currFrag = getCurrentFragment();
			if(currFrag!=null){
				outState.putString("stateMainCurrentScreen", currFrag.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Also hides the keyboard, so an open input doesn't cover the drawer.
	 */
	public void openDrawerMenu() {
		drawerLayout.openDrawer(Gravity.LEFT);
		hideKeyboard(drawerLayout);
	}

	/**
	 * Every header button except btn is deactivated, then btn is activated. Passing null clears
	 * all highlights, because activateHeaderBtn ignores null.
	 */
	public void selectHeaderBtn(TextView btn) {
		if(mHeaderHomeBtn!=btn){
			deactivateHeaderBtn(mHeaderHomeBtn);
		}
		if(mHeaderLibraryBtn!=btn){
			deactivateHeaderBtn(mHeaderLibraryBtn);
		}
		if(mHeaderMerkBtn!=btn){
			deactivateHeaderBtn(mHeaderMerkBtn);
		}
		if(mHeaderSearchBtn!=btn){
			deactivateHeaderBtn(mHeaderSearchBtn);
		}
		if(mHeaderWochenblatterBtn!=btn){
			deactivateHeaderBtn(mHeaderWochenblatterBtn);
		}
		if(mHeaderThemenmonitorBtn!=btn){
			deactivateHeaderBtn(mHeaderThemenmonitorBtn);
		}
		activateHeaderBtn(btn);
	}

	/**
	 * The advert label is visible only when there is an advert. Tablets fill the static image slot
	 * and request a layout of the ad bar, other devices fill the dynamic slot. With no advert the
	 * slot shows the empty image and its click listener stays as it was.
	 */
	public void showAdvert(Advert advert){
		View anzeigeView = findViewById(R.id.anzeigeText);
		if(anzeigeView!=null)
			anzeigeView.setVisibility(advert == null ? View.INVISIBLE : View.VISIBLE);

		if(SWMHApp.get().isTablet()){
			ImageView iv = findViewById(R.id.advertImageStatic);
			if(iv!=null){
				if(advert == null){
					iv.setImageResource(R.drawable.empty_image);
				} else {
					advert.loadImageToView(iv);
					iv.setOnClickListener(advertClickListener);
				}
			}
			View adContainer = findViewById(R.id.advertsBarContainer);
			if(adContainer!=null){
				adContainer.requestLayout();
			}
		} else {
			ImageView iv = findViewById(R.id.advertImageDynamic);
			if(iv!=null){
				if(advert == null){
					iv.setImageResource(R.drawable.empty_image);
				} else {
					advert.loadImageToView(iv);
					iv.setOnClickListener(advertClickListener);
				}
			}
		}
	}

	public void showAppIdSettingsFragment() {
		showAppIdSettingsFragment(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
	}

	public void showBlockingProgressView() {
		findViewById(R.id.mainBlockingProgressBar).setVisibility(View.VISIBLE);
	}

	public void showCouponRedeemMenuFragment() {
		showCouponRedeemMenuFragment(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right, true);
	}

	/**
	 * On tablets the advertView argument is not used: the layout's publisherAdView replaces the
	 * static image and is sized 728x90 in landscape or 600x90 in portrait. Tablets without the
	 * static image slot return at once. Other devices load the passed view. In both branches the
	 * label and the ad show only after a load succeeds and hide when it fails. The request carries
	 * one custom targeting pair taken from string resources.
	 */
	public void showGoogleAdvert(final PublisherAdView advertView){
		final View anzeigeTextView = findViewById(R.id.anzeigeText);

		if(SWMHApp.get().isTablet()){

			ImageView iv = findViewById(R.id.advertImageStatic);
			if(iv == null)
				return;

			iv.setVisibility(View.GONE);
			final PublisherAdView publisherAdView = findViewById(R.id.publisherAdView);

			if(SWMHApp.get().isLandscape()){
				publisherAdView.setAdSizes(new AdSize(728, 90));

			} else {
				publisherAdView.setAdSizes(new AdSize(600, 90));
			}

			publisherAdView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					if(anzeigeTextView!=null)
						anzeigeTextView.setVisibility(View.GONE);
					publisherAdView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLoaded() {
					if(anzeigeTextView!=null)
						anzeigeTextView.setVisibility(View.VISIBLE);
					publisherAdView.setVisibility(View.VISIBLE);
				}
			});
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
					.addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue))
					.build();

			publisherAdView.loadAd(adRequest);

		} else {

			advertView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					if(anzeigeTextView!=null)
						anzeigeTextView.setVisibility(View.GONE);
					advertView.setVisibility(View.GONE);
				}

				@Override
				public void onAdLoaded() {
					if(anzeigeTextView!=null)
						anzeigeTextView.setVisibility(View.VISIBLE);
					advertView.setVisibility(View.VISIBLE);
				}
			});
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
					.addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue))
					.build();

			advertView.loadAd(adRequest);
		}
	}

	/**
	 * Puts the login screen, in boarding mode, into the full-screen container over the main page.
	 */
	public void showLoginFragment(boolean isBoardingFrag){
		if(isBoardingFrag){
			LoginFragment frag = getLoginFragment();
			frag.setBoardingMode(true);
			getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, frag).commit();
		}

	}

	public void showLoginMenuFragment() {
		showLoginMenuFragment(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right, true);
	}

	public void showMenuFragment(boolean animated) {
		showMenuFragment(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right, animated);
	}

	public void showRegionSelectorMenuFragment(Date date) {
		showRegionSelectorMenuFragment(date, true);
	}

	/**
	 * The regionals fragment is given the date in both branches. On smartphones the date goes to
	 * the drawer region selector, shown without animation, and the drawer opens. Elsewhere the
	 * regionals popup is shown.
	 */
	public void showRegionalsChoice(Date dateOfIssue){
		DialogFragment regionalsFragment = getRegionalsFragment(dateOfIssue);
		if(SWMHApp.get().isSmartphone()){
			showRegionSelectorMenuFragment(dateOfIssue, false);
			openDrawerMenu();
		} else {
			regionalsFragment.show(getSupportFragmentManager(), "bigPopup");
		}
	}

	/**
	 * Replaces whatever is in the full-screen container, so it can follow the login screen during
	 * boarding.
	 */
	public void showRegionsFragment(boolean isBoardingFrag){
		RegionsBoardingFragment frag = getRegionsFragment();
		frag.setBoardingMode(isBoardingFrag);
		getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, frag).commit();
	}

	/**
	 * Records the time it was shown, which uiEvent reads to space out later non-forced popups.
	 */
	public void showSWMHExtAboMigrationFragment(){
		DialogFragment mfrag = getSWMHExtAboMigrationFragment();
		mfrag.show(getSupportFragmentManager(), "bigPopup");
		App.editPreferences().putLong("lastMigrationMsgTimeMillis", App.get().getTimestampMillis()).commit();
	}

	public void showSettingsFragment() {
		showSettingsFragment(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
	}

	/**
	 * The coupon screen is placed without animation before the drawer opens, so it is already
	 * there while the drawer slides in.
	 */
	public void showSettingsOnCouponScreen() {
		showCouponRedeemMenuFragment(false);
		openDrawerMenu();
	}

	public void showSettingsOnLoginScreen() {
		showLoginMenuFragment(false);
		openDrawerMenu();
	}

	/**
	 * The dialog fragment is placed in the main container as an ordinary page rather than as a
	 * popup. trackScreen reports it while it is added and visible.
	 */
	public void showThemenMonitorNewThemeDialogFragment() {
		getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, getThemenMonitorNewThemeDialogFragment()).commit();
	}

	/**
	 * Returns early while an earlier dialog is still showing, so repeated calls don't stack
	 * dialogs. The dialog can't be cancelled, so the user has to press one of the two decision
	 * buttons. Both clear the pending flag and switch tracking off or on. The two information
	 * buttons open the web view dialog over it without closing it.
	 */
	public void showTrackingMessage() {
		if (trackingDialog != null && trackingDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = getLayoutInflater().inflate(R.layout.dialog_tracking, null);
		builder.setView(view);
		builder.setCancelable(false);

		// define actions
		trackingDialog = builder.create();
		view.findViewById(R.id.data_privacy_button).setOnClickListener(v -> {showWebViewDialog("datenschutz");});
		view.findViewById(R.id.international_data_transfer_button).setOnClickListener(v -> {showWebViewDialog("internationalDataTransfer");});
		view.findViewById(R.id.negative_button).setOnClickListener(v -> {
			FirebaseAnalyticsUtils.setTrackingMessagePending(false);
			FirebaseAnalyticsUtils.enableTracking(false);
			trackingDialog.dismiss();
		});
		view.findViewById(R.id.positive_button).setOnClickListener(v -> {
			FirebaseAnalyticsUtils.setTrackingMessagePending(false);
			FirebaseAnalyticsUtils.enableTracking(true);
			trackingDialog.dismiss();
		});

		trackingDialog.show();
	}

	public void showTutorialFragment(boolean isBoardingFrag){
		TutorialFragment frag = getTutorialFragment();
		frag.setBoardingMode(isBoardingFrag);
		getSupportFragmentManager().beginTransaction().replace(R.id.main_full_screen_container, frag).commit();
	}

	/**
	 * The keyword is passed to the shared fragment on every call, but the fragment is shown only
	 * when not already added, which avoids adding the same fragment twice.
	 */
	public void showWebViewDialog(String keyword) {
		if (webViewDialogFragment == null) {
			webViewDialogFragment = new WebViewDialogFragment();
		}
		webViewDialogFragment.setUrl(keyword);
		if (!webViewDialogFragment.isAdded()) {
			webViewDialogFragment.show(getSupportFragmentManager(), "bigPopup");
		}
	}

	/**
	 * Overlays take precedence. A buy fragment that is embedded and visible, or showing as a
	 * dialog, reports the purchase screen. The new-theme page comes next, and otherwise the main
	 * page type decides. The theme list reports first-open when the theme list is null or empty.
	 * Other page types report nothing. getBuyFragment creates the fragment if needed, so the first
	 * check may look at an unattached instance.
	 */
	public void trackScreen(){

		if(getBuyFragment() != null && ((getBuyFragment().isAdded() && getBuyFragment().isVisible()) ||
				(getBuyFragment().getDialog() != null && getBuyFragment().getDialog().isShowing()))){

			FirebaseAnalyticsUtils.trackScreen(this, "In-App-Purchase");

		} else if(getThemenMonitorNewThemeDialogFragment() != null && getThemenMonitorNewThemeDialogFragment().isAdded() && getThemenMonitorNewThemeDialogFragment().isVisible()){

			FirebaseAnalyticsUtils.trackScreen(this, "Themenmonitor-Erstellen");

		} else {

			if(getCurrentFragment() instanceof HomeFragment){

				FirebaseAnalyticsUtils.trackScreen(this, "Kiosk");

			} else if(getCurrentFragment() instanceof LibraryFragment){

				FirebaseAnalyticsUtils.trackScreen(this, "Meine-Ausgaben");

			} else if(getCurrentFragment() instanceof MerkFragment){

				FirebaseAnalyticsUtils.trackScreen(this, "Merkzettel");

			} else if(getCurrentFragment() instanceof ThemenFragment){

				if(ThemenMonitorManager.get().getThemes() == null || ThemenMonitorManager.get().getThemes().size() == 0){

					FirebaseAnalyticsUtils.trackScreen(this, "Themenmonitor-first-open");

				} else {

					FirebaseAnalyticsUtils.trackScreen(this, "Themenmonitor-Listen\u00fcbersicht");

				}
			}
		}
	}

	@Override
	public boolean uiEvent(String type, Object data) {
		// Nothing is handled and false is returned unless the activity is resumed. Any other event
		// type returns true.
		if(!isResumedAux())
			return false;

		if(type.equals("eventShowMigrationPopup")){
			// The data must be a Boolean. True forces the popup. False shows it only when
			// DateUtils.calcDays reports at least 2 days since the stored time, and a missing
			// preference counts from 0, the epoch.
			if((Boolean)data){
				showSWMHExtAboMigrationFragment();
			} else {
				Long lastTime = App.getPreferences().getLong("lastMigrationMsgTimeMillis", 0);
				Calendar calLast = Calendar.getInstance();
				calLast.setTimeInMillis(lastTime);
				Calendar calNow = Calendar.getInstance();
				int days = DateUtils.calcDays(calLast, calNow);
				if(days>=2){
					showSWMHExtAboMigrationFragment();
				}
			}
		} else if(type.equals("evTrialAboActivated")){

			// After a trial subscription starts, main documents reload so the new access shows,
			// and an info dialog confirms it.
			SWMHApp.get().reloadMainDocs();
			showMsgOkDialog(R.string.probeAboDialogInfoTitle, R.string.probeAboDialogInfoMessage, R.string.ok, null);
		}
		return true;
	}

	public void updateSelectedMenuBtn(){
		// Only the root menu screen has menu buttons to update, so other drawer screens are left
		// alone.
		if(this.getDrawerMenuFragment() instanceof MenuFragment){
			((MenuFragment)this.getDrawerMenuFragment()).updateSelectedMenuBtn();
		}
	}

	/**
	 * Passing -1 for either return animation keeps only the enter and exit animations, with no pop
	 * animations. Unlike the menu, coupon, login and region variants, this one has no switch to
	 * turn animation off.
	 */
	public void showAppIdSettingsFragment(int enterDrawerAnimation, int exitDrawerAnimation, int enterReturnDrawerAnimation, int exitReturnDrawerAnimation) {
		drawerMenuBackBtnText.setText(R.string.menuBackBtn);

		AppIdSettingsFragment fragment = getAppIdSettingsFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(enterReturnDrawerAnimation != -1 && exitReturnDrawerAnimation != -1)
			transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation, enterReturnDrawerAnimation, exitReturnDrawerAnimation);
		else
			transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation);

		// The tag gives each drawer screen a distinct name in the fragment manager.
		transaction.replace(R.id.drawerMenuContainer, fragment, "SHOW_APP_ID_TAG").commit();
	}

	public void showCouponRedeemMenuFragment(boolean animated) {
		showCouponRedeemMenuFragment(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right, animated);
	}

	public void showLoginMenuFragment(boolean animated) {
		showLoginMenuFragment(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right, animated);
	}

	/**
	 * Root drawer screen. The back label gets the confirm text, and useAnimation false replaces
	 * the screen without any animation, as onCreate and onDrawerClosed need.
	 */
	public void showMenuFragment(int enterDrawerAnimation, int exitDrawerAnimation, int enterReturnDrawerAnimation, int exitReturnDrawerAnimation, boolean useAnimation) {
		drawerMenuBackBtnText.setText(R.string.menuConfirmBackBtn);

		MenuFragment fragment = getMenuFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(useAnimation)
		{
			if(enterReturnDrawerAnimation != -1 && exitReturnDrawerAnimation != -1)
				transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation, enterReturnDrawerAnimation, exitReturnDrawerAnimation);
			else
				transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation);
		}
		transaction.replace(R.id.drawerMenuContainer, fragment, "SHOW_MENU_TAG").commit();
	}

	public void showRegionSelectorMenuFragment(Date date, boolean animated) {
		showRegionSelectorMenuFragment(date, animated, R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
	}

	/**
	 * Same animation rules as showAppIdSettingsFragment, but with the confirm-back label, since
	 * closing this screen can revert changes.
	 */
	public void showSettingsFragment(int enterDrawerAnimation, int exitDrawerAnimation, int enterReturnDrawerAnimation, int exitReturnDrawerAnimation) {
		drawerMenuBackBtnText.setText(R.string.menuConfirmBackBtn);

		SettingsFragment fragment = getSettingsFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(enterReturnDrawerAnimation != -1 && exitReturnDrawerAnimation != -1)
			transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation, enterReturnDrawerAnimation, exitReturnDrawerAnimation);
		else
			transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation);

		transaction.replace(R.id.drawerMenuContainer, fragment, "SHOW_SETTINGS_TAG").commit();
	}

	/**
	 * Same pattern as the menu variant, with the plain back label and its own fragment tag.
	 */
	public void showCouponRedeemMenuFragment(int enterDrawerAnimation, int exitDrawerAnimation, int enterReturnDrawerAnimation, int exitReturnDrawerAnimation, boolean useAnimation) {
		drawerMenuBackBtnText.setText(R.string.menuBackBtn);

		CouponRedeemMenuFragment fragment = getCouponRedeemMenuFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(useAnimation)
		{
			if(enterReturnDrawerAnimation != -1 && exitReturnDrawerAnimation != -1)
				transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation, enterReturnDrawerAnimation, exitReturnDrawerAnimation);
			else
				transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation);
		}
		transaction.replace(R.id.drawerMenuContainer, fragment, "SHOW_COUPON_MENU_TAG").commit();
	}

	/**
	 * Same pattern as the coupon variant, with its own fragment tag.
	 */
	public void showLoginMenuFragment(int enterDrawerAnimation, int exitDrawerAnimation, int enterReturnDrawerAnimation, int exitReturnDrawerAnimation, boolean useAnimation) {
		drawerMenuBackBtnText.setText(R.string.menuBackBtn);

		LoginMenuFragment fragment = getLoginMenuFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(useAnimation)
		{
			if(enterReturnDrawerAnimation != -1 && exitReturnDrawerAnimation != -1)
				transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation, enterReturnDrawerAnimation, exitReturnDrawerAnimation);
			else
				transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation);
		}
		transaction.replace(R.id.drawerMenuContainer, fragment, "SHOW_LOGIN_MENU_TAG").commit();
	}

	/**
	 * A null date removes the selector's arguments through getRegionSelectorMenuFragment. The back
	 * label gets the confirm text because the region choice can be reverted.
	 */
	public void showRegionSelectorMenuFragment(Date date, boolean animated, int enterDrawerAnimation, int exitDrawerAnimation, int enterReturnDrawerAnimation, int exitReturnDrawerAnimation) {
		drawerMenuBackBtnText.setText(R.string.menuConfirmBackBtn);

		RegionSelectorMenuFragment fragment = getRegionSelectorMenuFragment(date);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(animated)
		{
			if(enterReturnDrawerAnimation != -1 && exitReturnDrawerAnimation != -1)
				transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation, enterReturnDrawerAnimation, exitReturnDrawerAnimation);
			else
				transaction.setCustomAnimations(enterDrawerAnimation, exitDrawerAnimation);
		}
		transaction.replace(R.id.drawerMenuContainer, fragment, "SHOW_REGION_SELECTOR_TAG").commit();
	}

	/**
	 * Writes the date as epoch milliseconds under date_bundle_key on every call, the same key the
	 * drawer region selector uses. The date must be non-null.
	 */
	public RegionalsFragment getRegionalsFragment(Date dateOfIssue) {
		if(mRegionalsFragment==null){
			mRegionalsFragment = new RegionalsFragment();
			if(SWMHApp.get().isSmartphone()){
				mRegionalsFragment.setShowsDialog(false);
			}
		}
		Bundle b = new Bundle();
		b.putLong("date_bundle_key", dateOfIssue.getTime());
		mRegionalsFragment.setArguments(b);
		return mRegionalsFragment;
	}
}
