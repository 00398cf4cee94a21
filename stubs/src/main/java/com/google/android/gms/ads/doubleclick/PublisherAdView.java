// Stand-in for the Google Mobile Ads SDK's PublisherAdView (an ad service is not rebuilt here): a
// plain placeholder ad. loadAd shows a labelled block of the requested size and tells the listener
// on the main looper, like the SDK; a test makes every load fail with loadErrorCode.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    /** The SDK's "no fill" error code. */
    public static final int ERROR_CODE_NO_FILL = 3;
    /** When 0 or more, every load fails with this error code instead of showing the placeholder. */
    public static volatile int loadErrorCode = -1;

    /**
     * Defaults to FLUID, where the SDK has no size until one is set.
     */
    private AdSize[] adSizes = {AdSize.FLUID};
    private String adUnitId;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        // The request is ignored, and no check is made that a size and ad unit id were set, where
        // the SDK throws IllegalStateException without them.
        final int errorCode = loadErrorCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errorCode >= 0) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(errorCode);
                    }
                    return;
                }
                showPlaceholder();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    private void showPlaceholder() {
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText(adUnitId == null ? "Anzeige" : "Anzeige " + adUnitId);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        ad.setTextColor(Color.BLACK);
        addView(ad, new LayoutParams(adSizes[0].getWidthInPixels(getContext()), adSizes[0].getHeightInPixels(getContext()), Gravity.CENTER));
    }
}
