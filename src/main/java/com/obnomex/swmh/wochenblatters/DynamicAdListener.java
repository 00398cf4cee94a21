/*
 * Ad callback that shows the fragment's dynamic ad view and its container together once an ad
 * loads, and hides both when loading fails, reaching them through the grid adapter's fragment
 * reference.
 */
package com.obnomex.swmh.wochenblatters;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class DynamicAdListener extends AdListener {
    final WochenblattFragment.GridAdapter adapter;

    DynamicAdListener(WochenblattFragment.GridAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The error code is ignored, so every failure hides both views and leaves no empty slot in
        // the layout.
        this.adapter.wochenblattFragment.mDynamicAdView.setVisibility(View.GONE);
        this.adapter.wochenblattFragment.mDynamicAdvertContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded() {
        this.adapter.wochenblattFragment.mDynamicAdView.setVisibility(View.VISIBLE);
        this.adapter.wochenblattFragment.mDynamicAdvertContainer.setVisibility(View.VISIBLE);
    }
}
