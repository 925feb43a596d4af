// Stand-in for the Google Mobile Ads SDK: no network; a banner: stays empty on no-fill, shows a test banner after AdRequest.setFill(true).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The real AdView throws when size or unit id is unset and reports results to an AdListener,
     * and this stub does neither.
     */
    public void loadAd(AdRequest request) {
        AdRequest.answer(() -> {
            if (AdRequest.fill) {
                float density = getResources().getDisplayMetrics().density;
                TextView banner = new TextView(getContext());
                banner.setGravity(Gravity.CENTER);
                banner.setText("Test banner " + adUnitId);
                banner.setBackgroundColor(Color.rgb(255, 236, 179));
                banner.setTextColor(Color.BLACK);
                removeAllViews();
                addView(banner, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density), Gravity.CENTER));
            }
        });
    }
}
