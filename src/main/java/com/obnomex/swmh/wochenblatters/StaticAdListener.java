/*
 * Ad callback that switches the fragment's static ad view and its container together, through the
 * adapter's fragment reference: both become GONE when loading fails and VISIBLE when an ad loads.
 */
package com.obnomex.swmh.wochenblatters;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class StaticAdListener extends AdListener {
    final WochenblattFragment.GridAdapter adapter;

    StaticAdListener(WochenblattFragment.GridAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Any error code gives the same result, and GONE also frees the layout space of both
        // views.
        this.adapter.wochenblattFragment.mStaticAdView.setVisibility(View.GONE);
        this.adapter.wochenblattFragment.mStaticAdvertContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded() {
        this.adapter.wochenblattFragment.mStaticAdView.setVisibility(View.VISIBLE);
        this.adapter.wochenblattFragment.mStaticAdvertContainer.setVisibility(View.VISIBLE);
    }
}
