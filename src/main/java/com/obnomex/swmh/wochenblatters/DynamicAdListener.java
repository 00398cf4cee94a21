package com.obnomex.swmh.wochenblatters;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the dynamic ad view and its container only once an ad has loaded. A failed load hides
 * both, so no empty ad slot is left in the layout.
 */
class DynamicAdListener extends AdListener {
    final WochenblattFragment.GridAdapter fragment;

    DynamicAdListener(WochenblattFragment.GridAdapter fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        this.fragment.wochenblattFragment.mDynamicAdView.setVisibility(View.GONE);
        this.fragment.wochenblattFragment.mDynamicAdvertContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded() {
        this.fragment.wochenblattFragment.mDynamicAdView.setVisibility(View.VISIBLE);
        this.fragment.wochenblattFragment.mDynamicAdvertContainer.setVisibility(View.VISIBLE);
    }
}
