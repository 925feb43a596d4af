// Stand-in for the Audience Network SDK: no network; a native ad shown through NativeAdView.
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }
}
