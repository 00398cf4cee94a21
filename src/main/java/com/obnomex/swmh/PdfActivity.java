/*
 * Extends the PDF reader for a newspaper edition. It mixes ad pages into the portrait and
 * landscape page lists, labels page thumbnails with each page's category, and connects search and
 * the overlay to this app's views and analytics events. The page-processing hooks pass their lists
 * through insertAdPages, which records each ad page in a static list for its orientation. Once
 * loading succeeds with media, RessortLoader fills mRessorts on a background thread and then asks
 * the overlay to refresh, so the thumbnails re-read getRessort. Page-selection callbacks call
 * OverlayController.updateControlVisibility to hide the reading controls while an ad page is
 * shown.
 */
package com.obnomex.swmh;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfOverlayController;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfActivity extends PdfReaderActivity {

    public static final String EXTRA_PUBLISHER_NAME = "publisherName";
    public static final String EXTRA_PAGES_BETWEEN_ADS = "pagesBetweenAdsExtraKey";

    /**
     * Weekday name followed by day.month.year. It is static, so every instance shares one
     * formatter, and formatTitle uses it for analytics labels.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd.MM.yyyy");

    /**
     * Ad pages built by insertAdPages, one list per orientation. Being static, they are shared by
     * all instances, and each rebuild clears only its own orientation's list.
     */
    protected static List<PdfViewPage> mCustomPortraitPages = new ArrayList<>();
    protected static List<PdfViewPage> mCustomLandscapePages = new ArrayList<>();

    /**
     * Category label per raw page index, set by RessortLoader. It stays null until that thread
     * finishes, so getRessort returns an empty string until then.
     */
    protected String[] mRessorts;
    protected String mPublisherName;
    protected int mPagesBetweenAds;

    /**
     * Search controller whose header text shows the current hit count. Both result callbacks
     * redraw that header.
     */
    class SearchResultController extends PdfTextSearchController{
        protected TextView hitCountText;
        public SearchResultController(PdfTextSearchProvider searchProvider) {
            super(searchProvider);
            // Found through the activity rather than the overlay layout. OverlayController.init
            // later assigns the same view again.
            hitCountText = (TextView) findViewById(R.id.pdfSearchHitCountText);
        }
        @Override
        protected ItemViewHolder createItemViewHolder(View itemView) {
            return new SearchItemViewHolder(itemView);
        }

        @Override
        public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            super.onItemClick(parent, view, position, id);

        }

        @Override
        public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults) {
            // The base handling runs first. Only the total size of allResults is shown, not the
            // new batch.
            super.pdfTextSearchOnNewResults(task, newResults, allResults);
            final int count = allResults.size();
            // View changes are posted to the UI thread, because Android views may only be touched
            // from the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The count is put into the formatted string resource and parsed as HTML.
                    // SPANNABLE lets the styling spans stay editable.
                    hitCountText.setText(Html.fromHtml(getActivity().getString(R.string.pdfSearchHeaderFormat,String.valueOf(count))), TextView.BufferType.SPANNABLE);
                }
            });
        }

        @Override
        public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> allResults) {
            // Once the search completes, the header shows the final total from allResults.
            super.pdfTextSearchOnSearchCompleted(task, allResults);
            final int count = allResults.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hitCountText.setText(Html.fromHtml(getActivity().getString(R.string.pdfSearchHeaderFormat,String.valueOf(count))), TextView.BufferType.SPANNABLE);
                }
            });
        }

        /**
         * Gives nested code and OverlayController a way to reach the outer activity, for example
         * to read string resources.
         */
        final PdfActivity getActivity(){
            return PdfActivity.this;
        }

        class SearchItemViewHolder extends PdfTextSearchController.ItemViewHolder{
            public SearchItemViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Stores the result for the base holder and shows only its result text.
             */
            @Override
            public void setup(PdfTextSearchResult result) {
                mResult=result;
                mText.setText(result.getResultText());
            }

            @Override
            public void setupAsScanCompletedIndicator(int hitCount) {
                // Any Throwable from formatting the template is swallowed, so a bad template
                // leaves the row text unchanged.
                try {
                    mText.setText(String.format(mScanCompletedTextTemplate, hitCount));
                }catch (Throwable t){}
            }

            @Override
            public void setupAsScannedPageIndicator(final int[] pageIdx) {
                try {
                    // The row shows the scanning label followed by the page text of the page
                    // currently being scanned, formatted by the overlay. Any failure, including a
                    // missing overlay, is swallowed.
                    mText.setText(getString(R.string.pdf_text_search_item_scanning) + " " + PdfReaderActivity.get().getOverlayController().formatThumbPageIdxText(mCurrentScanTargetLogicalPageNo));
                }catch (Throwable t){}
            }
        }

    }

    @Override
    public void exit() {
        super.exit();
        // Called after super.exit so that the close uses the pop animations.
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    @Override
    protected ViewPager setupLayoutOnCreate(){
        // Portrait is locked before the base class builds the layout, and only on smartphones
        // configured for portrait only.
        if (SWMHApp.get().isSmartphone()&&SWMHApp.get().smartphonePortraitOnly())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return super.setupLayoutOnCreate();
    }

    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();
        mPublisherName = getIntent().getStringExtra(EXTRA_PUBLISHER_NAME);
        // When the extra is missing, ads default to four pages apart.
        mPagesBetweenAds = getIntent().getIntExtra(EXTRA_PAGES_BETWEEN_ADS,4);
    }
    /**
     * Returns an empty string before RessortLoader has finished. After that the index is used
     * directly, so it must be within the raw page count.
     */
    public String getRessort(int idx) {
        if (mRessorts==null)
            return "";
        return mRessorts[idx];

    }

    @Override
    protected void writePropertiesToIntent(Intent intent) {
        // Writes the same two extras that readPropertiesFromIntent reads back, so an intent built
        // here restores the publisher name and ad spacing.
        super.writePropertiesToIntent(intent);
        intent.putExtra(EXTRA_PUBLISHER_NAME,mPublisherName);
        intent.putExtra(EXTRA_PAGES_BETWEEN_ADS,mPagesBetweenAds);
    }

    @Override
    protected PageFragment getCustomFragment(int logicalPageIdx, PdfViewPage info) {
        // Every custom page is shown as an ad fragment. Its only argument is the logical page
        // index, under the key pageFragmentIdx.
        PdfAdvertPageFragment frag = new PdfAdvertPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageFragmentIdx", logicalPageIdx);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    protected void onCustomPageSelected(PageFragment fragment, int pageFragmentIdx) {
        // A custom page is an ad page, so the title, thumbnail toggle and toolbar are hidden.
        if (mOverlayController!=null){
            ((OverlayController) mOverlayController).updateControlVisibility(true);
        }

    }

    @Override
    protected void onPdfPageSelected(PdfViewPageFragment fragment, int position, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo) {
        // A real PDF page brings the controls back.
        if (mOverlayController!=null){
            ((OverlayController) mOverlayController).updateControlVisibility(false);
        }
    }

    @Override
    protected PdfOverlayController initOverlay(){
        // The base class keeps this instance in mOverlayController. Other methods cast that field
        // back to OverlayController.
        return new OverlayController();
    }

    @Override
    protected void onPdfLoadingFinished(boolean success) {
        // Categories are only collected when loading succeeded and the PDF has media attached.
        if (success ==false)
            return ;
        if (getPdfHasMedia()) {
            RessortLoader ressortLoader =new RessortLoader();
            ressortLoader.start();
        }
    }

    // Collects the category of the first article on each page; repeated categories are left blank
    class RessortLoader extends Thread {
        /**
         * Runs off the UI thread. It walks every raw page once and publishes the whole array in a
         * single assignment at the end.
         */
        @Override
        public void run() {
            try {
                int rawPageCount = getAllPdfRawPages().length;
                String[] ressorts = new String[rawPageCount];
                String currRessort ="";
                for (int i = 0; i < rawPageCount; i++) {
                    List<PdfMedia.PdfMediaItem> tmp = getPdfMedia().getMediaForPage(i);
                    // A page with no media gets an empty label and does not reset currRessort. The
                    // next page with the same category as an earlier page therefore still stays
                    // blank.
                    if (tmp == null || tmp.isEmpty()) {
                        ressorts[i] = "";
                        continue;
                    }
                    for (PdfMedia.PdfMediaItem item : tmp) {
                        // Only the first article item on a page counts, and the break stops after
                        // it. A page whose media has no article keeps a null entry.
                        if (item instanceof PdfMedia.PdfArticleJson) {
                            PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) item;
                            String thisItemRessort =article.getItemJsonObject().optString("category","");
                            // Example: categories A, A, B, B, A on pages 0 to 4 give labels "A",
                            // "", "B", "", "A". A label appears only where the category changes.
                            if (thisItemRessort.equals(currRessort)){
                                ressorts[i]="";
                            }else{
                                ressorts[i] =thisItemRessort;
                                currRessort =thisItemRessort;
                            }
                            break;

                        }
                    }
                }
                mRessorts =ressorts;
                // The overlay is notified on the UI thread so the thumbnail list re-binds and
                // shows the new labels.
                runOnUiThread(new Runnable( ) {
                    @Override
                    public void run() {
                        if(mOverlayController!=null)
                            mOverlayController.notifyDataSetChanged();
                    }
                });

            }catch (Throwable t){
                // Any failure during collection is only logged, and mRessorts stays as it was.
                t.printStackTrace();
            }
        }
    }


    @Override
    protected void onPdfReaderActivityPostCreate(Bundle arg0) {
        try {
            // Firebase is set up from the app's resource options. Any exception is swallowed, so
            // analytics setup cannot stop the reader from opening.
            FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
            FirebaseAnalytics ana = FirebaseAnalytics.getInstance(this);
            FirebaseAnalyticsUtils.init(this, ana);
        }catch (Exception exc){

        }
    }
    @Override
    protected PdfTextSearchController initTextSearch(PdfLib libInstance) {
        // The server word index is preferred when enabled and available. Otherwise the local
        // engine search is used if it is enabled and the library supports it.
        if (isServerTextSearchEnabled()) {
            PdfServerWordIndexSearchProvider provider = new PdfServerWordIndexSearchProvider(getPdfDir(), libInstance);
            if (provider.isSearchAvailable()) {
                mTextSearchController = new SearchResultController(provider);
            }else{
                if (isLocalTextSearchEnabled()&&libInstance.isSearchAvailable())
                    mTextSearchController=new SearchResultController(libInstance);
            }
        } else if (isLocalTextSearchEnabled()&&libInstance.isSearchAvailable()) {
            mTextSearchController = new SearchResultController(libInstance);
        }else{
            mTextSearchController=null;
        }
        return mTextSearchController;
    }

    // Inserts an ad page before the first page and after every mPagesBetweenAds pages
    private List<PdfViewPage> insertAdPages(List<PdfViewPage> pagesList, boolean isPortrait){
        // Without Google ads the list is returned untouched, and the static ad lists are not
        // cleared.
        if(!SWMHApp.get().usesGoogleAdsInPdfReader())return pagesList;
        if(isPortrait) {
            mCustomPortraitPages.clear();
        }else{
            mCustomLandscapePages.clear();
        }
        int pagesSinceLastAd = 0;
        int adNumber = 0;
        PdfViewPage page;
        // The list grows while the loop runs, and size() is checked again on each pass. The i++
        // after inserting steps past the new ad page, so that page is never examined or counted.
        for (int i = 0; i < pagesList.size(); i++) {
            int pageIdx = pagesList.get(i).getLogicalPageIdx()[0];
            // Trace with mPagesBetweenAds 4: the page with index 0 is followed by an ad and the
            // counter becomes 1. Three more pages raise it to 4, so the next page gets an ad after
            // it. The order is p0, ad, p1, p2, p3, p4, ad, and so on.
            if (pageIdx == 0 || pagesSinceLastAd >= mPagesBetweenAds) {
                int adLogicalPageno = pageIdx + 1;
                // Built from the list position of the host page, the running ad number as a
                // one-element array, and the host's logical index plus one.
                page = new PdfViewPage(i, new int[]{adNumber}, adLogicalPageno);
                i++;
                pagesList.add(i, page);
                adNumber++;
                if (isPortrait) {
                    mCustomPortraitPages.add(page);
                } else {
                    mCustomLandscapePages.add(page);
                }
                // The reset is followed by the increment below, so the host page counts as the
                // first page since the ad.
                pagesSinceLastAd = 0;
            }
            pagesSinceLastAd++;
        }
        return pagesList;
    }

    @Override
    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib libInstance){
        List<PdfViewPage> pagesList = super.pdfProcessPagesForPortrait(libInstance);
        // Ads are added after the base class has built the portrait layout, so the positions refer
        // to the final spread list.
        return insertAdPages(pagesList, true);
    }

    @Override
    protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib libInstance){
        List<PdfViewPage> pagesList = super.pdfProcessPagesForLandscape(libInstance);
        return insertAdPages(pagesList, false);
    }

    @Override
    public void removePage(PdfViewPage page) {
        // Only custom pages are passed on to the base removal. Calls for PDF pages do nothing.
        if(page.isCustomPage()) {
            super.removePage(page);
        }
    }

    /**
     * True when some ad page, from the opposite orientation's list to the current one, has the
     * same second logical index as idx and the same ad number as page. Arrays shorter than two
     * never match.
     */
    protected boolean checkCustomPageEquality(final int[] idx, final PdfViewPage page){
        if (idx != null && idx.length >= 2 && page != null) {
            List<PdfViewPage> customPages = this.isPortrait()?mCustomLandscapePages:mCustomPortraitPages;
            // The custom page data is cast to Integer, so it must be an Integer on every page
            // given here.
            final int adIndex = (Integer)page.getCustomPageData();
            for (final PdfViewPage pdfViewPage : customPages) {
                if (pdfViewPage != null && pdfViewPage.getLogicalPageIdx() != null
                        && pdfViewPage.getLogicalPageIdx().length >= 2) {
                    final int index = (Integer)pdfViewPage.getCustomPageData();
                    if (idx[1] == pdfViewPage.getLogicalPageIdx()[1] && index == adIndex) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean selectLogicalPageIdx(int[] pageIdx, boolean animate) {
        if (!SWMHApp.get().usesGoogleAdsInPdfReader()) {
            return super.selectLogicalPageIdx(pageIdx, animate);
        }
        // Control visibility follows the page shown before this switch. The selection callbacks
        // update it again afterwards.
        if (mOverlayController != null) {
            if (this.getCurrentViewPage() != null && this.getCurrentViewPage().isCustomPage()) {
                ((OverlayController) mOverlayController).updateControlVisibility(true);
            } else {
                ((OverlayController) mOverlayController).updateControlVisibility(false);
            }
        }
        // A single index matches a page showing it alone, or either half of a two-page spread. Ad
        // pages are skipped, so an ad can never take the selection.
        if (pageIdx.length == 1) {
            for (int i = 0; i < mPages.size(); i++) {
                final PdfViewPage page = mPages.get(i);
                if (!page.isCustomPage()) {
                    final int[] logicalPageIdx = page.getLogicalPageIdx();
                    if (logicalPageIdx.length == 1 && logicalPageIdx[0] == pageIdx[0]) {
                        // The current raw index, logical index and page number are copied from the
                        // matched page before the pager moves. This keeps them in step with the
                        // shown position.
                        mCurrRawPagesIdx = page.getRawPageIdx();
                        mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                        mCurrLogicalPagesNo = page.getLogicalPageNo();
                        mPager.setCurrentItem(i, animate);
                        return true;
                    }
                    //THIS allows to select single pages even in 2-pagers mode
                    if (logicalPageIdx.length == 2 && (logicalPageIdx[0] == pageIdx[0] || logicalPageIdx[1] == pageIdx[0])) {
                        mCurrRawPagesIdx = page.getRawPageIdx();
                        mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                        mCurrLogicalPagesNo = page.getLogicalPageNo();
                        mPager.setCurrentItem(i, animate);
                        return true;
                    }
                }
            }
        } else if (pageIdx.length == 2) {
            for (int i = 0; i < mPages.size(); i++) {
                final PdfViewPage page = mPages.get(i);
                if (!page.isCustomPage()) {
                    final int[] logicalPageIdx = page.getLogicalPageIdx();
                    if (logicalPageIdx.length == 1 && logicalPageIdx[0] == pageIdx[1]) {
                        mCurrRawPagesIdx = page.getRawPageIdx();
                        mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                        mCurrLogicalPagesNo = page.getLogicalPageNo();
                        mPager.setCurrentItem(i, animate);
                        return true;
                    }
                    //THIS allows to select single pages even in 2-pagers mode
                    if (logicalPageIdx.length == 2 && (logicalPageIdx[0] == pageIdx[1] || logicalPageIdx[1] == pageIdx[1])) {
                        mCurrRawPagesIdx = page.getRawPageIdx();
                        mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                        mCurrLogicalPagesNo = page.getLogicalPageNo();
                        mPager.setCurrentItem(i, animate);
                        return true;
                    }
                }
            }
        } else if (pageIdx[0] == -1000) {
            for (int i = 0; i < mPages.size(); i++) {
                final PdfViewPage page = mPages.get(i);
                if (page.isCustomPage() && (Arrays.equals(pageIdx, page.getLogicalPageIdx()) || checkCustomPageEquality(pageIdx, page))) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();
                    mPager.setCurrentItem(i, animate);
                    return true;
                }
            }
        }
        // No page matched, so the pager is left where it was.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.trackScreen(this, "Zeitungsansicht");
    }

    /**
     * Builds "title | page text | weekday date", which is used as the analytics label. With
     * addPage false the middle part is left out.
     */
    private String formatTitle(boolean addPage) {
        final StringBuilder builder = new StringBuilder();
        builder.append(getPdfTitle());

        if (addPage) {
            builder.append(" | ");
            // The page text comes from the running reader's overlay through the static accessor,
            // not from this activity's own field.
            builder.append(PdfReaderActivity.get().getOverlayController().formatThumbPageIdxText(getCurrLogicalPageNo()));
        }
        builder.append(" | ").append(dateFormat.format(getPdfReleaseDate()));

        return builder.toString();
    }

    class OverlayController extends PdfOverlayController{

        protected TextView titleText1;
        protected TextView titleText2;
        protected TextView titleText3;
        protected View thumbsToggleBtn;
        protected TextView hitCountText;
        protected View searchOuterLayout;
        protected HorizontalListView thumbsListView;
        protected View toolbarLayout;
        protected String dateString;


        @Override
        protected PageThumbItemViewHolder createPageThumbItemViewHolder(View parent) {
            return new PageThumbViewHolder(parent);
        }

        @Override
        protected SendPageByMailRequest createSendPageByMailRequest(File[] pageImgs, int[] pageNos) {
            return new MailRequest(pageImgs,pageNos);
        }

        @Override
        public String formatThumbPageIdxText(int[] pageIdx) {
            // Logical page number 1 always shows the title page text. Otherwise [5] uses the
            // single-page format and [6, 7] the double-page format with both numbers.
            if (pageIdx[0] == 1) return mTitlePageNumberStr;
            return pageIdx.length == 1 ?
                    String.format(mSinglePageFormatStr, pageIdx[0]) :
                    String.format(mDoublePageFormatStr, pageIdx[0], pageIdx[1]);
        }

        @Override
        public void hideClouds() {
            // A programmatic click sends each visible layout through onClick, which closes it the
            // same way a user tap would.
            if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE)
                mOverlayOuterLayout.performClick();

            if (searchOuterLayout != null && searchOuterLayout.getVisibility() == View.VISIBLE)
                searchOuterLayout.performClick();
        }

        @Override
        protected View init() {
            View layout =  super.init();
            titleText1 = layout.findViewById(R.id.pdfTitle1);
            titleText2 = layout.findViewById(R.id.pdfTitle2);
            // With no second title view, the app title and PDF title share the first view.
            // Otherwise the second view gets the PDF title alone.
            if (titleText2 == null) {
                if (titleText1!=null)
                titleText1.setText(getString(R.string.app_title)+" - "+getPdfTitle());
            } else {
                if (titleText2 != null)
                    titleText2.setText(getPdfTitle());
            }
            titleText3 = layout.findViewById(R.id.pdfTitle3);
            // The trailing comma and space let the page text be appended directly, both here and
            // in onPdfPageChanged.
            dateString = new SimpleDateFormat("EEEE dd.MM.yyyy, ").format(getPdfReleaseDate());
            if (titleText3!=null) {
                if (getCurrLogicalPageNo()==null)
                    titleText3.setText("");
                else
                titleText3.setText(dateString + formatThumbPageIdxText(getCurrLogicalPageNo()));
            }

            thumbsToggleBtn = layout.findViewById(R.id.pdfThumbsToggleBtn);
            // Both views route their clicks to this controller's onClick, where the toggle and
            // close logic sits.
            thumbsToggleBtn.setOnClickListener(this);
            searchOuterLayout = layout.findViewById(R.id.pdfOverlaySearchOuterLayout);
            searchOuterLayout.setOnClickListener(this);
            mCurrRawPageIdx = getCurrRawPageIdx();

            toolbarLayout = layout.findViewById(R.id.pdfOverlayToolbarLayout);

            final PdfTextSearchController searchController = getTextSearch();
            if (searchController==null) {
                mSearchOptBtn.setVisibility(View.GONE);
            }else {
                hitCountText =(TextView) PdfActivity.this.findViewById(R.id.pdfSearchHitCountText);
                ((SearchResultController )searchController).hitCountText =hitCountText;
                // Example: a count of 5 shows 4, and a count of 0 shows 0.
                int counter = searchController.getCount()==0?0:searchController.getCount()-1;
                hitCountText.setText(Html.fromHtml(((SearchResultController) searchController).getActivity().getString(R.string.pdfSearchHeaderFormat, String.valueOf(counter))));
            }

            thumbsListView = layout.findViewById(R.id.pdfOverlayThumbsListView);
            thumbsListView.setOnTouchListener(new View.OnTouchListener() {
                long lastDownTime = -1;
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Every event of one gesture shares the same down time, so one scroll event is
                    // tracked per gesture. Returning false lets the list still scroll.
                    if (lastDownTime != event.getDownTime()) {
                        lastDownTime = event.getDownTime();
                        FirebaseAnalyticsUtils.trackEvent("scroll", "Zeitung", "horizontal scroll", formatTitle(true));
                    }
                    return false;
                }
            });
            return layout;
        }

        /**
         * INVISIBLE keeps the space each view takes, so the layout does not shift between ad and
         * PDF pages. The toolbar is also hidden in preview mode.
         */
        public void updateControlVisibility(boolean isAdPage) {
            if (titleText3 != null) {
                titleText3.setVisibility(isAdPage?View.INVISIBLE:View.VISIBLE);
            }
            if (thumbsToggleBtn != null) {
                thumbsToggleBtn.setVisibility(isAdPage?View.INVISIBLE:View.VISIBLE);
            }
            if (toolbarLayout != null) {
                toolbarLayout.setVisibility(isAdPage || isPdfPreviewMode()?View.INVISIBLE:View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // While search or thumbnails are open, a tap first closes them. Only the bookmark, cut
            // and share buttons then go on to their own handling, and any other tap just closes
            // the overlay.
            if (searchOuterLayout != null && (searchOuterLayout.getVisibility() == View.VISIBLE || v == searchOuterLayout)) {
                searchOuterLayout.setVisibility(View.GONE);
                if (thumbsToggleBtn.isActivated()) {
                    thumbsListView.setVisibility(View.INVISIBLE);
                    thumbsToggleBtn.setActivated(false);
                }
                if (v == mBookmarkBtn || v == mCutOptBtn ||  v == mSharePageBtn) {
                    // continue with the default handling below
                } else {
                    // any other click only closes the overlay
                    super.onClick(mOverlayOuterLayout);
                    return;
                }
            }
            // A tap on any view other than the bookmark, cut or share buttons lands here while the
            // thumbnail list is visible, and closes the list.
            if (v == thumbsToggleBtn || (thumbsListView != null && thumbsListView.getVisibility() == View.VISIBLE)) {
                if (thumbsToggleBtn.isActivated()) {
                    thumbsListView.setVisibility(View.INVISIBLE);
                    searchOuterLayout.setVisibility(View.GONE);
                    thumbsToggleBtn.setActivated(false);
                } else {
                    FirebaseAnalyticsUtils.trackEvent("buttonClick", "Zeitung", "Seitenvorschau", formatTitle(false));
                    // Cut mode blocks opening the thumbnails, but the analytics event above is
                    // still sent.
                    if (isCutModeActive()) return;
                    thumbsListView.setVisibility(View.VISIBLE);
                    searchOuterLayout.setVisibility(View.VISIBLE);
                    thumbsToggleBtn.setActivated(true);
                }
            } else if (v == mSearchOptBtn) {
                if (searchOuterLayout != null && !isCutModeActive()) {
                    searchOuterLayout.setVisibility(View.VISIBLE);
                    mSearchCloud.setVisibility(View.VISIBLE);
                    mSearchEdit.requestFocus();
                    // The keyboard only appears when the typed phrase is shorter than the minimum
                    // length or there are no hits yet. Otherwise the existing results stay in
                    // view.
                    if ((mSearchEdit.getText().length() < PdfActivity.this.getTextSearch().getMinSearchPhraseLen()) || PdfActivity.this.getTextSearch().getCount()==0)
                        mInputMethodManager.showSoftInput(mSearchEdit, 0);
                }
            } else if (v == mBookmarkBtn) {
                // Works as a toggle on the raw page index stored in init, and only adding a
                // bookmark is tracked.
                if (hasBookmark(mCurrRawPageIdx)) {
                    unsetBookmark(mCurrRawPageIdx);
                } else {
                    FirebaseAnalyticsUtils.trackEvent("buttonClick", "Zeitung", "Speichern auf Merkliste", formatTitle(false));
                    setBookmark(mCurrRawPageIdx);
                }
            } else  if (v == mCutOptBtn) {
                FirebaseAnalyticsUtils.trackEvent("buttonClick", "Zeitung", "Ausschneiden", formatTitle(false));
                super.onClick(v);
            } else if (v == mSharePageBtn) {
                FirebaseAnalyticsUtils.trackEvent("buttonClick", "Zeitung", "Teilen", formatTitle(false));
                super.onClick(v);
            } else if (v == mSharePageByEmailBtn) {
                FirebaseAnalyticsUtils.trackEvent("buttonClick", "Zeitung", "Seite vie E-Mail teilen", formatTitle(true));
                super.onClick(v);
            } else {
                super.onClick(v);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The thumbnail position is used as a raw page index. After selecting it, both panels
            // close and the toggle is reset.
            selectRawPage(position,false);
            thumbsListView.setVisibility(View.INVISIBLE);
            searchOuterLayout.setVisibility(View.GONE);
            thumbsToggleBtn.setActivated(false);
        }

        @Override
        public void onPdfPageChanged(int[] logicalPageIdxs){
            // The subtitle is updated before the base handling. It reads the current page number
            // from the activity rather than using the passed indices.
            if(titleText3!=null)
                titleText3.setText(dateString+formatThumbPageIdxText(getCurrLogicalPageNo()));
            super.onPdfPageChanged(logicalPageIdxs);
            FirebaseAnalyticsUtils.trackEvent("view_change", "Zeitung", "Blättern", formatTitle(true));
        }

    private class MailRequest extends SendPageByMailRequest {
            /**
             * A short day.month.year format used only in mail subjects, separate from the
             * activity's weekday format.
             */
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
            public MailRequest(File[] pageImgs, int[] pageNos) {
                super(pageImgs, pageNos);
            }

        @Override
        protected String getBody(int[] pageNo) {
            // The body is the same fixed string resource for every page.
            return getString(R.string.sendPdfPageMailBody);
        }

        @Override
        protected String getSubject(int[] pageNo) {
            String pubName  =mPublisherName;
            // The PDF title is appended only when it differs from the publisher name, so the name
            // is not shown twice.
            if (!pubName.equals(getPdfTitle())) {
                pubName= new StringBuilder().append(pubName).append(" ").append(getPdfTitle()).toString();
            }
            // Example: publisher P, title T, pages [3, 4] give "P T vom <date>, S. 3-4". With null
            // pages the page part is empty.
            String pageNoStr = pageNo == null?"":new StringBuilder().append(", S. ").append(pageNo[0]).toString();
            if (pageNo != null && pageNo.length > 1){
                pageNoStr = new StringBuilder().append(pageNoStr).append("-").append(pageNo[1]).toString();
            }
            String dateString=dateFormat.format(getPdfReleaseDate());
            return   new StringBuilder().append(pubName).append(" vom ").append(dateString).append(pageNoStr).toString();
        }

    }
        class PageThumbViewHolder extends PdfOverlayController.PageThumbItemViewHolder {
            TextView ressortText;
            public PageThumbViewHolder(View parent) {
                super(parent);
                // The thumbnail layout must contain this text view. setup writes to it without a
                // null check.
                ressortText =parent.findViewById(R.id.pdfOThumbRessortTextView);
            }

            @Override
            public void setup(PdfRawPage rawPage, int position) {
                super.setup(rawPage,position);
                // The label is looked up by adapter position, which is treated as the raw page
                // index.
                ressortText.setText(getRessort(position));

            }
        }
    }
}
