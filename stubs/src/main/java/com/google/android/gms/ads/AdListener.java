// Stand-in for the Google Mobile Ads SDK's AdListener (an ad service is not rebuilt here): the two
// callbacks the app overrides, empty by default.
package com.google.android.gms.ads;

/**
 * The SDK's class also has onAdOpened and onAdClosed.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
