package com.sytetra.android.FacyCam.libapi;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

final class AdsMgr$1 extends AdListener {
    @Override
    public void onAdClosed() {
        // Requests a new ad after closing unless one is already loading or loaded.
        if(!(AdsMgr.interstitialAd.isLoading() || AdsMgr.interstitialAd.isLoaded())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdsMgr.interstitialAd.loadAd(adRequest);
        }
    }
}
