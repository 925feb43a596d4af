// Stand-in for the Google Mobile Ads SDK: no network; the texts of a native test ad.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

public abstract class NativeAd {
    protected final String adUnitId;
    private final VideoController videoController = new VideoController();

    NativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The texts are fixed here, while the real ad returns what was served.
     */
    public String getHeadline() {
        return "Test ad";
    }

    public String getBody() {
        return "Test ad for " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
