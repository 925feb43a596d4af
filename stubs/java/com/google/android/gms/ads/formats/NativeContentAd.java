// Stand-in for the Google Mobile Ads SDK: no network; a native content test ad.
package com.google.android.gms.ads.formats;

public class NativeContentAd extends NativeAd {
    public NativeContentAd(String adUnitId) {
        super(adUnitId);
    }

    public String getAdvertiser() {
        return "Test advertiser";
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
