// Stand-in for the Google Mobile Ads SDK: no network; shows a test interstitial until back closes it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdActivity extends Activity {
    static InterstitialAd showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Test ad " + getIntent().getStringExtra("adUnitId"));
        setContentView(text);
    }

    @Override
    public void finish() {
        super.finish();
        if (showing != null) {
            InterstitialAd ad = showing;
            showing = null;
            ad.closed();
        }
    }
}
