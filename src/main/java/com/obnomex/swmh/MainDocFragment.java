/*
 * Shows one main document of the kiosk as a cover with titles, a size line, a buy button, a
 * regional-editions button and a download overlay. getDocSet picks the document lazily from the
 * index stored in the arguments by createWithMainDocIdx. onCreateView binds the views and calls
 * loadData to fill them and request the cover thumb. onResume reads the current ZipDir, registers
 * for the document's zip event and for evDocAccessUpdated, and refreshes the buy button. Later
 * changes arrive through thumbAvailable and uiEvent; onClick chooses between buying, downloading
 * and opening the document.
 */
package com.obnomex.swmh;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

public class MainDocFragment extends SWMHFragment implements View.OnClickListener, ThumbListener, EvReceiver {
    protected int mMainDocIdx = -1;
    protected DocSet mDocSet;
    protected ImageView mCover;
    protected Thumb mThumb;
    protected TextView mMainDocTitle1;
    protected TextView mMainDocTitle2;
    protected TextView mMainDocTitle3;
    protected TextView mMainDocSizeText;
    protected TextView mShowRegionalsBtn;
    protected TextView mBuyBtn; // если оно не куплено
    protected View mOverlay;
    protected TextView mProgressText;
    protected ProgressBar mProgress;
    /**
     * Holds the last ZipDir passed to updateZipState; each zip event replaces it.
     */
    protected ZipDir mZip;
    protected View mUpdateMark;

    /**
     * Holds this document's zip event name. It is set in onResume and compared in uiEvent.
     */
    String zipEventName;

    /**
     * Maps the zip status onto the overlay. Status 0 hides both the overlay and the update mark.
     * Statuses 1 and 2 show the progress bar and text. Status 3 hides the overlay and shows the
     * update mark only if the main document reports isUpdated(). Any other value leaves the views
     * unchanged.
     */
    private void updateZipState(ZipDir zip) {
        mZip = zip;

        switch (mZip.getStatus()) {
            case 0:
                mOverlay.setVisibility(View.INVISIBLE);
                mUpdateMark.setVisibility(View.GONE);
                break;

            case 1:
            case 2:
                ZipDownload dt = mZip.getDownloadTask();
                // With no download task yet, the bar starts empty on a scale of 1000.
                if (dt == null) {
                    mProgressText.setText(TextUtils.getPercent(0, 1000));
                    mProgress.setMax(1000);
                    mProgress.setProgress(0);
                } else {
                    // The bar takes the task's own scale; for example, progress 250 with max 1000
                    // fills a quarter of it. The text comes from getPercent with the same two
                    // numbers.
                    mProgressText.setText(TextUtils.getPercent(dt.getProgress(), dt.getProgressMax()));
                    mProgress.setMax(dt.getProgressMax());
                    mProgress.setProgress(dt.getProgress());
                }
                mProgressText.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);
                mProgress.invalidate();

                mOverlay.setVisibility(View.VISIBLE);
                mUpdateMark.setVisibility(View.GONE);
                break;

            case 3:
                mOverlay.setVisibility(View.INVISIBLE);
                if (mDocSet.getMainDoc() != null && mDocSet.getMainDoc().isUpdated()) {
                    mUpdateMark.setVisibility(View.VISIBLE);
                } else {
                    mUpdateMark.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Passes the index through the argument bundle rather than a field, so it is still there when
     * the fragment is recreated from its arguments.
     */
    public static MainDocFragment createWithMainDocIdx(int mainDocIdx) {
        MainDocFragment df = new MainDocFragment();
        Bundle args = new Bundle();
        args.putInt("mainDocIdx", mainDocIdx);
        df.setArguments(args);
        return df;
    }

    public void docAccessUpdated() {
        // The buy button is hidden with INVISIBLE, which keeps its space, when the document has a
        // free issue product or the subscription grants access to it.
        if (getDocSet().getMainDoc().hasFreeIssueProduct() || App.get().abo().hasDocAccess(getDocSet().getMainDoc())) {
            mBuyBtn.setVisibility(View.INVISIBLE);
        } else {
            mBuyBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the DocSet on the first successful lookup. While getMainDocs() is null or the index
     * is out of range, it returns null and retries on the next call.
     */
    public DocSet getDocSet() {
        if (mDocSet == null && getMainDocs() != null) {
            mMainDocIdx = getArguments().getInt("mainDocIdx", -1);
            if (mMainDocIdx >= 0 && mMainDocIdx < getMainDocs().size()) {
                mDocSet = getMainDocs().get(mMainDocIdx);
            }
        }
        return mDocSet;
    }

    protected void loadData() {
        getDocSet();
        if (mDocSet == null) {
            return;
        }

        PdfDocument doc = mDocSet.getMainDoc();

        // Passes the PDF update time as a string along with the cover URL. This fragment is the
        // listener, so thumbAvailable can set the bitmap later.
        mThumb = ThumbsManager.get().getThumb(doc.getCoverUrl(true),
                Long.toString(doc.getPdfUpdate().getTime()), this);

        Bitmap b = mThumb.getBitmap();
        // With no bitmap yet, the cover is made fully transparent; thumbAvailable fades it back to
        // alpha 1 once a bitmap is set.
        if (b == null) {
            mCover.setAlpha(0.0f);
        }
        mCover.setImageBitmap(b);

        // mMainDocTitle1
        if (SWMHApp.get().getSundayPdfGroup() != null && doc.getGroupId() == SWMHApp.get().getSundayPdfGroup().getGroupId()) {
            // For a document in the Sunday group, the first title shows the group name and the
            // third title is hidden.
            mMainDocTitle1.setText(SWMHApp.get().getSundayPdfGroup().getName());
            mMainDocTitle3.setVisibility(View.INVISIBLE);
        } else if (SWMHApp.get().hasAppTitleInKiosk()) {
            // When the app title is shown in the kiosk, the document name moves to the third
            // title, which is visible only with more than one region group.
            mMainDocTitle1.setText(R.string.app_title);
            mMainDocTitle3.setText(doc.getName());
            if (SWMHApp.get().getRegionGroups() != null && SWMHApp.get().getRegionGroups().size() > 1) {
                mMainDocTitle3.setVisibility(View.VISIBLE);
            } else {
                mMainDocTitle3.setVisibility(View.INVISIBLE);
            }
        } else {
            // Otherwise the document name goes in the first title, which is itself hidden unless
            // there is more than one region group.
            mMainDocTitle3.setVisibility(View.INVISIBLE);
            mMainDocTitle1.setText(doc.getName());
            if (SWMHApp.get().getRegionGroups() != null && SWMHApp.get().getRegionGroups().size() > 1) {
                mMainDocTitle1.setVisibility(View.VISIBLE);
            } else {
                mMainDocTitle1.setVisibility(View.INVISIBLE);
            }
        }

        mMainDocTitle2.setText(SWMHApp.get().formatIssueDate(doc.getReleaseDateFull()));

        if (SWMHApp.get().shouldShowRegionButtonForDoc(doc)) {
            mShowRegionalsBtn.setVisibility(View.VISIBLE);
        } else {
            mShowRegionalsBtn.setVisibility(View.INVISIBLE);
        }

        if (SWMHApp.get().showAdditionalDocSizesText()) {
            // Only the off branch touches visibility: GONE removes the size text from the layout.
            mMainDocSizeText.setText(getString(R.string.sizeTextFormat, TextUtils.formatSizeToMB(doc.getPdfSize())));
        } else {
            mMainDocSizeText.setVisibility(View.GONE);
        }
    }

    //--------------------------------------------------------------------
// View.OnClickListener
    @Override
    public void onClick(View v) {
        // The cover and the buy button share one path. With access and status 3, the PDF opens, or
        // issueUpdatePopupShow asks first when the document is updated and a network is present.
        // With status 0, a download starts unless noNetwork() is true. Statuses 1 and 2 do
        // nothing. Without access, the tap goes to buy.
        PdfDocumentArchived doc = mDocSet.getMainDoc();

        if (v == mBuyBtn || v == mCover) {
            if (App.get().abo().hasDocAccess(doc)) {
                ZipDir zip = App.get().getZipDirForDoc(doc);
                if (zip.getStatus() == 3) {
                    if (doc.isUpdated() && Settings.hasNetwork()) {
                        // the update but with network -> ask
                        issueUpdatePopupShow(doc, zip);
                    } else {
                        // no update or no network -> open
                        getMainActivity().openPdf(doc, -1, false);
                    }
                } else if (zip.getStatus() == 0) {
                    if (getMainActivity().noNetwork()) {
                        return;
                    }
                    SWMHApp.get().downloadDoc(doc);
                }
            } else {
                getMainActivity().buy(mDocSet, mDocSet.getMainDoc());
            }

            // firebase tracking
            if (v == mBuyBtn) {
                // Only buy-button taps are tracked, not cover taps, and only after the action
                // above has begun.
                FirebaseAnalyticsUtils.trackEvent("buttonClick", "Kiosk", "kaufen", "not provided");
            }
        } else if (v == mShowRegionalsBtn) {
            getMainActivity().showRegionalsChoice(doc == null ? null : doc.getReleaseDateFull());

            // The position is saved only when the current fragment is a HomeFragment.
            SWMHFragment f = getMainActivity().getCurrentFragment();
            if (f instanceof HomeFragment) {
                ((HomeFragment)f).savePosition();
            }

            FirebaseAnalyticsUtils.trackEvent("buttonClick", "Kiosk", "Lokalausgabe wählen", "not provided");
        }
    }

    //-------------------------------------------------------------------
// for fragment use
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_doc_fragment, container, false);

        mCover = (ImageView) v.findViewById(R.id.mainDocCoverImg);
        mCover.setOnClickListener(this);

        mMainDocTitle1 = (TextView) v.findViewById(R.id.mainDocTitle1);
        mMainDocTitle2 = (TextView) v.findViewById(R.id.mainDocTitle2);
        mMainDocTitle3 = (TextView) v.findViewById(R.id.mainDocTitle3);
        mMainDocSizeText = (TextView) v.findViewById(R.id.mainDocSize);

        mShowRegionalsBtn = (TextView) v.findViewById(R.id.mainDocLocalsBtn);
        mShowRegionalsBtn.setOnClickListener(this);

        mBuyBtn = (TextView) v.findViewById(R.id.mainDocBuyBtn);
        mBuyBtn.setOnClickListener(this);

        mOverlay = v.findViewById(R.id.mainDocDownloadLayer);
        mProgressText = (TextView) v.findViewById(R.id.mainDocDownloadProgressText);
        mProgress = (ProgressBar) v.findViewById(R.id.mainDocDownloadProgressBar);
        mUpdateMark = v.findViewById(R.id.mainDocUpdateMark);

        // Must run after every view above is bound, because loadData writes to them directly.
        loadData();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while App.get() or the doc set is not ready; then nothing is registered and the
        // buy button keeps its layout visibility.
        if (App.get() != null && getDocSet() != null) {
            ZipDir zd = App.get().getZipDirForDoc(getDocSet().getMainDoc());
            updateZipState(zd);

            zipEventName = getDocSet().getMainDoc().getEvQueueZipDirEvent();
            EV.register(zipEventName, this);
            EV.register("evDocAccessUpdated", this);

            // и вызовем обновление
            docAccessUpdated();
        }
    }

    //--------------------------------------------
// ThumbListener
    @Override
    public boolean thumbAvailable(Thumb thumb) {
        // Once the fragment is detached, the thumb is declined with false and the views are left
        // alone.
        if (!isAdded()) {
            return false;
        }

        // Only the thumb requested in loadData is applied; a callback for any other thumb returns
        // false.
        if (thumb == mThumb) {
            Bitmap b = mThumb.getBitmap();
            mCover.setImageBitmap(b);
            if (b != null) {
                mCover.animate().alpha(1.0f);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void thumbError(Thumb thumb, int error) {
        mCover.setImageBitmap(null);
    }

    //--------------------------------------------
// EvReceiver
    @Override
    public boolean uiEvent(String event, Object data) {
        // Returns false for a detached fragment. Events with other names are ignored but still
        // return true.
        if (!isAdded()) {
            return false;
        }
        if (event.equals(zipEventName)) {
            updateZipState((ZipDir) data);
        } else if (event.equals("evDocAccessUpdated")) {
            docAccessUpdated();
        }
        return true;
    }
}
