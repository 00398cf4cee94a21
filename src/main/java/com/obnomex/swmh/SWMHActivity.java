/*
 * Main activity: forces portrait orientation on smartphones, starts Firebase Analytics tracking,
 * and opens the PDF reader for documents and cloud bookmarks. Both openPdf variants set the title
 * and a "publisherName" extra, which is the Sunday group's name for its issues and the app title
 * otherwise, then play a push animation if the reader opened.
 */
package com.obnomex.swmh;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdf.PdfReader;
import com.obnomex.swmh.tracking.FirebaseAnalyticsUtils;

public class SWMHActivity extends P4PActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SWMHApp.get().isSmartphone()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //force Portrait on smartphones only
        }

        FirebaseAnalyticsUtils.init(this, FirebaseAnalytics.getInstance(this));
    }

    @Override
    public boolean openPdf(PdfDocument doc, int pageIdx, boolean newGallery) {
        PdfReader.Opener opener = preparePdfOpener(doc, pageIdx, newGallery);

        opener.setPdfTitle(doc.getName());
        // A document counts as a Sunday issue when its parent group, or its own group if it has no
        // parent, is the Sunday group.
        if (SWMHApp.get().getSundayPdfGroup() != null && SWMHApp.get().getSundayPdfGroup().getGroupId() ==
                doc.getGroup().getParentGroupIdOrSelfId())
        {
            opener.getIntent().putExtra("publisherName", SWMHApp.get().getSundayPdfGroup().getName());
        }
        else
        {
            opener.getIntent().putExtra("publisherName", getString(R.string.app_title));
        }

        // The reader gets the ad interval in pages from "pagesBetweenAds" in the main JSON,
        // defaulting to 4.
        opener.getIntent().putExtra("pagesBetweenAdsExtraKey", App.get().getState().getMainJSON().
                getIntParameter("pagesBetweenAds", 4));
        if (opener.open()) {
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
            return true;
        } else
            return false;
    }

    public boolean openPdf(CloudBookmark bm) {
        PdfReader.Opener opener = preparePdfOpener(bm.getPdfDocument(), bm.getRawPageIdx(), true, false);

        opener.setPdfTitle(bm.getPdfDocument().getName());
        // Here the bookmark's own group id is compared, with no parent lookup, and no ad interval
        // is passed to the reader.
        if (SWMHApp.get().getSundayPdfGroup() != null && SWMHApp.get().getSundayPdfGroup().getGroupId() ==
                bm.getPdfGroupId())
        {
            opener.getIntent().putExtra("publisherName", SWMHApp.get().getSundayPdfGroup().getName());
        }
        else
        {
            opener.getIntent().putExtra("publisherName", getString(R.string.app_title));
        }
        if (opener.open()) {
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
            return true;
        } else
            return false;
    }

}
