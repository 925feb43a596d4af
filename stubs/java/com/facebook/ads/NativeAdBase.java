// Stand-in for the Audience Network SDK: no network; a native ad: no-fill, or a test ad after AdSettings.setFill(true).
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAdBase implements Ad {
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded = false;
    private final List<View> clickViews = new ArrayList<>();

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /** Answers on the main thread with the test ad, or with NO_FILL. */
    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = AdSettings.fill;
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.onAdLoaded(this);
                listener.onMediaDownloaded(this);
            } else {
                listener.onError(this, AdError.NO_FILL);
            }
        });
    }

    public String getAdvertiserName() {
        return loaded ? "Test ad " + placementId : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Test ad" : null;
    }

    /**
     * Always English here, while the real SDK gives a localized word.
     */
    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    public String getAdCallToAction() {
        return loaded ? "Open" : null;
    }

    public boolean hasCallToAction() {
        return getAdCallToAction() != null;
    }

    /** Shows the icon, makes the clickable views report clicks and logs the impression. */
    public void registerViewForInteraction(View adView, AdIconView iconView, List<View> clickableViews) {
        unregisterView();
        iconView.setBackgroundColor(Color.rgb(66, 103, 178));
        for (View v : clickableViews) {
            v.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            });
            clickViews.add(v);
        }
        // The impression is logged as soon as views are registered, while the real SDK logs it
        // once the ad is seen on screen.
        if (listener != null) {
            listener.onLoggingImpression(this);
        }
    }

    public void unregisterView() {
        for (View v : clickViews) {
            v.setOnClickListener(null);
        }
        clickViews.clear();
    }
}
