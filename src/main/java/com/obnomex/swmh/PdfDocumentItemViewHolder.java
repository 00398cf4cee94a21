/*
 * Binds one PDF document to a list tile: its cover thumbnail and an overlay that shows zip
 * download progress. setup must run before loadThumb, because loadThumb reads the stored document.
 * setup also subscribes to the document's zip-dir event, so later status changes reach uiEvent and
 * redraw the overlay. Thumbnails arrive asynchronously through thumbAvailable, which fades the
 * cover in.
 */
package com.obnomex.swmh;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

public class PdfDocumentItemViewHolder implements ThumbListener, EvReceiver {

    protected View mRoot;

    protected ImageView mCover;
    protected View mOverlay;
    protected TextView mProgressText;
    protected ProgressBar mProgress;
    protected TextView mPdfNameText;
    protected TextView mPdfDateText;
    protected View mDeleteMark;
    protected View mDeleteMarkLayout;

    protected PdfDocument mDoc;
    protected PdfDocumentArchived mArchivedDoc;
    protected Thumb mThumb;

    protected ZipDir mZip;
    protected String mZipDirEventName;

    public PdfDocumentItemViewHolder(View root) {
        mRoot = root;
    }

    public void loadThumb(boolean isPortrait) {
        // Tags the root view with this holder so code holding only the view can reach it.
        mRoot.setTag(this);
        // Requests the cover for the current orientation, passing the document's update time in
        // milliseconds as text alongside the URL, and registers this holder as the listener.
        mThumb = ThumbsManager.get().getThumb(mDoc.getCoverUrl(isPortrait),
                Long.toString(mDoc.getPdfUpdate().getTime()),
                this);
        Bitmap thumb = mThumb.getBitmap();
        if(thumb == null) {
            // A missing bitmap leaves the cover fully transparent so thumbAvailable can fade it in
            // once the bitmap arrives.
            mCover.setAlpha(0.0f);
        } else {
            // A recycled tile may still be transparent from a cover that was pending.
            mCover.setAlpha(1.0f);
        }
        mCover.setImageBitmap(thumb);
    }

    public void setup(PdfDocument doc) {
        mDoc = doc;
        if(mDoc instanceof PdfDocumentArchived) {
            mArchivedDoc = (PdfDocumentArchived) doc;
        }

        mZipDirEventName = mDoc.getEvQueueZipDirEvent();
        EV.register(mZipDirEventName, this);

        mZip = App.get().getZipDirForDoc(mDoc);
        setupZipState(mZip);
    }

    public void setupEditMode(boolean isEditMode, boolean isChecked) {
        mDeleteMarkLayout.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
        mDeleteMark.setActivated(isChecked);
    }

    protected void setupZipState(ZipDir zip) {
        mZip = zip;
        int status = mZip.getStatus();
        // Statuses 0 and 3 hide the overlay, while 1 and 2 show progress; any other value leaves
        // the views as they were.
        switch (status) {
            case 0:
                mOverlay.setVisibility(View.INVISIBLE);
                break;
            case 1:
            case 2:
                ZipDownload download = mZip.getDownloadTask();
                // With no download task yet, progress reads as 0 of 1000.
                if (download == null) {
                    mProgressText.setText(TextUtils.getPercent(0, 1000));
                    mProgress.setMax(1000);
                    mProgress.setProgress(0);
                } else {
                    mProgressText.setText(TextUtils.getPercent(download.getProgress(), download.getProgressMax()));
                    mProgress.setMax(download.getProgressMax());
                    mProgress.setProgress(download.getProgress());
                }
                mProgressText.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);
                mProgress.invalidate();
                mOverlay.setVisibility(View.VISIBLE);
                break;
            case 3:
                mOverlay.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public boolean thumbAvailable(Thumb thumb) {
        // Ignores a thumb other than the one this holder last requested, as when the tile has
        // since been rebound to another document, and reports false.
        if(thumb != mThumb)
            return false;

        Bitmap bmap = thumb.getBitmap();
        mCover.setImageBitmap(bmap);

        // A null bitmap is set but not faded in, so the cover keeps its current alpha.
        if(bmap != null) {
            mCover.animate().alpha(1.0f);
        }

        return true;
    }

    @Override
    public void thumbError(Thumb thumb, int error) {
        mCover.setImageBitmap(null);
    }

    @Override
    public boolean uiEvent(String evName, Object param) {
        // Only the event name registered in setup is handled, and its parameter is taken to be the
        // updated ZipDir.
        if(evName.equals(mZipDirEventName)) {
            setupZipState((ZipDir) param);
            return true;
        }
        return false;
    }
}
