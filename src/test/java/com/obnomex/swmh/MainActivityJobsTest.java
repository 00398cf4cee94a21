/*
 * Robolectric tests that drive MainActivity through whole user jobs against local servers and
 * check what the screen, the app state and those servers show afterwards. Once per class, standIns
 * copies the data files into target/app-jobs-data, adds two regions to places.json and starts the
 * servers; stopStandIns stops them. Each test launches through start or startWithData, which fill
 * the activity field that tap, text, cover and screen then read. Work posted to the main thread
 * runs only when a helper idles the main looper, and background work is awaited with waitFor.
 * After every test, endProcess resets static app state and fails the test if any thread died.
 */
package com.obnomex.swmh;

import static com.obnomex.p4p.AppJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppJobsTest;
import com.obnomex.p4p.C;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.swmh.boarding.LoginFragment;
import com.obnomex.swmh.boarding.RegionsBoardingFragment;
import com.obnomex.swmh.boarding.TutorialFragment;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;
import com.obnomex.uilib.P4PPopupRatingManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs from MainActivity under SpecApp against the stand-ins, whose data here has a
 * second region (Valley Post) beside the stand-in's Morning Post and a third (Hill Post) with a
 * free issue two days old.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest
{
    /**
     * Set only by start, so tap, text, cover, screen and the other helpers that read it need start
     * to have run first in the same test.
     */
    private MainActivity activity;

    @BeforeClass
    public static void standIns() throws Exception
    {
        // mkdirs leaves an existing directory as it is, so files from an earlier run stay unless a
        // file of the same name is copied over them below.
        File data = new File("target/app-jobs-data");
        data.mkdirs();
        // Paths are relative to the working directory; listFiles gives null if stubs/data/p4p is
        // not there, and the loop then throws.
        for(File f : new File("stubs/data/p4p").listFiles())
            Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        File places = new File(data, "places.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(places.toPath()), StandardCharsets.UTF_8));
        // Adds region VP (group 30) with two issues, 3001 dated today and 3002 from yesterday, so
        // a third region sits beside the base data's one.
        json.getJSONArray("groups").put(new JSONObject("{id: 30, name: 'Valley Post', short_name: 'VP', documents: ["
                + "{id: 3001, name: 'Valley Post', days_ago: 0, pdf: 'edition.pdf'}, {id: 3002, name: 'Valley Post', days_ago: 1, pdf: 'edition.pdf'}]}"));
        // Adds region HP (group 40) with a single issue, 4001, two days old, whose only product is
        // marked free; eachFreeIssueGetsItsOwnAccess and the brochure tests rely on it.
        json.getJSONArray("groups").put(new JSONObject("{id: 40, name: 'Hill Post', short_name: 'HP', documents: [{id: 4001, "
                + "name: 'Hill Post', days_ago: 2, pdf: 'edition.pdf', products: [{product_id: 'hp.free', type: 'SINGLE', free: true}]}]}"));
        // Written back before the servers start, so they serve the places with the two added
        // regions from the first request on.
        Files.write(places.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Start.startStandIns(data);
    }

    @AfterClass
    public static void stopStandIns()
    {
        Start.server.stop();
    }

    /**
     * The process ends: the event bus forgets this app's screens and the framework's switches that
     * SpecApp set go back to their defaults (the next test class has its own app).
     */
    @After
    public void endProcess() throws Exception
    {
        // The event bus keeps its receivers in a static map; without clearing it, screens from
        // this test would still get the next test's events.
        Field receivers = com.obnomex.events.EV.class.getDeclaredField("receivers");
        receivers.setAccessible(true);
        ((java.util.Map<?, ?>) receivers.get(null)).clear();
        // Nulling the static instance makes the next launch build a new NetworkMonitor instead of
        // reusing one bound to this test's context.
        Field monitor = NetworkMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        monitor.set(null, null);
        // These static switches outlive the application object, so they go back to the values they
        // had before SpecApp set them.
        C.USE_APPID = C.USES_CLOUD = C.USES_CLOUD_BOOKMARKS = false;
        C.HELLO_MESSAGE_DIALOG_LAYOUT = C.INAPP_MESSAGE_DIALOG_LAYOUT = 0;
        C.INAPP_MESSAGE_MAX_HISTORY_SIZE = 10;
        // Checked last, so the resets above run even when a thread has died.
        assertTrue("threads died: " + died, died.isEmpty());
    }

    /** What ended a thread: on a device it ends the app. */
    private final List<Throwable> died = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Before
    public void watchThreads()
    {
        // The default handler is JVM-wide and replaced before every test, so it always feeds the
        // current test's list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
    }

    /**
     * Starts the app; boarding done skips the onboarding as after the first start.
     */
    private MainActivity start(boolean boardingDone) throws Exception
    {
        // Set before launch because the activity decides between onboarding and kiosk while it
        // starts.
        SWMHApp.get().setBoardingDone(boardingDone);
        return activity = Start.launch();
    }

    private void tap(int id)
    {
        activity.findViewById(id).performClick();
        // performClick only posts some of its work, such as fragment transactions; idling the main
        // looper runs it so that the caller's asserts see the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id)
    {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tapItem(android.widget.AbsListView list, int position)
    {
        // Without populateItems the list has no child views in Robolectric and getChildAt would
        // give null; the position must be one of the populated children.
        shadowOf(list).populateItems();
        // Passes the child view, position and adapter id together, as a real tap would, so the
        // list's item click listener gets the same arguments.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The kiosk's page of the issue at the position. */
    private MainDocFragment cover(int position)
    {
        // Only valid while the kiosk is the current screen; any other fragment makes the cast
        // throw.
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        // The page is taken from the adapter rather than from the view pager's children, so its
        // view exists even when the pager has not laid it out.
        return (MainDocFragment) home.mMainDocsAdapter.instantiateItem(home.mMainViewPager, position);
    }

    @Test
    public void kioskShowsTheCurrentIssuesOfTheSelectedRegion() throws Exception
    {
        start(true);

        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        assertNotNull(home);
        // Morning Post's issues and the Sunday Post, newest first
        assertEquals(6, SWMHApp.get().getMainDocSets().size());
        // The first set is the newest issue, so 1001 must be the base region's issue of today.
        assertEquals(1001, SWMHApp.get().getMainDocSets().get(0).getMainDoc().getId());
        MainDocFragment first = cover(0);
        assertEquals(View.VISIBLE, first.getView().findViewById(R.id.mainDocBuyBtn).getVisibility());
        assertTrue(((TextView) first.getView().findViewById(R.id.mainDocTitle3)).getText().length() > 0);
        // dated today where the app keeps its dates (the default zone it set), whatever the device's zone
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        String shown = ((TextView) first.getView().findViewById(R.id.mainDocTitle2)).getText().toString();
        // Message first, so a failure shows the text that was actually displayed.
        assertTrue(shown, shown.endsWith(today));

        // a dot a page, the current one activated
        ViewGroup dots = activity.findViewById(R.id.homeCoverPagingContainer);
        // One dot per doc set, so the count matches the six sets above.
        assertEquals(6, dots.getChildCount());
        for(int i = 0; i < 6; i++) {
            View dot = dots.getChildAt(i);
            // Each dot must have been laid out with a size and be square.
            assertTrue(dot.getWidth() > 0 && dot.getWidth() == dot.getHeight());
            // Only index 0 is activated because the pager starts on the newest issue.
            assertEquals(i == 0, dot.isActivated());
        }
    }

    @Test
    public void firstStartWithoutThePlatformSaysSoAndShowsTheKioskOnceItAnswers() throws Exception
    {
        // Drops cached data, so the app has nothing to show until the platform answers.
        AppJobsTest.newProcess(Start.server, Start.platform); // nothing cached
        String base = System.getProperty(C.BASE_URL_PROPERTY);
        // The config is built while the base URL points to a path under /wrong, so every platform
        // call of this launch fails.
        System.setProperty(C.BASE_URL_PROPERTY, base + "/wrong");
        C.get = SWMHApp.get().setupConfig();
        // The property goes back at once; only C.get keeps the broken URL until it is rebuilt
        // below.
        System.setProperty(C.BASE_URL_PROPERTY, base);
        SWMHApp.get().setBoardingDone(true);
        ActivityController<MainActivity> app = Start.create();
        String offline = app.get().getString(R.string.noInternetConnection);
        // Waits until the latest alert carries the no-connection message; String.valueOf turns a
        // null message into text that cannot match.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && offline.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The failed load must not leave a progress dialog spinning behind the alert.
        for(android.app.Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof android.app.ProgressDialog && d.isShowing());

        // With the correct URL in the config, pausing and resuming makes the activity try again,
        // and Start.load lets that load finish.
        C.get = SWMHApp.get().setupConfig();
        app.pause().resume();
        Start.load();
        // Six doc sets, the same kiosk that kioskShowsTheCurrentIssuesOfTheSelectedRegion sees
        // after a normal start.
        assertEquals(6, SWMHApp.get().getMainDocSets().size());
    }

    /** An app with the platform's own adverts in the kiosk instead of Google's. */
    public static class HouseAdvertApp extends SpecApp
    {
        @Override
        public boolean usesGoogleAdsInKiosk() { return false; }
    }

    @Test
    @Config(application = HouseAdvertApp.class)
    public void phoneKioskShowsTheHouseAdvertThatOpensItsTarget() throws Exception
    {
        start(true);
        ImageView advert = activity.findViewById(R.id.advertImageDynamic);
        // The image arrives in the background, so the drawable stays null until it is loaded.
        waitFor(() -> advert.getDrawable() != null);
        advert.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on the house advert opens the buy screen.
        assertTrue(activity.getBuyFragment().isAdded());
    }

    @Test
    @Config(application = HouseAdvertApp.class)
    public void aLateAdvertImageNeitherEndsTheAppNorCoversTheNewerAdvert() throws Exception
    {
        start(true);
        ImageView view = activity.findViewById(R.id.advertImageDynamic);
        // Both Advert objects use the image of advert 1, so the only difference between them is
        // the order in which they are bound and loaded.
        String image = App.get().getState().getAdverts().getAdvertisementForId(1).getImage();
        // a newer advert's image is there before any view shows it; an older one's comes after
        // the view took the newer one
        Advert shown = new Advert("", image, "2", 0);
        // The newer advert's bitmap is complete before any view is bound to it.
        waitFor(() -> shown.getBitmap() != null);
        Advert late = new Advert("", image, "3", 0);
        // The older advert is bound first and the newer one second, so the view now belongs to
        // shown while late's image is still loading.
        late.loadImageToView(view);
        shown.loadImageToView(view);
        waitFor(() -> late.getBitmap() != null);
        // Runs whatever late's loader posted to the main thread once its bitmap arrived.
        shadowOf(Looper.getMainLooper()).idle();
        // The view must still show shown's bitmap; the late image must not replace it. A crash in
        // the loader thread would fail endProcess through the died list.
        org.junit.Assert.assertSame(shown.getBitmap(), ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void theBuyDialogShowsTheCoverOnceItIsLoaded() throws Exception
    {
        start(true);
        // A null doc set is passed, so the dialog has to find the cover from the document alone.
        activity.buy(null, App.get().getState().getPdfPlaces().findDocumentById(1003));
        shadowOf(Looper.getMainLooper()).idle();
        ImageView cover = activity.getBuyFragment().getView().findViewById(R.id.buyCoverImageView);
        waitFor(() -> ((android.graphics.drawable.BitmapDrawable) cover.getDrawable()).getBitmap() != null);
        // 255 is full opacity, so the image is not left half faded after it loads.
        assertEquals(255, cover.getImageAlpha());
    }

    @Test
    public void onlyCoversOfPaidIssuesWithoutAccessShowABuyButton() throws Exception
    {
        start(true);
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        for(int i = 0; i < SWMHApp.get().getMainDocSets().size(); i++) {
            // Each page is made current and the looper idled before reading it, so the page's view
            // has been created and bound.
            home.mMainViewPager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            MainDocFragment page = cover(i);
            // 2001 is the free Sunday issue in the base data; every other main issue is paid and
            // has no access yet.
            boolean free = page.getDocSet().getMainDoc().getId() == 2001;
            // The free page keeps its layout space but hides the button, so INVISIBLE rather than
            // GONE.
            assertEquals(free ? View.INVISIBLE : View.VISIBLE, page.getView().findViewById(R.id.mainDocBuyBtn).getVisibility());
        }
    }

    /** Starts the app (at its onboarding) with the stand-in's main JSON and places changed as given, then puts them back. */
    private void startWithData(String mainJsonParameter, boolean oneRegion) throws Exception
    {
        File main = new File("target/app-jobs-data/main.json"), places = new File("target/app-jobs-data/places.json");
        // Both originals are read before anything is changed, so the finally block can restore
        // them byte for byte.
        byte[] oldMain = Files.readAllBytes(main.toPath()), oldPlaces = Files.readAllBytes(places.toPath());
        try {
            JSONObject json = new JSONObject(new String(oldMain, StandardCharsets.UTF_8));
            // The parameter is set to the string "1", which covers both a switch and the
            // one-second rating threshold.
            json.getJSONObject("parameters").put(mainJsonParameter, "1");
            Files.write(main.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            if(oneRegion)
                Files.copy(new File("stubs/data/p4p/places.json").toPath(), places.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // start(false) launches into onboarding, which reads the changed data during launch.
            start(false);
        } finally {
            // Restored in finally, so later tests see the class's data even if the launch throws.
            Files.write(main.toPath(), oldMain);
            Files.write(places.toPath(), oldPlaces);
        }
    }

    @Test
    public void withoutLoginOptionsOnboardingStartsAtTheRegions() throws Exception
    {
        startWithData("disableExtAbo", false);
        assertTrue(activity.getCurrentFullscreenFragment() instanceof RegionsBoardingFragment);
        // The regions step is the first step here, so it has no back button to show.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.region_btn_prev).getVisibility());
    }

    @Test
    public void withoutLoginOptionsAndWithOneRegionOnboardingStartsAtTheTutorial() throws Exception
    {
        startWithData("disableExtAbo", true);
        assertTrue(activity.getCurrentFullscreenFragment() instanceof TutorialFragment);
    }

    @Test
    public void onboardingGoesFromLoginThroughTheRegionsAndTutorialToTheConsent() throws Exception
    {
        start(false);
        assertTrue(activity.getCurrentFullscreenFragment() instanceof LoginFragment);

        tap(R.id.login_btn_next);
        assertTrue(activity.getCurrentFullscreenFragment() instanceof RegionsBoardingFragment);
        // Next stays disabled until a region is picked.
        assertFalse(activity.findViewById(R.id.region_btn_next).isEnabled());
        ListView regions = activity.findViewById(R.id.regionList);
        // Three regions: the base data's Morning Post and the two added in standIns.
        assertEquals(3, regions.getCount());
        // Index 1 is Valley Post, as the region code VP checked below shows.
        tapItem(regions, 1);
        tap(R.id.region_btn_next);
        assertEquals("VP", SWMHApp.get().getSelectedRegionCode());
        // After the switch the kiosk starts with 3001, VP's issue of today.
        assertEquals(3001, SWMHApp.get().getMainDocSets().get(0).getMainDoc().getId());

        assertTrue(activity.getCurrentFullscreenFragment() instanceof TutorialFragment);
        WebView tutorial = activity.findViewById(R.id.tutorialWebView);
        // no tutorialUrl in the main JSON: the hello message's file
        assertTrue(shadowOf(tutorial).getLastLoadDataWithBaseURL().baseUrl.endsWith("/hello_1.html"));
        shadowOf(tutorial).getWebViewClient().shouldOverrideUrlLoading(tutorial, "close://");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SWMHApp.get().isBoardingDone());

        // the consent: accepting turns analytics collection on
        View consent = ShadowDialog.getLatestDialog().findViewById(R.id.positive_button);
        // Before the consent is answered, analytics collection and tracking are not both on.
        assertFalse(FirebaseAnalytics.getInstance(activity).isCollectionEnabled() && FirebaseAnalyticsUtils.trackingEnabled());
        consent.performClick();
        assertTrue(FirebaseAnalyticsUtils.trackingEnabled());
        assertTrue(FirebaseAnalytics.getInstance(activity).isCollectionEnabled());
        // After the answer no consent message is left pending for a later start.
        assertFalse(FirebaseAnalyticsUtils.trackingMessagePending());
    }

    @Test
    public void theTutorialOutsideTheOnboardingShowsItsPageWholeAndOnlyItsCloseButton() throws Exception
    {
        start(true);
        activity.showTutorialFragment(false);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.findViewById(R.id.tutorialWebView);
        // fetched HTML with # and %, as CSS and URLs have
        String html = "<p style='color:#333'>100%</p>";
        ((TutorialFragment) activity.getCurrentFullscreenFragment()).onWebTextCacheLoaded(null, html);
        // The page is loaded Base64-encoded, so decoding it must give the HTML back intact; # and
        // % would otherwise be read as URL syntax.
        assertEquals(html, new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, 0), StandardCharsets.UTF_8));
        // Buttons are set up once the page has finished, so this call has to come before the
        // visibility checks.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tutorial_btn_next).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.closeBtn).getVisibility());
    }

    @Test
    public void drawerOpensEveryScreen() throws Exception
    {
        start(true);
        tap(R.id.headerBtnMenu);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drawerMenuContainer) instanceof MenuFragment);

        // Runs in parallel with screens: button i must make screen i current, and Home comes last
        // so the drawer ends on the kiosk.
        int[] buttons = { R.id.burgerMenuDownloadsBtn, R.id.burgerMenuBookmarksBtn, R.id.burgerMenuThemenMonitorBtn, R.id.burgerMenuHomeBtn };
        Class<?>[] screens = { LibraryFragment.class, MerkFragment.class, com.obnomex.swmh.themenmonitor.ThemenFragment.class, HomeFragment.class };
        for(int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertEquals(screens[i], activity.getCurrentFragment().getClass());
        }
        tap(R.id.burgerMenuRiddlesBtn);
        assertTrue(activity.getCurrentFullscreenFragment() instanceof RiddlesFragment);
        // Riddles is a full-screen fragment; back closes it so the settings button below can be
        // reached.
        activity.onBackPressed();
        tap(R.id.burgerMenuSettingsBtn);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.drawerMenuContainer) instanceof SettingsFragment);
        // The Wochenblätter button is either missing from this layout or hidden, and both count as
        // GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.burgerMenuWochenblatterBtn) == null ? View.GONE
                : activity.findViewById(R.id.burgerMenuWochenblatterBtn).getVisibility());
    }

    private String screen()
    {
        StringBuilder out = new StringBuilder();
        // Start.print writes the view tree below the decor view into out, so tests can search the
        // screen's text.
        Start.print(activity.getWindow().getDecorView(), "", out);
        return out.toString();
    }

    /** Robolectric's network is mobile data; this puts the device on Wi-Fi. */
    public static void wifi(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments: connected state, Wi-Fi type, subtype 0, available true. Downloads need this,
        // because on mobile data they wait for the settings switch.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Gets the free Sunday issue and taps its cover. */
    private com.obnomex.p4p.model.PdfDocument tapSundayIssue() throws Exception
    {
        DocSet sunday = null;
        // Searches the kiosk sets for the one whose main issue is 2001.
        for(DocSet set : SWMHApp.get().getMainDocSets())
            if(set.getMainDoc().getId() == 2001)
                sunday = set;
        final com.obnomex.p4p.model.PdfDocument doc = sunday.getMainDoc();
        // Asks for access only when it is missing, so the helper can be called again after the
        // first download.
        if(!App.get().abo().hasDocAccess(doc))
            activity.buy(sunday, doc);
        // Access is granted in the background, so it is awaited before the cover is tapped.
        waitFor(() -> App.get().abo().hasDocAccess(doc));
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        // The position is looked up each time because reloads can rebuild the list.
        int position = SWMHApp.get().getMainDocSets().indexOf(sunday);
        home.mMainViewPager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the cover starts a download, opens the issue or offers an update, depending on
        // the state.
        cover(position).getView().findViewById(R.id.mainDocCoverImg).performClick();
        return doc;
    }

    private com.obnomex.p4p.model.PdfDocument downloadSundayIssue() throws Exception
    {
        // Wi-Fi has to be on before the tap, or the download waits for the mobile data switch.
        wifi(activity);
        com.obnomex.p4p.model.PdfDocument doc = tapSundayIssue();
        // Waits until the issue's status reaches 3.
        waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() == 3);
        return doc;
    }

    @Test
    public void tapOnACoverDownloadsOpensAndTracksTheIssue() throws Exception
    {
        start(true);
        // Tracking is turned on first, so the download event is recorded.
        FirebaseAnalyticsUtils.enableTracking(true);
        com.obnomex.p4p.model.PdfDocument doc = downloadSundayIssue();

        // it opens by itself once downloaded (auto-open), and the download is tracked
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PdfActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        boolean tracked = false;
        // Scans every recorded event, because other events may have been logged before the
        // download.
        for(android.util.Pair<String, android.os.Bundle> e : FirebaseAnalytics.getInstance(activity).events)
            tracked |= e.first.equals("download");
        assertTrue(tracked);

        // the platform updates the issue: a tap offers the update, which downloads it again
        Start.platform.touchDocument(doc.getId());
        com.obnomex.p4p.AppState before = App.get().getState();
        App.get().initApp(true);
        // The state object is replaced when loading ends, so waiting for a new object waits for
        // the reload.
        waitFor(() -> App.get().getState() != before);
        Start.load();
        // Takes the PdfActivity start from the first tap off the queue, so the check below sees
        // only what the next tap starts.
        shadowOf(activity).getNextStartedActivity();
        tapSundayIssue();
        // No activity started: with an update pending, the tap shows the update dialog instead of
        // opening the issue.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        android.app.Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.updateIssuePopupConfirmButton).performClick();
        // The status first leaves 3 while the new download runs and then reaches 3 again; waiting
        // for both steps keeps the old status from passing as the new one.
        waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() != 3);
        waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() == 3);

        // updated: the cover shows it current and a tap asks no more
        tapSundayIssue();
        // No newer dialog: a current issue is opened without being asked about.
        assertEquals(update, ShadowDialog.getLatestDialog());
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        assertEquals(View.GONE, cover(home.mMainViewPager.getCurrentItem()).getView().findViewById(R.id.mainDocUpdateMark).getVisibility());
    }

    @Test
    public void eachFreeIssueGetsItsOwnAccess() throws Exception
    {
        start(true);
        // 2001 and then 4001, whose products are free, are each obtained through the buy flow.
        for(int id : new int[]{ 2001, 4001 }) {
            com.obnomex.p4p.model.PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(id);
            activity.buy(null, doc);
            waitFor(() -> App.get().abo().hasDocAccess(doc));
        }
        // Getting 4001 must leave 2001's access in place rather than replace it.
        assertTrue(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(2001)));
    }

    @Test
    public void supplementsAndAdvertShowBesideTheCover() throws Exception
    {
        start(true);
        String shown = screen();
        assertTrue(shown, shown.contains("Supplement"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.publisherAdView).getVisibility());

        // no ad fills the slot when the kiosk comes back: the slot goes
        PublisherAdView.loadErrorCode = PublisherAdView.ERROR_CODE_NO_FILL;
        try {
            tap(R.id.burgerMenuDownloadsBtn);
            // Leaving the kiosk and coming back loads the ad again, this time without a fill.
            tap(R.id.burgerMenuHomeBtn);
            assertEquals(View.GONE, ((HomeFragment) activity.getCurrentFragment()).mAdView.getVisibility());
        } finally {
            // Reset in finally, so ads load normally in later tests.
            PublisherAdView.loadErrorCode = -1;
        }
    }

    @Test
    public void localEditionIsPickedInTheDrawerOnPhones() throws Exception
    {
        start(true);
        View locals = cover(0).getView().findViewById(R.id.mainDocLocalsBtn);
        // The first cover shows the local editions button because more than one region has an
        // issue that day.
        assertEquals(View.VISIBLE, locals.getVisibility());
        locals.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RegionSelectorMenuFragment selector = (RegionSelectorMenuFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.drawerMenuContainer);
        // The selector receives the first issue's release time in its arguments, so it can list
        // only that date's regions.
        assertEquals(SWMHApp.get().getMainDocSets().get(0).getMainDoc().getReleaseDateFull().getTime(),
                selector.getArguments().getLong(RegionSelectorMenuFragment.DATE_BUNDLE_KEY));
        ListView list = selector.getView().findViewById(R.id.regionalsPopupList);
        // Index 1 is Valley Post, and picking it switches the kiosk at once.
        tapItem(list, 1);
        assertEquals("VP", SWMHApp.get().getSelectedRegionCode());
        assertEquals(3001, SWMHApp.get().getMainDocSets().get(0).getMainDoc().getId());

        // from the settings the selector lists all regions, not those of that date
        activity.showSettingsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        tap(R.id.settingsRegionSelectorBtn);
        // Three entries: every region, whatever the date.
        assertEquals(3, ((ListView) activity.findViewById(R.id.regionalsPopupList)).getCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onTabletsTheHeaderSwitchesScreensAndTheLocalEditionIsPickedInAPopup() throws Exception
    {
        start(true);
        tap(R.id.headerBtnLibrary);
        assertTrue(activity.getCurrentFragment() instanceof LibraryFragment);
        tap(R.id.headerBtnHome);
        cover(0).getView().findViewById(R.id.mainDocLocalsBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // On tablets the local editions open in the fragment tagged bigPopup instead of the
        // drawer.
        RegionalsFragment popup = (RegionalsFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
        tapItem(popup.getView().findViewById(R.id.regionalsPopupList), 1);
        // Picking an item alone keeps the old region; only the confirm button applies it.
        assertEquals("MP", SWMHApp.get().getSelectedRegionCode());
        popup.getView().findViewById(R.id.regionalsPopupConfirmBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VP", SWMHApp.get().getSelectedRegionCode());
        // Confirming also removes the popup.
        assertFalse(popup.isAdded());
    }

    @Test
    public void brochureWidgetShowsTheRegionsBrochuresAndOpensTheViewer() throws Exception
    {
        start(true);
        WebView widget = activity.findViewById(R.id.homeWeekliWebView);
        // The widget URL starts with the configured address and carries an et parameter.
        assertTrue(shadowOf(widget).getLastLoadedUrl(), shadowOf(widget).getLastLoadedUrl().startsWith(activity.getString(R.string.weekliUrl)));
        assertTrue(shadowOf(widget).getLastLoadedUrl().contains("&et="));

        ((HomeFragment.WeekliWebViewInterface) shadowOf(widget).getJavascriptInterface("WeekliWebInterface")).openBrochureViewer("http://localhost/prospekt/1");
        android.content.Intent viewer = shadowOf(activity).getNextStartedActivity();
        // The started intent is used to build the viewer, so the URL has to travel inside the
        // intent.
        WeekliWebViewActivity brochure = Robolectric.buildActivity(WeekliWebViewActivity.class, viewer).setup().get();
        assertEquals("http://localhost/prospekt/1", shadowOf((WebView) brochure.findViewById(R.id.weekliWebView)).getLastLoadedUrl());
        ((WeekliWebViewActivity.WeekliWebViewInterface) shadowOf((WebView) brochure.findViewById(R.id.weekliWebView))
                .getJavascriptInterface("WeekliWebInterface")).closeBrochureViewer();
        assertTrue(brochure.isFinishing());
    }

    /** The text of the app's page at the file:///android_asset/ URL, as the web view would show it. */
    private String asset(String url) throws Exception
    {
        // Only URLs under the asset prefix map to files; any other string is opened as an asset
        // path as it stands.
        try(java.io.InputStream in = activity.getAssets().open(url.replace("file:///android_asset/", ""))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void legalPagesFeedbackAndRiddlesOpenFromTheDrawer() throws Exception
    {
        start(true);
        tap(R.id.burgerMenuImpressumBtn);
        // The drawer's legal pages open in a dialog fragment tagged bigPopup.
        WebViewDialogFragment page = (WebViewDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bigPopup");
        WebView web = page.getView().findViewById(R.id.webViewDialogWebView);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("impressum"));
        // The loaded URL has to point to an asset with the expected heading, not just look right.
        assertTrue(asset(shadowOf(web).getLastLoadedUrl()).contains("<h1>Impressum</h1>"));
        // The legal notice page shows no tracking switch.
        assertEquals(View.GONE, page.getView().findViewById(R.id.webViewDialogTrackingSwitchContainer).getVisibility());
        page.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // the privacy page carries the analytics switch
        tap(R.id.burgerMenuPrivacyBtn);
        web = page.getView().findViewById(R.id.webViewDialogWebView);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("privacy"));
        assertTrue(asset(shadowOf(web).getLastLoadedUrl()).contains("<h1>Datenschutz</h1>"));
        // The switch on the privacy page turns tracking on.
        page.getView().findViewById(R.id.webViewDialogTrackingSwitch).performClick();
        assertTrue(FirebaseAnalyticsUtils.trackingEnabled());
        page.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        tap(R.id.burgerMenuFeedbackBtn);
        android.content.Intent mail = shadowOf(activity).getNextStartedActivity();
        // Either a mailto link or a SEND intent counts as the feedback mail.
        assertTrue(mail.toString(), String.valueOf(mail.getData()).startsWith("mailto:") || mail.getAction().contains("SEND"));

        tap(R.id.burgerMenuRiddlesBtn);
        assertTrue(activity.getCurrentFullscreenFragment() instanceof RiddlesFragment);
        assertEquals("http://localhost/riddles.html", shadowOf((WebView) activity.findViewById(R.id.riddlesWebView)).getLastLoadedUrl());
    }

    /** Lets the app be used for the given seconds, leaves it and comes back, as P4PActivity tells the rating popup. */
    private void useFor(int seconds)
    {
        // The clock moves on before the pause, so the rating manager counts those seconds as time
        // in use.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        P4PPopupRatingManager.get().onApplicationPause(activity);
        P4PPopupRatingManager.get().onApplicationResume(activity);
    }

    @Test
    public void theRatingPopupComesAfterTheTimeOfUseAndOffersAFeedbackMail() throws Exception
    {
        // asked after a second of use
        startWithData(P4PPopupRatingManager.P4P_PARAM_SHOW_THRESHOLD, false);
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Two seconds are more than the threshold of 1 set through startWithData.
        useFor(2);
        android.app.AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // A new alert has to appear and be showing.
        assertTrue(popup != before && popup.isShowing());
        assertEquals(activity.getString(com.obnomex.p4plib.R.string.ratingPopupTitle), shadowOf(popup).getTitle().toString());

        // Item 1 of the popup is the feedback choice and starts a mail intent.
        shadowOf(popup).clickOnItem(1);
        android.content.Intent mail = shadowOf(activity).getNextStartedActivity();
        // The first recipient of the started mail is checked.
        assertEquals("feedback@example.org", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        // answered: never asked again
        useFor(2);
        // Still the same alert after more use: once answered, the popup does not return.
        assertEquals(popup, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void libraryListsDownloadedIssuesWithThePeriodFilterAndDeletesThem() throws Exception
    {
        start(true);
        com.obnomex.p4p.model.PdfDocument doc = downloadSundayIssue();
        tap(R.id.burgerMenuDownloadsBtn);
        // The downloaded issue appears in the library.
        assertTrue(screen().contains("Sunday Post"));

        tap(R.id.libZeitraumBtn);
        ZeitraumFragment<?> period = (ZeitraumFragment<?>) activity.getLibraryFragment().getChildFragmentManager().findFragmentByTag("zeitraum");
        ViewGroup items = period.getView().findViewById(R.id.zeitraumContainer);
        // The period filter offers three entries; the third is picked.
        assertEquals(3, items.getChildCount());
        TextView month = (TextView) items.getChildAt(2);
        month.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the pick, the filter button shows the picked entry's label.
        assertEquals(month.getText().toString(), text(R.id.libZeitraumBtn));

        tap(R.id.contentEditBtn);
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.libGrid);
        // Robolectric does not lay out the grid by itself; measuring and laying it out creates the
        // view holders that are looked up.
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        // In edit mode, tapping the first cell selects it for deletion.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        tap(R.id.contentEditConfirmBtn);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion runs in the background and ends at status 0.
        waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() == 0);
    }

    /** An app whose library lists the Hill Post's issues as brochures, on a tab of their own. */
    public static class BrochuresApp extends SpecApp
    {
        @Override
        public boolean showProspekteInLibrary() { return true; }

        @Override
        public boolean isProspekte(com.obnomex.p4p.model.PdfGroup group) { return group != null && "HP".equals(group.getShortName()); }
    }

    @Test
    @Config(application = BrochuresApp.class)
    public void theBrochuresTabShowsThePeriodPickedAndWhatADeletionLeaves() throws Exception
    {
        start(true);
        tap(R.id.burgerMenuDownloadsBtn);
        tap(R.id.libTopBtnProspekte);
        LibraryFragment library = activity.getLibraryFragment();
        // Puts the archived 4001 issue into the brochures tab's list directly, as if that period
        // had been picked.
        library.zeitraumSelect(List.of(App.get().archive().getArchivedDoc(App.get().getState().getPdfPlaces().findDocumentById(4001))), "", Integer.MAX_VALUE, Integer.MAX_VALUE);
        // Advancing the clock by one second runs delayed work posted for the list.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(screen(), screen().contains("Hill Post"));
        // nothing of it is downloaded
        library.uiEvent("evArchivDeleteTaskDone", null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(screen(), screen().contains("Hill Post"));
    }

    /**
     * The period shows an issue with its cover, then first one whose cover is loading: that cell,
     * bound again to the first issue (as when scrolled back), shows its cover.
     */
    private void reboundCellShowsItsLoadedCover(ZeitraumListener<com.obnomex.p4p.model.PdfDocumentArchived> screen, int loadingId) throws Exception
    {
        com.obnomex.p4p.model.PdfPlaces places = App.get().getState().getPdfPlaces();
        // 1004's cover loads in pass 0 and is reused in pass 1.
        com.obnomex.p4p.model.PdfDocumentArchived loaded = App.get().archive().getArchivedDoc(places.findDocumentById(1004));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.libGrid);
        for(int pass = 0; pass < 2; pass++) {
            // Pass 0 lists only 1004; pass 1 lists the loading issue first and then 1004.
            screen.zeitraumSelect(pass == 0 ? List.of(loaded) : List.of(App.get().archive().getArchivedDoc(places.findDocumentById(loadingId)), loaded), "", Integer.MAX_VALUE, Integer.MAX_VALUE);
            grid.measure(480, 800);
            grid.layout(0, 0, 480, 800);
            // In pass 1, at is the cell of the loading issue: 0 if the adapter's first item id is
            // loadingId, else 1.
            int at = pass == 0 || grid.getAdapter().getItemId(0) == loadingId ? 0 : 1;
            ImageView cover = grid.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.libItemCoverImg);
            if(pass == 0)
                waitFor(() -> ((android.graphics.drawable.BitmapDrawable) cover.getDrawable()).getBitmap() != null);
            else {
                // Binding the loading issue's cell to position 1 - at gives it 1004, as happens
                // when a recycled cell is scrolled back to 1004.
                grid.getAdapter().onBindViewHolder(grid.findViewHolderForAdapterPosition(at), 1 - at);
                // A fully shown cover has view alpha 1 and image alpha 255, so the product must be
                // exactly 255; a cell still faded for loading gives less.
                assertEquals(255f, cover.getAlpha() * cover.getImageAlpha(), 0f);
            }
        }
    }

    @Test
    public void gridCellsBoundAgainShowTheCoversAlreadyLoaded() throws Exception
    {
        start(true);
        tap(R.id.burgerMenuDownloadsBtn);
        // The library's grid is checked with 4001 as the issue whose cover is loading.
        reboundCellShowsItsLoadedCover(activity.getLibraryFragment(), 4001);
        // Group 30 is Valley Post; its weekly paper screen is checked in the same way with 1005 as
        // the loading issue.
        activity.gotoWochenblattFragment(30);
        shadowOf(Looper.getMainLooper()).idle();
        // The cast relies on the weekly paper screen implementing ZeitraumListener for archived
        // issues.
        reboundCellShowsItsLoadedCover((ZeitraumListener<com.obnomex.p4p.model.PdfDocumentArchived>) activity.getCurrentFragment(), 1005);
    }

    @Test
    public void weeklyPapersOpenFromTheActivitysOwnCalls() throws Exception
    {
        start(true);
        activity.gotoWochenblattOverviewFragment();
        shadowOf(Looper.getMainLooper()).idle();
        // The overview and the paper screen are each reached through the activity's own calls,
        // without any tap.
        assertTrue(activity.getCurrentFragment() instanceof com.obnomex.swmh.wochenblatters.WochenblattOverviewFragment);
        activity.gotoWochenblattFragment(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof com.obnomex.swmh.wochenblatters.WochenblattFragment);
        assertTrue(screen(), screen().contains("Valley Post"));
    }

    @Test
    public void mobileDataDownloadsWaitForTheSettingsSwitch() throws Exception
    {
        start(true);
        // Robolectric's default network is mobile data, so this tap must not start the download.
        com.obnomex.p4p.model.PdfDocument doc = tapSundayIssue();
        shadowOf(Looper.getMainLooper()).idle();
        // The status stays 0, so nothing was downloaded.
        assertEquals(0, App.get().getZipDirForDoc(doc).getStatus());
        StringBuilder msg = new StringBuilder();
        // The dialog's whole view tree is printed so its info text can be searched.
        Start.print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "", msg);
        assertTrue(msg.toString(), msg.toString().contains(activity.getString(R.string.mobileNetworkDownloadDisabledInfoText)));

        activity.showSettingsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings switch allows downloads over mobile data.
        tap(R.id.settingsMobileDataSwitch);
        HomeFragment home = (HomeFragment) activity.getCurrentFragment();
        cover(home.mMainViewPager.getCurrentItem()).getView().findViewById(R.id.mainDocCoverImg).performClick();
        // A second tap on the cover now starts the download.
        waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() == 3);
    }

    /** Runs the services the app started, as Android would. */
    private void runStartedServices()
    {
        android.content.Intent i;
        // Every queued service intent is run in a new GCMIntentService until the queue is empty.
        while((i = shadowOf(activity.getApplication()).getNextStartedService()) != null)
            Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSwitchPushAndAutoDeleteAndShowTheMessages() throws Exception
    {
        start(true);
        // Runs the push registration the launch started, which stores a token.
        runStartedServices();
        // Takes the first value in the gcmRegistrar preferences as the token, so registration must
        // have stored one.
        String token = activity.getSharedPreferences("gcmRegistrar", Context.MODE_PRIVATE).getAll().values().iterator().next().toString();
        // The platform reports push as on for that token once registration reaches it.
        waitFor(() -> Boolean.TRUE.equals(Start.platform.getPushState(token)));

        // Set before the settings open, so the fragment starts from this value.
        SWMHApp.get().setAutoRemoveOldIssues(true);
        activity.showSettingsFragment();
        shadowOf(Looper.getMainLooper()).idle();
        // opened with auto-delete on, a value the layout lacks: nothing changed to undo
        assertFalse(((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawerMenuContainer)).anythingChanged());
        tap(R.id.pushNewIssueSwitch);
        // Turning the switch off reaches the platform in the background.
        waitFor(() -> Boolean.FALSE.equals(Start.platform.getPushState(token)));

        // news in the app: the switch shows the platform's state and saves it there
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawerMenuContainer);
        View news = activity.findViewById(R.id.pushNewsSwitch);
        // The news switch shows a loading view until the platform's state has arrived; its GONE
        // state means loaded.
        BooleanSupplier loaded = () -> activity.findViewById(R.id.p4pLifeSwitchLoadingView).getVisibility() == View.GONE;
        waitFor(loaded);
        // The platform starts with news on, so the switch is enabled and checked.
        assertTrue(news.isEnabled() && ((android.widget.CompoundButton) news).isChecked());
        news.performClick();
        waitFor(loaded);
        P4PLife.SwitchesState[] onPlatform = new P4PLife.SwitchesState[1];
        // The callback stores the platform's state in the one-element array, and the wait below
        // polls it.
        P4PLife.get().getSwitchesState(settings, state -> onPlatform[0] = state);
        waitFor(() -> onPlatform[0] != null);
        // 0 is the platform's INAPP state after the switch was turned off.
        assertEquals(0, onPlatform[0].getState_INAPP());

        boolean autoDelete = SWMHApp.get().oldIssuesAutoDeleteEnabled();
        tap(R.id.settingsAutoRemoveOldIssuesSwitch);
        // The switch flips the stored setting.
        assertEquals(!autoDelete, SWMHApp.get().oldIssuesAutoDeleteEnabled());
        int days = SWMHApp.get().getOldIssuesAutoDeleteDays();
        tap(R.id.settAutoRemoveOldIssuesPlus);
        // Plus raises the number of days by one.
        assertEquals(days + 1, SWMHApp.get().getOldIssuesAutoDeleteDays());

        tap(R.id.settingsHelloMessageBtn);
        // The hello message opens in a dialog with the in-app message web view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(com.obnomex.p4plib.R.id.inAppMessageWebView));
    }

    @Test
    public void aPushShowsANotificationThatOpensTheApp() throws Exception
    {
        start(true);
        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A receive intent with no extras, so the notification uses the default text for a new
        // issue.
        Robolectric.buildService(GCMIntentService.class, new android.content.Intent(com.google.android.gcm.GCMRegistrar.ACTION_RECEIVE))
                .create().startCommand(0, 1);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.push_default_msg_new_issue_available), shadowOf(n).getContentText());
        // The notification's content intent opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void analyticsFollowTheConsent() throws Exception
    {
        start(true);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        View buy = cover(0).getView().findViewById(R.id.mainDocBuyBtn);
        buy.performClick();
        // Without consent a tap records no event.
        assertTrue(analytics.events.isEmpty());

        FirebaseAnalyticsUtils.enableTracking(true);
        buy.performClick();
        assertEquals("buttonClick", analytics.events.get(0).first);
        // With tracking on, the tap logs buttonClick with eventAction kaufen.
        assertEquals("kaufen", analytics.events.get(0).second.getString("eventAction"));
        FirebaseAnalyticsUtils.enableTracking(false);
        buy.performClick();
        // After tracking is turned off again, the third tap adds nothing, so one event remains.
        assertEquals(1, analytics.events.size());
    }
}
