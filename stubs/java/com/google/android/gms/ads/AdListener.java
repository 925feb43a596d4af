// Stand-in for the Google Mobile Ads SDK: no network; ad events, each ignored unless overridden.
package com.google.android.gms.ads;

/**
 * The real AdListener also has onAdLoaded, onAdOpened and more.
 */
public abstract class AdListener {
    public void onAdClosed() {
        // nothing by default
    }

    public void onAdFailedToLoad(int errorCode) {
        // nothing by default
    }
}
