// Stand-in for the Google Mobile Ads SDK: no network; loads a native ad: no-fill, or a test ad after AdRequest.setFill(true).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answer(() -> {
            if (!AdRequest.fill) {
                if (builder.listener != null) {
                    builder.listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            } else if (builder.contentListener != null) {
                builder.contentListener.onContentAdLoaded(new NativeContentAd(builder.adUnitId));
            } else if (builder.installListener != null) {
                builder.installListener.onAppInstallAdLoaded(new NativeAppInstallAd(builder.adUnitId));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            this.contentListener = listener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.installListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
