/*
 * Shows a swipeable pager of main issue covers with page dots, plus a supplements panel beside or
 * below the current cover, a login button, an advert slot and, when enabled, a web widget.
 * onResume attaches the supplements child fragment, registers for bus events and loads data the
 * first time. The pager adapter's setPrimaryItem notices when the shown page changes and calls
 * onMainDocSelected. That method moves the dot, feeds the supplements fragment, slides the panel
 * in or out and reloads the widget. The static mSelectedIssue carries the selected index across
 * fragment instances, while mCurrSelectedPosition and mCurrFragment are set by the adapter and
 * reset in onDestroyView.
 */
package com.obnomex.swmh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;
import com.obnomex.util.gui.PageControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives EV bus events, acts as delegate of the page-dot control and as click listener for the
 * login button.
 */
public class HomeFragment extends SWMHFragment implements EvReceiver, PageControl.PageControlDelegate, View.OnClickListener {
    /**
     * Bundle key under which onSaveInstanceState stores the pager's current item and onCreateView
     * reads it back.
     */
    public static final String STATE_SELECTED_ISSUE = "stateHomeSelectedIssue";

    /**
     * Static, so the last selected index outlives this fragment instance; written in onPause and
     * savePosition, used by loadData to restore the pager, and 0 until first written.
     */
    protected static int mSelectedIssue;

    protected MainDocFragment mCurrFragment;
    protected SupplementsFragment mSupFragment;

    protected MainDocsPagerAdapter mMainDocsAdapter;
    protected PageControl mPageCtrl;
    /**
     * -1 means no page has been primary yet, so the first primary page always counts as a change
     * in setPrimaryItem; onDestroyView resets it so a new view runs onMainDocSelected again.
     */
    protected int mCurrSelectedPosition = -1;

    protected View mMainCoverView;
    protected View mSuplCoverView;
    protected ViewPager mMainViewPager;
    protected ViewGroup mPageCtrlContainer;
    protected View mLoginBtn;

    protected PublisherAdView mAdView;

    protected NestedScrollView mHomeMainScrollView;

    /**
     * Formats the release date for the widget URL's et parameter as year-month-day with
     * zero-padded fields.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    protected View mWeekliContainer;
    protected WebView mWeekliWebView;
    protected WeekliWebViewInterface mWeekliWebViewInterface;

    /**
     * Runs only from setPrimaryItem when the primary page changes; the dot moves without animation
     * before any panel work.
     */
    protected void onMainDocSelected(final MainDocFragment fragment, int position) {
        mPageCtrl.select(position, false);
        DocSet docSet = fragment.getDocSet();
        // A page without a doc set hides the panel at once and leaves the widget untouched.
        if (docSet == null) {
            hideSupplementView(false);
            return;
        }

        if (getSupplementsFragment() != null)
            getSupplementsFragment().setupForDocSet(docSet);

        final boolean showSuplView;

        // In landscape with the widget the panel column always shows, since the widget sits
        // beneath it; otherwise it shows only when the set has supplements.
        if (SWMHApp.get().usesWeekliWidget() && SWMHApp.get().isLandscape()) {
            showSuplView = true;
        } else {
            showSuplView = docSet.hasSupplements();
        }

        // The show and hide maths read getView().getWidth(), so before layout (width 0) the step
        // is retried after 200 ms; any exception from the delayed step, for instance once the view
        // is gone, is dropped.
        if (getView().getWidth() > 0) {
            if (showSuplView)
                showSupplementView(true);
            else
                hideSupplementView(true);
        } else {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (showSuplView) showSupplementView(true);
                        else hideSupplementView(true);
                    } catch (Exception e) {
                    }
                }
            }, 200);
        }

        if (SWMHApp.get().usesWeekliWidget()) {
            // Passing the main doc makes the widget URL carry this issue's release date.
            updateWeekliWidget(true, docSet.mMainDoc);
        }
    }

    /**
     * Created once and reused; onResume attaches this same instance as a child fragment.
     */
    protected SupplementsFragment getSupplementsFragment() {
        if (mSupFragment == null)
            mSupFragment = new SupplementsFragment();
        return mSupFragment;
    }

    @Override
    public boolean handleBackPressed() {
        return super.handleBackPressed();
    }

    /**
     * Phones just drop the panel from layout. Larger screens slide it past the right edge and
     * centre the cover: with a 1200 px root and a 400 px cover, x = (1200 - 400) >> 1 = 400.
     */
    public void hideSupplementView(boolean animate) {
        if (SWMHApp.get().isSmartphone()) {
            mSuplCoverView.setVisibility(View.GONE);
        } else {
            //with Weekli, the view stays visible in landscape mode.
            if (SWMHApp.get().usesWeekliWidget()) {
                if (SWMHApp.get().isLandscape()) return;
            }

            // INVISIBLE is the state this method leaves behind, so a second call does nothing.
            if (mSuplCoverView.getVisibility()==View.INVISIBLE) return;

            int dstW = getView().getWidth();
            int x = (dstW - mMainCoverView.getWidth()) >> 1;

            if (!animate) {
                mSuplCoverView.setX(dstW);
                mSuplCoverView.setVisibility(View.INVISIBLE);
                //center the main cover
                mMainCoverView.setX(x);
                return;
            }

            mMainCoverView.animate().x(x);

            // Visibility changes only after the slide ends, so the panel is seen while it moves
            // out.
            ViewCompat.animate(mSuplCoverView).x(dstW).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mSuplCoverView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Builds the adapter on first call only, swaps in the current doc sets, rebuilds the dots for
     * the new count, restores the saved issue and loads the widget for the shown issue.
     */
    public void loadData() {
        if (mMainDocsAdapter == null) {
            // The adapter is set on the pager once per view; onDestroyView clears the field so the
            // next view gets a new adapter.
            mMainDocsAdapter = new MainDocsPagerAdapter(getFragmentManager());
            mMainViewPager.setAdapter(mMainDocsAdapter);
        }
        // A copy, so the adapter's count changes only when this method or updateData assigns a new
        // list.
        mMainDocsAdapter.docSets = new ArrayList<>(getMainDocs());
        mMainDocsAdapter.notifyDataSetChanged();
        // A new PageControl replaces the old one each time, sized to the new page count.
        mPageCtrl = new PageControl(mPageCtrlContainer, this, mMainDocsAdapter.getCount(), false);

        // Out-of-range values are ignored, e.g. a saved 3 with two issues leaves the pager where
        // it is.
        if (mSelectedIssue > -1 && mSelectedIssue < mMainDocsAdapter.getCount())
            mMainViewPager.setCurrentItem(mSelectedIssue, false);

        if (SWMHApp.get().usesWeekliWidget()) {
            if (SWMHApp.get().getState() != null) {
                // The widget needs the doc at the pager's current item, so the list must be longer
                // than that index.
                if (getMainDocs().size() > mMainViewPager.getCurrentItem()) {
                    if (getMainDocs().size() > 0) {
                        DocSet docSet = getMainDocs().get(mMainViewPager.getCurrentItem());
                        if (docSet != null) {
                            PdfDocumentArchived mainDoc = docSet.getMainDoc();
                            if (mainDoc != null) {
                                updateWeekliWidget(true, mainDoc);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the login button is handled: it opens the login menu in the drawer and logs an
     * analytics event.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == mLoginBtn) {
            getMainActivity().showLoginMenuFragment(false);
            getMainActivity().openDrawerMenu();
            FirebaseAnalyticsUtils.trackEvent("buttonClick", "Kiosk", "Anmelden", "not provided");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved bundle wins; on a first creation the static value from the last instance is
        // kept.
        mSelectedIssue = savedInstanceState == null ? mSelectedIssue : savedInstanceState.getInt(STATE_SELECTED_ISSUE);

        View rootView = inflater.inflate(R.layout.home_fragment, container, false);

        mMainCoverView = rootView.findViewById(R.id.homeMainCoverView);
        mSuplCoverView = rootView.findViewById(R.id.homeSuplCoverView);
        mMainViewPager = (ViewPager) rootView.findViewById(R.id.homeMainViewPager);
        mPageCtrlContainer = (ViewGroup) rootView.findViewById(R.id.homeCoverPagingContainer);

        mLoginBtn = rootView.findViewById(R.id.homeLoginBtn);

        // The layout may lack the button, hence the null check here and in onResume and uiEvent.
        if (mLoginBtn != null) {
            if (SWMHApp.get().hideLoginOptions()) {
                mLoginBtn.setVisibility(View.GONE);
            } else {
                mLoginBtn.setOnClickListener(this);
            }
        }

        // mAdView stays null when these ads are off; onResume then takes the other advert path.
        if (SWMHApp.get().usesGoogleAdsInKiosk())
            mAdView = (PublisherAdView) rootView.findViewById(R.id.publisherAdView);

        if (SWMHApp.get().usesWeekliWidget()) {
            if (SWMHApp.get().isSmartphone()) {
                // Nested scrolling is off on the phone layout with the widget; the listener only
                // watches touches for analytics.
                mHomeMainScrollView = (NestedScrollView) rootView.findViewById(R.id.homeMainScroll);
                mHomeMainScrollView.setNestedScrollingEnabled(false);
                mHomeMainScrollView.setOnTouchListener(new View.OnTouchListener() {
                    // -1 marks that no gesture start has been recorded.
                    float lastTouchAxisY = -1;
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (lastTouchAxisY == -1) {
                            // The first Y of a gesture is kept so that ACTION_UP can tell a scroll
                            // from a tap.
                            lastTouchAxisY = event.getAxisValue(MotionEvent.AXIS_Y);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            float currentTouchAxisY = event.getAxisValue(MotionEvent.AXIS_Y);
                            // Any Y change between the first event and ACTION_UP counts as a
                            // scroll, e.g. down at 300 and up at 300 logs nothing.
                            if (lastTouchAxisY != -1 && lastTouchAxisY != currentTouchAxisY) {
                                FirebaseAnalyticsUtils.trackEvent("scroll", "Kiosk", "vertical scroll", "not provided");
                            }
                            // each gesture, a tap too, starts its own Y again
                            lastTouchAxisY= -1;
                        }
                        // Returning false leaves the touch to the scroll view itself.
                        return false;
                    }
                });
            }
            mWeekliContainer = rootView.findViewById(R.id.homeWeekliContainer);
            mWeekliWebView = (WebView) rootView.findViewById(R.id.homeWeekliWebView);
            mWeekliWebView.setBackgroundColor(Color.TRANSPARENT);
            mWeekliWebView.setVisibility(View.VISIBLE);
            // A load error replaces the page with about:blank, which updateWeekliWidget treats as
            // not loaded, so a later network-status event reloads it.
            mWeekliWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    mWeekliWebView.loadUrl("about:blank");
                }
            });
        }

        return rootView;
    }

    /**
     * Clearing these makes the next onResume call loadData and makes the first primary page of the
     * new view trigger onMainDocSelected.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMainDocsAdapter = null;
        mCurrFragment = null;
        mCurrSelectedPosition = -1;
    }

    @Override
    public void onPageControlPageSelect(int pageIdx) {
        // The animated scroll comes back through setPrimaryItem, which updates the dot and panel.
        mMainViewPager.setCurrentItem(pageIdx, true);
    }

    @Override
    public View onPageControlRequestItemView(int currIdx) {
        // One dot view per page, inflated with the container's layout params but not attached.
        return LayoutInflater.from(getActivity()).inflate(R.layout.home_cover_page_dot, mPageCtrlContainer, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMainViewPager != null) {
            // Keeps the index in the static field for the next instance or loadData.
            mSelectedIssue = mMainViewPager.getCurrentItem();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Attaches the supplements fragment to the panel container; any other fragment found there
        // is removed in the same transaction, so the container holds just one.
        if (!getSupplementsFragment().isAdded()) {
            Fragment existingFragment = getChildFragmentManager().findFragmentById(R.id.homeSuplCoverView);
            if (existingFragment != null) {
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(existingFragment)
                        .add(R.id.homeSuplCoverView, getSupplementsFragment())
                        .commit();
            } else {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.homeSuplCoverView, getSupplementsFragment())
                        .commit();
            }
        }

        // Registered on each resume; uiEvent ignores events while the fragment is not added.
        EV.register("evMainDocsUpdated", this);
        EV.register("evDocAccessUpdated", this);
        EV.register("evMainRegionChanged", this);
        EV.register("evNetworkMonitorStatusUpdate", this);

        if (SWMHApp.get().usesGoogleAdsInKiosk())
            getMainActivity().showGoogleAdvert(mAdView);
        else
            getMainActivity().showAdvert(getMainActivity().getCurrAdvert());

        // Only the first resume after a new view loads; later changes arrive through events.
        if (mMainDocsAdapter == null) loadData();

        if (mLoginBtn != null) {
            if (SWMHApp.get().hideLoginOptions()) {
                mLoginBtn.setVisibility(View.GONE);
            } else {
                // Shown only while getActiveExtAbo() returns null; INVISIBLE keeps the button's
                // space in the layout.
                mLoginBtn.setVisibility((SWMHApp.get().getActiveExtAbo() == null ? View.VISIBLE : View.INVISIBLE));
            }
        }

        getMainActivity().updateSelectedMenuBtn();
        getMainActivity().trackScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMainViewPager != null) {
            outState.putInt(STATE_SELECTED_ISSUE, mMainViewPager.getCurrentItem());
        }
    }

    /**
     * Same store as onPause, for callers outside the lifecycle.
     */
    public void savePosition() {
        if (mMainViewPager != null) {
            mSelectedIssue = mMainViewPager.getCurrentItem();
        }
    }

    /**
     * Phones just show the panel. Otherwise the panel width is a fixed dimension in widget
     * landscape, screen width minus the cover area in widget portrait, or the supplements
     * fragment's adjusted width.
     */
    public void showSupplementView(boolean animate) {
        if (SWMHApp.get().isSmartphone()) {
            mSuplCoverView.setVisibility(View.VISIBLE);
        } else {
            int dstW = getView().getWidth();
            int mainCoverW = mMainCoverView.getWidth();

            int adjSuplW;
            if (SWMHApp.get().usesWeekliWidget()) {
                if (SWMHApp.get().isLandscape()) {
                    adjSuplW = getResources().getDimensionPixelSize(R.dimen.homeSuplAreaWidth2);
                } else {
                    adjSuplW = getScreenWidthPx() - getResources().getDimensionPixelSize(R.dimen.homeMainCoverAreaWidth);
                }
            } else {
                adjSuplW = getSupplementsFragment().getAdjustedWidth();
            }

            RelativeLayout.LayoutParams linlp = new RelativeLayout.LayoutParams(adjSuplW, RelativeLayout.LayoutParams.MATCH_PARENT);

            linlp.width = adjSuplW;
            if (SWMHApp.get().usesWeekliWidget() && SWMHApp.get().isLandscape()) {
                linlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                linlp.addRule(RelativeLayout.ABOVE, mWeekliContainer.getId());

                mSuplCoverView.setLayoutParams(linlp);

                mSuplCoverView.setVisibility(View.VISIBLE);

                // minX is the free width left over, halved to centre cover and panel together.
                int minX = dstW - mainCoverW - adjSuplW;
                int centerX = minX >> 1;

                mMainCoverView.setX(centerX);
            } else {

                mSuplCoverView.setLayoutParams(linlp);

                // With a 1200 px root, 400 px cover and 300 px panel: minX 500, centerX 250, maxX
                // 650, so the cover spans 250 to 650 and the panel starts right after it.
                int minX = dstW - mainCoverW - adjSuplW;
                int centerX = minX >> 1;

                int maxX = centerX + mainCoverW;

                if (!animate) {
                    mSuplCoverView.setVisibility(View.VISIBLE);
                    mMainCoverView.setX(centerX);
                    mSuplCoverView.setX(maxX);
                    return;
                }

                // A hidden panel starts from the right edge so it slides in rather than jumping.
                if (mSuplCoverView.getVisibility() == View.INVISIBLE) {
                    mSuplCoverView.setX(dstW);
                }

                mMainCoverView.animate().x(centerX);

                // Visibility switches on at the start, so the slide-in is seen.
                ViewCompat.animate(mSuplCoverView)
                        .x(maxX)
                        .withStartAction(new Runnable() {
                            @Override
                            public void run() {
                                mSuplCoverView.setVisibility(View.VISIBLE);
                            }
                        });
            }
        }
    }

    /**
     * If the shown issue's group differs from the selected region's group, a full loadData runs;
     * otherwise the list is refreshed and the current dot is kept.
     */
    public void updateData() {
        if (mCurrFragment != null && mCurrFragment.getDocSet().getMainDoc().getGroupId() != SWMHApp.get().getSelectedRegionPdfGroup().getGroupId()) {
            loadData();
        } else {
            mMainDocsAdapter.docSets = new ArrayList<>(getMainDocs());
            mMainDocsAdapter.notifyDataSetChanged();
            mPageCtrl = new PageControl(mPageCtrlContainer, this, mMainDocsAdapter.getCount(), false);
            if (mCurrSelectedPosition < mMainDocsAdapter.getCount())
                mPageCtrl.select(mCurrSelectedPosition, false);

            if (SWMHApp.get().usesWeekliWidget()) {
                if (SWMHApp.get().getState() != null) {
                    // Both bounds are checked because mCurrSelectedPosition is -1 before any page
                    // is primary.
                    if (getMainDocs().size() > mCurrSelectedPosition && mCurrSelectedPosition >= 0) {
                        DocSet docSet = getMainDocs().get(mCurrSelectedPosition);
                        if (docSet != null) {
                            PdfDocumentArchived mainDoc = docSet.getMainDoc();
                            if (mainDoc != null) {
                                updateWeekliWidget(true, mainDoc);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the fragment is added; the first two ids match case-insensitively, the
     * last two exactly.
     */
    @Override
    public boolean uiEvent(final String eventId, Object data) {
        if (!isAdded())
            return false;

        if (eventId.equalsIgnoreCase("evMainDocsUpdated")) {
            // With no adapter or the first page shown, loadData runs, which also restores the
            // saved issue; otherwise updateData keeps the position.
            if (mMainDocsAdapter == null || mCurrSelectedPosition == 0) {
                loadData();
            } else {
                updateData();
            }
        } else if (eventId.equalsIgnoreCase("evDocAccessUpdated")) {
            if (mLoginBtn != null) {
                if (SWMHApp.get().hideLoginOptions()) {
                    mLoginBtn.setVisibility(View.GONE);
                } else {
                    mLoginBtn.setVisibility((SWMHApp.get().getActiveExtAbo() != null ? View.INVISIBLE : View.VISIBLE));
                }
            }
        } else if (eventId.equals("evMainRegionChanged")) {
            // With a null document the widget method shows the container and sets up the interface
            // but loads no URL.
            updateWeekliWidget(true, null);
        } else if (eventId.equals("evNetworkMonitorStatusUpdate") && App.get().getState() != null) {
            // Not a full reload, so the widget reloads only when hidden or showing no page or
            // about:blank.
            updateWeekliWidget(false, null);
        }


        return true;
    }

    /**
     * Builds the widget URL from the base string, a region parameter and the issue's release date,
     * and loads it only when it differs from the current URL.
     */
    private void updateWeekliWidget(boolean fullReload, PdfDocument mainDoc) {
        if (!SWMHApp.get().usesWeekliWidget()) return;

        // A visible widget with a real page is left alone unless a full reload is asked for.
        if (mWeekliContainer.getVisibility() == View.VISIBLE && !fullReload && mWeekliWebView.getUrl() != null) {
            if (!mWeekliWebView.getUrl().equals("about:blank")) {
                return;
            }
        }

        mWeekliContainer.setVisibility(View.VISIBLE);
        mWeekliWebView.getSettings().setJavaScriptEnabled(true);

        // The interface object is made once and added under the same name on each call.
        if (mWeekliWebViewInterface == null) mWeekliWebViewInterface = new WeekliWebViewInterface(getContext());

        mWeekliWebView.addJavascriptInterface(mWeekliWebViewInterface, "WeekliWebInterface");

        // From Lollipop third-party cookies are allowed per WebView; older versions only have the
        // global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWeekliWebView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        String url = new StringBuilder(getString(R.string.weekliUrl))
                .toString();

        int groupId = SWMHApp.get().getSelectedRegionPdfGroup().getGroupId();

        // weekliMapping is a JSON object keyed by group id. For example, {"12":"abc"} with group
        // 12 appends "&region=abc". A missing key, missing mapping or unparseable JSON adds no
        // region parameter.
        String weekliMappingsJSON = SWMHApp.get().getState().getMainJSON().getParameter("weekliMapping");
        String mappedGroupId = "";
        if (weekliMappingsJSON != null && weekliMappingsJSON.length() > 0) {
            try {
                JSONObject weekliMappings = new JSONObject(weekliMappingsJSON);
                if (weekliMappings.has(String.valueOf(groupId)))
                    mappedGroupId = "&region=" + weekliMappings.getString(String.valueOf(groupId));
            } catch (Exception e) {
                //nothing to do
            }
        }

        // E.g. base + "&region=abc" + "&et=" + the formatted release date.
        url = new StringBuilder(url).append(mappedGroupId).toString();

        if (mainDoc != null) {
            String refdoc = new StringBuilder("&et=").append(dateFormat.format(mainDoc.getReleaseDateFull())).toString();
            url = new StringBuilder(url).append(refdoc).toString();

            String currUrl = mWeekliWebView.getUrl();
            // An identical URL is not reloaded, so the page keeps its state.
            if (currUrl == null || !currUrl.equals(url)) {
                mWeekliWebView.loadUrl(url);
            }
        }


    }

    /**
     * Each page is a MainDocFragment built from its index alone; the adapter holds just the doc
     * set list.
     */
    class MainDocsPagerAdapter extends FragmentStatePagerAdapter {
        List<DocSet> docSets;

        public MainDocsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return docSets == null ? 0 : docSets.size();
        }

        @Override
        public Fragment getItem(int position) {
            return MainDocFragment.createWithMainDocIdx(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A page is kept only if its index is still in range and the doc there has the same
            // id; otherwise POSITION_NONE makes the pager rebuild it. Index 0 always falls through
            // to POSITION_NONE.
            if (object instanceof MainDocFragment) {
                MainDocFragment fragment = (MainDocFragment) object;
                int idx = fragment.mMainDocIdx;

                if (idx > 0 && idx < docSets.size()) {
                    DocSet docSet = docSets.get(idx);

                    if (fragment.getDocSet().getMainDoc().getId() == docSet.getMainDoc().getId())
                        return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this repeatedly for the same page, so the stored position tells a
            // real change from a repeat.
            super.setPrimaryItem(container, position, object);

            if (object == null)
                return;

            boolean selectionChanged = mCurrSelectedPosition != position;

            mCurrSelectedPosition = position;
            mCurrFragment = (MainDocFragment) object;
            if (selectionChanged)
                onMainDocSelected(mCurrFragment, position);
        }
    }

    /**
     * Exposed to the widget page's JavaScript as WeekliWebInterface; openBrochureViewer starts a
     * separate activity with the URL under the extra key weekli_url_extra_key.
     */
    public class WeekliWebViewInterface {
        private Context context;

        public WeekliWebViewInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openBrochureViewer(String url) {
            Intent intent = new Intent(getMainActivity(), WeekliWebViewActivity.class);
            intent.putExtra("weekli_url_extra_key", url);
            startActivity(intent);

        }

        @JavascriptInterface
        public void closeBrochureViewer() {}
    }

}
