/*
 * Shows one fluid-size ad as a page in the PDF reader's pager, and drops the page if the ad fails.
 * onCreateView inflates the page, keeps the ad container invisible, picks the ad unit from
 * orientation and page index, and starts the load. When the ad arrives, onAdLoaded reads the
 * container's current height-to-width ratio and the measuring view's bounds, and sizes the ad to
 * fit. It keeps re-running itself through delayed Handler posts until the laid-out ad fills enough
 * of the measuring view, and only then makes the container visible. On failure the listener asks
 * the hosting activity, on the UI thread, to remove this page and refresh its pages.
 */
package com.obnomex.swmh;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;

public class PdfAdvertPageFragment extends PageFragment {

    private PublisherAdView adView;
    FrameLayout container;
    /**
     * Gives the space the ad may occupy: its width and height are the limits that onAdLoaded sizes
     * against.
     */
    private View measuringView;
    private boolean layoutDone;
    private boolean adLoaded;

    /**
     * Index of this page in the pager, read once in onCreate; the value 1 selects the exclusive ad
     * units in onCreateView.
     */
    protected int mPosition;

    /**
     * Casts the activity returned by PdfReaderActivity.get() to PdfActivity; the ad listener
     * checks the result for null before each use and gives up quietly when it is null.
     */
    public PdfActivity getPdfActivity() {
        return (PdfActivity) PdfReaderActivity.get();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPosition = getPageFragmentIdx();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.pdf_advert_page, parent, false);

        measuringView = page.findViewById(R.id.pdfAdvertMeasuringView);

        this.container = (FrameLayout) page.findViewById(R.id.pdfAdvertContainer);
        // Stays hidden until a post-layout check in onAdLoaded accepts the ad's size, so the ad is
        // shown only after that check passes.
        this.container.setVisibility(View.INVISIBLE);

        adView = new PublisherAdView(getContext());
        adView.setAdSizes(AdSize.FLUID);

        String adUnit;
        if(SWMHApp.get().isPortrait()) {
            // Page index 1 takes the exclusive unit for the current orientation; every other index
            // takes the regular one.
            adUnit = mPosition == 1 ? getString(R.string.adsPdfAdUnitPortraitExclusive) : getString(R.string.adsPdfAdUnitPortrait);
        } else {
            adUnit = mPosition == 1 ? getString(R.string.adsPdfAdUnitLandscapeExclusive) : getString(R.string.adsPdfAdUnitLandscape);
        }
        adView.setAdUnitId(adUnit);

        this.container.addView(adView);

        // Creating advertisement request
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addCustomTargeting(getString(R.string.adsCustomTargetingKey), getString(R.string.adsCustomTargetingValue))
                .build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if(getPdfActivity() == null)
                    return;
                // Page removal is posted to the UI thread, and the activity and page are checked
                // again inside the runnable because either may be gone by the time it runs.
                getPdfActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(getPdfActivity() == null || getViewPage() == null)
                            return;
                        getPdfActivity().removePage(getViewPage());
                        getPdfActivity().notifyPagesDataChanged();
                    }
                });
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                try {
                    double adWidthToHeightRatio;
                    if (SWMHApp.get().isLandscape()) {
                        adLoaded = true;
                        // Despite the variable name, this is the container's height over its width
                        // as currently laid out; e.g. a container 400 px wide and 300 px high
                        // gives 0.75.
                        adWidthToHeightRatio = (double) container.getHeight() / (double) container.getWidth();
                        int containerHeightLimit = measuringView.getHeight();
                        int adHeight = containerHeightLimit;
                        // The ad takes the full measuring height and a width that keeps the
                        // container's ratio: with ratio 0.75 and a 600 px measuring height the
                        // width is 600 / 0.75 = 800 px.
                        int adWidth = (int) (adHeight / adWidthToHeightRatio);

                        // Continuing the example, a 700 px measuring width fails this test, so the
                        // method schedules itself again in 200 ms and requests a layout, which may
                        // change the container's ratio before the next attempt.
                        if (adWidth > measuringView.getWidth()) {
                            // Ad width would exceed the available width, retry after the next layout pass
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onAdLoaded();
                                }
                            }, 200);
                            container.requestLayout();
                            return;
                        }

                        // The container wraps its content so that the explicit ad size set next
                        // decides the container size.
                        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        container.setLayoutParams(layoutParams);

                        layoutParams = adView.getLayoutParams();
                        layoutParams.height = containerHeightLimit;
                        layoutParams.width = (int) (measuringView.getHeight() / adWidthToHeightRatio);
                        adView.setLayoutParams(layoutParams);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Accepts the result only if the laid-out ad is at least 1/1.3 of
                                // the measuring height, about 77 percent; e.g. with a 650 px limit
                                // anything under 500 px triggers another full sizing pass.
                                if (adView.getHeight() < (double) measuringView.getHeight() / 1.3) {
                                    onAdLoaded();
                                } else {
                                    container.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 300);
                        layoutDone = true;
                    } else {
                        adLoaded = true;
                        adWidthToHeightRatio = (double) container.getHeight() / (double) container.getWidth();
                        int containerWidthLimit = measuringView.getWidth();
                        int adWidth = containerWidthLimit;
                        // Portrait starts from the full measuring width: a 1000 px width and ratio
                        // 0.5 give a 500 px height.
                        int adHeight = (int) (adWidth * adWidthToHeightRatio);
                        int containerHeightLimit = measuringView.getHeight();

                        boolean heightIsLimitingFactor = false;
                        // If that height overflows the measuring height, say 400 px, height
                        // becomes the limit: the ad is 400 px tall and 400 / 0.5 = 800 px wide.
                        if (adHeight > containerHeightLimit) {
                            // Container height would exceed max height
                            heightIsLimitingFactor = true;
                            adHeight = containerHeightLimit;
                            adWidth = (int) (adHeight / adWidthToHeightRatio);
                        }


                        // Retries in 200 ms after a layout request while the container still has
                        // its starting width and is wider than tall, or while it is more than
                        // twice as tall as wide; the sizing below runs only once neither holds.
                        if ((container.getWidth() == getResources().getDimensionPixelSize(R.dimen.pdfAdvertPageStartWidth) &&
                                container.getWidth() > container.getHeight()) || adWidthToHeightRatio > 2) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onAdLoaded();
                                }
                            }, 200);
                            container.requestLayout();
                            return;
                        }

                        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        container.setLayoutParams(layoutParams);

                        layoutParams = adView.getLayoutParams();
                        // Only the limiting dimension is set; the other keeps whatever the ad
                        // view's existing layout params hold.
                        if (heightIsLimitingFactor) {
                            layoutParams.width = adWidth;
                        } else {
                            layoutParams.height = adHeight;
                        }
                        adView.setLayoutParams(layoutParams);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Same acceptance test as in landscape, applied to width: with a
                                // 1300 px measuring width the ad must be at least 1000 px wide to
                                // be shown.
                                if (adView.getWidth() < (double) measuringView.getWidth() / 1.3) {
                                    onAdLoaded();
                                } else {
                                    container.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 300);
                        layoutDone = true;
                    }
                } catch (Exception e) {
                    // layout failures are ignored, the ad simply stays hidden
                }
            }
        });

        //Rendering advertisement
        adView.loadAd(adRequest);

        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
