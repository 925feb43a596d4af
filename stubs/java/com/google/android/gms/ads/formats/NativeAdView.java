// Stand-in for the Google Mobile Ads SDK: no network; the view a native ad is shown in.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Binds the ad to this view and starts its video. */
    public void setNativeAd(NativeAd ad) {
        // Keeps no reference to the ad, unlike the real view, and only plays its video.
        ad.getVideoController().play();
    }
}
