/*
 * Shows a document set's supplements as cards in a GridLayout, in a Beilage section and a
 * Prospekte section, each under a header view that is reused across fills. The host calls
 * setupForDocSet after onCreateView. That method clears the grid and picks column counts; on
 * tablets it also picks a fragment width the host can read back through getAdjustedWidth. It then
 * fills either a vertical grid or, with the weekli widget, a single horizontal row. Each card is a
 * DocItem that loads its cover through ThumbsManager and listens on EV for its document's zip-dir
 * event to redraw its download overlay. On tap it opens, downloads or offers to buy the document.
 */
package com.obnomex.swmh;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

public class SupplementsFragment extends SWMHFragment {
    /**
     * Set whose Beilage and Prospekte lists are drawn; it is assigned only by setupForDocSet and
     * read by the fill methods and by DocItem.onClick.
     */
    protected DocSet mDocSet;

    protected View mRoot;
    /**
     * Inflated once in onCreateView and added again on every fill; setupForDocSet's removeAllViews
     * detaches them first, since Android refuses to add a view that already has a parent.
     */
    protected TextView mBeilageHeader;
    protected TextView mProspekteHeader;

    /**
     * Candidate fragment widths in pixels from dimension resources; tablet setup copies one of
     * them into mAdjustedWidth.
     */
    protected int mSingleColumnFragmentWidth;
    protected int mDoubleColumnFragmentWidth;

    /**
     * Width chosen by the last tablet setup; it stays 0 until then and is not touched on
     * smartphones.
     */
    protected int mAdjustedWidth;
    /**
     * Beilage cards per row. mProspekteColumnCount is always mBeilageColumnCount times
     * mProspekteColumnCountPerBeilage and is also the grid's column count in fillGrid.
     */
    protected int mBeilageColumnCount;
    protected int mProspekteColumnCount;
    /**
     * Upper limit for Beilage columns, and the number of grid columns one Beilage card spans, both
     * read from integer resources.
     */
    protected int mMaxBeilageColumnCount;
    protected int mProspekteColumnCountPerBeilage;

    protected GridLayout mDocGrid;
    /**
     * Only one of these is set, depending on which layout was inflated; the same id resolves to a
     * vertical or a horizontal scroll view.
     */
    protected ScrollView mScroll;
    protected HorizontalScrollView mHorizontalScroll;



    /**
     * Builds an instance carrying the given index in its arguments under the key mainDocIdx.
     */
    public static SupplementsFragment createWithMainDocIdx(int mainDocIdx) {
        SupplementsFragment fragment = new SupplementsFragment();
        Bundle args = new Bundle();
        args.putInt("mainDocIdx", mainDocIdx);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The weekli flag picks the layout here and again below, so the suppGridScroll view in
        // each layout must match the type its branch assigns it to.
        View v = inflater.inflate(SWMHApp.get().usesWeekliWidget() ? R.layout.supplement_fragment_weekli : R.layout.supplement_fragment, container, false);

        if(SWMHApp.get().usesWeekliWidget()){
            mHorizontalScroll = v.findViewById(R.id.suppGridScroll);

        }else{
            mScroll = v.findViewById(R.id.suppGridScroll);

        }
        mDocGrid = v.findViewById(R.id.suppGridLayout);

        // Resource values are read once per view creation; setupForDocSet depends on them and on
        // mDocGrid, so it must not run before this method.
        mSingleColumnFragmentWidth = getResources().getDimensionPixelSize(R.dimen.homeSuplAreaWidth);
        mDoubleColumnFragmentWidth = getResources().getDimensionPixelSize(R.dimen.homeSuplAreaWidth2);
        mMaxBeilageColumnCount = getResources().getInteger(R.integer.homeSuplBeilageColumnCount);
        mProspekteColumnCountPerBeilage = getResources().getInteger(R.integer.homeSuplProspekteColumnCountPerBeilage);

        // Inflated without a parent so they can be placed into the grid later with their own
        // layout params.
        mBeilageHeader = (TextView)inflater.inflate(R.layout.supplement_header, null);
        mBeilageHeader.setText(R.string.suppBeilagenHeader);
        mProspekteHeader = (TextView)inflater.inflate(R.layout.supplement_header, null);
        mProspekteHeader.setText(R.string.suppProspekteHeader);

        mRoot = v;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Lays out the vertical grid: mProspekteColumnCount columns, each header across a whole row,
     * Beilage cards spanning mProspekteColumnCountPerBeilage columns and Prospekte cards one
     * column. Example with 2 Beilage columns, span 2, 3 Beilage and 5 Prospekte: 4 grid columns.
     * Row 0 holds the header and row 1 the Beilage at columns 0 and 2. Row 2 holds the third
     * Beilage at column 0, row 3 the second header, row 4 four Prospekte and row 5 the last one.
     */
    public void fillGrid() {
        int rowIndex = 0;

        int maxColCountGrid = mProspekteColumnCount;
        int maxColCountBeilage = mProspekteColumnCountPerBeilage;
        mDocGrid.setColumnCount(maxColCountGrid);

        // An empty Beilage list adds neither header nor rows, so the Prospekte header then lands
        // in row 0.
        if(mDocSet.getBeilageCount()>0) {
            // rowIndex++ puts the header in the current row and moves every later row below it.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(rowIndex++, 1),
                    GridLayout.spec(0, mDocGrid.getColumnCount())
            );
            mDocGrid.addView(mBeilageHeader, lp);

            int docIdx = 0;

            while(docIdx < mDocSet.getBeilageCount()) {

                int rowColIdx = 0;

                // Fills one row and stops early when the list runs out, leaving the rest of the
                // last row empty.
                while (docIdx < mDocSet.getBeilageCount() && rowColIdx < mBeilageColumnCount) {

                    // Card k of a row starts at column k times the span, so a full row of
                    // mBeilageColumnCount cards covers exactly the grid's column count.
                    GridLayout.LayoutParams lp2 = new GridLayout.LayoutParams(
                            GridLayout.spec(rowIndex, 1),
                            GridLayout.spec(rowColIdx * maxColCountBeilage, maxColCountBeilage)
                    );
                    PdfDocumentArchived pdfDoc = mDocSet.getBeilageList().get(docIdx);
                    BeilageItem bi = new BeilageItem(pdfDoc);
                    mDocGrid.addView(bi.view, lp2);
                    docIdx++;

                    rowColIdx++;
                }
                rowIndex++;
            }
        }

        if(mDocSet.getProspekteCount()>0) {
            GridLayout.LayoutParams lp0 = new GridLayout.LayoutParams(
                    GridLayout.spec(rowIndex++, 1),
                    GridLayout.spec(0, mDocGrid.getColumnCount())
            );
            mDocGrid.addView(mProspekteHeader, lp0);

            int docIdx = 0;

            while(docIdx < mDocSet.getProspekteCount()) {

                int rowColIdx = 0;

                // Prospekte rows hold up to mProspekteColumnCount single-column cards, one per
                // grid column.
                while (docIdx < mDocSet.getProspekteCount() && rowColIdx < mProspekteColumnCount) {

                    GridLayout.LayoutParams lp2 = new GridLayout.LayoutParams(
                            GridLayout.spec(rowIndex, 1),
                            GridLayout.spec(rowColIdx, 1)
                    );
                    PdfDocumentArchived pdfDoc = mDocSet.getProspekteList().get(docIdx);
                    ProspekteItem pi = new ProspekteItem(pdfDoc);
                    mDocGrid.addView(pi.view, lp2);
                    docIdx++;

                    rowColIdx++;
                }
                rowIndex++;
            }
        }
    }


    /**
     * Lays out the weekli variant: one grid column per Beilage and the header across all of them
     * in row 0. Every Beilage card is appended in list order, and Prospekte are not shown. With no
     * Beilage no header is added.
     */
    public void fillHorizontalGrid() {
        int rowIndex = 0;
        int columnIndex=1;

        // header
        mDocGrid.setColumnCount(mDocSet.getBeilageCount());

        if(mDocSet.getBeilageCount()>0) {
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(rowIndex, 1),
                    GridLayout.spec(0, mDocGrid.getColumnCount())
            );
            mDocGrid.addView(mBeilageHeader, lp);
        }

        // Beilage

        for (int i = 0; i < mDocSet.getBeilageCount(); i++) {
            GridLayout.LayoutParams lp2 = new GridLayout.LayoutParams(
                    GridLayout.spec(0, 1),
                    GridLayout.spec(columnIndex, mDocGrid.getColumnCount())
            );
            PdfDocumentArchived pdfDoc = mDocSet.getBeilageList().get(i);
            BeilageItem bi = new BeilageItem(pdfDoc);
            mDocGrid.addView(bi.view);

            columnIndex++;

        }

    }



    /**
     * Card for one document, shared by the Beilage and Prospekte variants. Subclasses inflate the
     * view and fill the widget fields, then call loadCover and updateDownloadState, which both use
     * those fields.
     */
    class DocItem implements ThumbListener, View.OnClickListener, EvReceiver {
        PdfDocumentArchived doc;

        View view;
        ImageView coverImage;
        TextView titleText;
        TextView subtitleText;
        TextView sizeText;
        TextView progressText;
        ProgressBar progressBar;
        View downloadLayer;

        Thumb thumb;
        ZipDir zipDir;

        /**
         * Event name taken from the document; the constructor registers this item with EV under it
         * and uiEvent compares incoming events against it.
         */
        String zipDirEvent;

        public DocItem(PdfDocumentArchived doc) {
            this.doc = doc;

            zipDirEvent = doc.getEvQueueZipDirEvent();
            EV.register(zipDirEvent, this);
        }

        protected void loadCover() {
            // Tagging the view with this item keeps the item reachable through its view.
            view.setTag(this);
            coverImage.setOnClickListener(this);

            // The thumb is requested with the tablet or phone cover URL and the PDF update time
            // passed through Long.toString. The returned Thumb is kept so thumbAvailable can tell
            // its own callback from others.
            thumb = ThumbsManager.get().getThumb(doc.getCoverUrl(SWMHApp.get().isTablet()), Long.toString(doc.getPdfUpdate().getTime()), this);
            Bitmap b = thumb.getBitmap();
            // With no bitmap yet, the cover is made fully transparent. thumbAvailable fades it
            // back to alpha 1 once the bitmap arrives (the view's alpha: ImageView.setAlpha(int)
            // would keep the image transparent).
            if (b == null) {
                coverImage.setAlpha(0f);
            }
            coverImage.setImageBitmap(b);
        }

        /**
         * Redraws the overlay from the zip dir's status: 1 and 2 show it with progress, while 0
         * and 3 hide it with INVISIBLE so the card keeps its size. Any other value leaves the
         * overlay as it was.
         */
        protected void updateDownloadState(ZipDir zipDir) {
            this.zipDir = zipDir;

            switch (zipDir.getStatus()) {
                case 1:
                case 2:
                    ZipDownload zipDownload = zipDir.getDownloadTask();
                    // Without a download task the bar shows 0 of 1000 and the text shows the
                    // percentage for 0 out of 1000.
                    if (zipDownload == null) {
                        progressText.setText(TextUtils.getPercent(0,1000));
                        progressBar.setMax(1000);
                        progressBar.setProgress(0);

                    } else {
                        progressText.setText(TextUtils.getPercent(zipDownload.getProgress(),zipDownload.getProgressMax()));
                        progressBar.setMax(zipDownload.getProgressMax());
                        progressBar.setProgress(zipDownload.getProgress());
                    }
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.invalidate();

                    downloadLayer.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    downloadLayer.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    downloadLayer.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            if (v == coverImage) {
                boolean abo = true;

                PdfDocumentArchived mainDoc = mDocSet.getMainDoc();

                if(!App.get().abo().hasDocAccess(mainDoc) && !App.get().abo().hasDocAccess(doc)) {
                    abo = false;
                }

                if(abo) {
                    ZipDir zip = App.get().getZipDirForDoc(doc);
                    if(zip.getStatus() == 3) {
                        if(mainDoc.isUpdated()){
                            issueUpdatePopupShow(doc, zip);
                        }else {
                            getMainActivity().openPdf(doc, -1, false);
                        }
                    } else {
                        if (getMainActivity().noNetwork())
                            return;

                        // start download
                        SWMHApp.get().downloadDoc(doc);
                    }
                } else {
                    getMainActivity().buy(mDocSet, doc);
                }
            }
        }

        @Override
        public boolean thumbAvailable(Thumb t) {
            // Callbacks for a thumb other than the one this item asked for are declined with
            // false.
            if(t != thumb) {
                return false;
            }

            Bitmap b = t.getBitmap();
            coverImage.setImageBitmap(b);
            // Fades the cover in from the alpha 0 set in loadCover; a null bitmap leaves it
            // transparent.
            if(b != null) {
                coverImage.animate().alpha(1);
            }

            return true;
        }

        @Override
        public void thumbError(Thumb t, int errcode) {
            // The cover is cleared on error; its alpha is left as it was.
            coverImage.setImageBitmap(null);
        }

        @Override
        public boolean uiEvent(String event, Object o) {
            // Acts only while the card has a parent and the fragment is added, then returns true
            // for any event; only the zip dir event redraws the overlay. Otherwise it returns
            // false.
            if(view.getParent() != null && isAdded()) {
                if (event.equals(zipDirEvent)) {
                    updateDownloadState((ZipDir) o);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Beilage card: its layout also has a subtitle, set to the document's group name.
     */
    class BeilageItem extends DocItem {
        public BeilageItem(PdfDocumentArchived doc) {
            super(doc);

            view = getLayoutInflater(null).inflate(R.layout.supp_beilage_item, null);
            coverImage = view.findViewById(R.id.suppBeilageCoverImage);

            titleText = view.findViewById(R.id.suppBeilageTitle1);
            titleText.setText(doc.getName());

            subtitleText = view.findViewById(R.id.suppBeilageTitle2);
            subtitleText.setText(doc.getGroup().getName());

            sizeText = view.findViewById(R.id.suppBeilageSize);
            // The PDF size is shown in MB when the app flag allows it; otherwise the text is
            // removed from layout with GONE.
            if (SWMHApp.get().showAdditionalDocSizesText()) {
                sizeText.setText(getString(R.string.sizeTextFormat, TextUtils.formatSizeToMB(doc.getPdfSize())));
            }
            else {
                sizeText.setVisibility(View.GONE);
            }

            progressText = view.findViewById(R.id.suppBeilageDownloadProgressText);
            downloadLayer = view.findViewById(R.id.suppBeilageDownloadLayer);
            progressBar = view.findViewById(R.id.suppBeilageDownloadProgressBar);

            // Runs after every widget field is assigned, since loadCover and updateDownloadState
            // use them.
            loadCover();
            updateDownloadState(App.get().getZipDirForDoc(this.doc));
        }
    }

    /**
     * Like BeilageItem but with its own layout and no subtitle, so subtitleText stays null.
     */
    class ProspekteItem extends DocItem {
        public ProspekteItem(PdfDocumentArchived doc) {
            super(doc);

            view = getLayoutInflater(null).inflate(R.layout.supp_prospekte_item, null);
            coverImage = view.findViewById(R.id.suppProspekteCoverImage);

            titleText = view.findViewById(R.id.suppProspekteTitle);
            titleText.setText(doc.getName());

            sizeText = view.findViewById(R.id.suppProspekteSize);
            if (SWMHApp.get().showAdditionalDocSizesText()) {
                sizeText.setText(getString(R.string.sizeTextFormat, TextUtils.formatSizeToMB(doc.getPdfSize())));
            }
            else {
                sizeText.setVisibility(View.GONE);
            }

            progressText = view.findViewById(R.id.suppProspekteDownloadProgressText);
            downloadLayer = view.findViewById(R.id.suppProspekteDownloadLayer);
            progressBar = view.findViewById(R.id.suppProspekteDownloadProgressBar);

            loadCover();
            updateDownloadState(App.get().getZipDirForDoc(this.doc));
        }
    }


    public DocSet getDocSet() {
        return mDocSet;
    }

    public int getAdjustedWidth(){
        return mAdjustedWidth;
    }

    /**
     * Stores the set and rebuilds the grid. It returns early, keeping the current views, when the
     * set has no supplements, unless the weekli widget is shown in landscape. Smartphones always
     * use the maximum column count and leave mAdjustedWidth untouched. Tablets scroll back to the
     * top and choose between single and double width from the counts.
     */
    public void setupForDocSet(DocSet docSet) {
        mDocSet = docSet;

        if(!mDocSet.hasSupplements() && !(SWMHApp.get().usesWeekliWidget() && SWMHApp.get().isLandscape())) {
            return;
        }

        mDocGrid.removeAllViews();

        if (SWMHApp.get().isSmartphone()) {
            mBeilageColumnCount = mMaxBeilageColumnCount;
            mProspekteColumnCount = mBeilageColumnCount * mProspekteColumnCountPerBeilage;

            if (!SWMHApp.get().usesWeekliWidget()){
                fillGrid();
            } else {
                fillHorizontalGrid();
            }
        } else {
            if (mScroll != null) mScroll.scrollTo(0, 0);
            if (mHorizontalScroll!= null) mHorizontalScroll.scrollTo(0, 0);

            // One Beilage, or a maximum of one column, gives single width; two or more Beilage
            // give double width; with no Beilage the Prospekte count decides. Example with 0
            // Beilage, span 2, maximum 2 and 3 Prospekte: double width, 2 Beilage columns and 4
            // Prospekte columns.
            if(mDocSet.getBeilageCount() == 1 || mMaxBeilageColumnCount == 1) {
                mAdjustedWidth = mSingleColumnFragmentWidth;
                mBeilageColumnCount = 1;
                mProspekteColumnCount = mBeilageColumnCount * mProspekteColumnCountPerBeilage;
            } else if(mDocSet.getBeilageCount() > 1) {
                mAdjustedWidth = mDoubleColumnFragmentWidth;
                mBeilageColumnCount = mMaxBeilageColumnCount;
                mProspekteColumnCount = mBeilageColumnCount * mProspekteColumnCountPerBeilage;
            } else {
                // With one grid column per Beilage, a single Prospekt fits the single width and
                // two or more take the double width.
                if (mProspekteColumnCountPerBeilage == 1) {
                    if(mDocSet.getProspekteCount() == 1) {
                        mAdjustedWidth = mSingleColumnFragmentWidth;
                        mBeilageColumnCount = 1;
                        mProspekteColumnCount = mBeilageColumnCount * mProspekteColumnCountPerBeilage;
                    } else {
                        mAdjustedWidth = mDoubleColumnFragmentWidth;
                        mBeilageColumnCount = mMaxBeilageColumnCount;
                        mProspekteColumnCount = mBeilageColumnCount * mProspekteColumnCountPerBeilage;
                    }
                } else {
                    // have 2 beilage columns for >2 supplements
                    if(mDocSet.getProspekteCount()>2) {
                        mAdjustedWidth = mDoubleColumnFragmentWidth;
                        mBeilageColumnCount = mMaxBeilageColumnCount;
                        mProspekteColumnCount = mBeilageColumnCount * mProspekteColumnCountPerBeilage;
                    } else {
                        mAdjustedWidth = mSingleColumnFragmentWidth;
                        mBeilageColumnCount = 1;
                        mProspekteColumnCount = mBeilageColumnCount * mProspekteColumnCountPerBeilage;
                    }
                }
            }

            if (!SWMHApp.get().usesWeekliWidget()) {
                fillGrid();
            } else {
                fillHorizontalGrid();

            }
        }
    }
}
