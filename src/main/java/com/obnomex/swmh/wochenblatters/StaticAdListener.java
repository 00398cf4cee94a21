package com.obnomex.swmh.wochenblatters;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Shows the static ad view and its container only once an ad has loaded. A failed load hides both,
 * so no empty slot remains.
 */
class StaticAdListener extends AdListener {
    final WochenblattFragment.GridAdapter fragment;

    StaticAdListener(WochenblattFragment.GridAdapter fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        this.fragment.wochenblattFragment.mStaticAdView.setVisibility(View.GONE);
        this.fragment.wochenblattFragment.mStaticAdvertContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAdLoaded() {
        this.fragment.wochenblattFragment.mStaticAdView.setVisibility(View.VISIBLE);
        this.fragment.wochenblattFragment.mStaticAdvertContainer.setVisibility(View.VISIBLE);
    }
}
