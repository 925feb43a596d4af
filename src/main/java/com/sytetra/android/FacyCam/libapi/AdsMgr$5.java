package com.sytetra.android.FacyCam.libapi;

import com.google.android.gms.ads.AdListener;

final class AdsMgr$5 extends AdListener {
    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Reports the error code when a native app install ad fails.
        Log.showMsg("Failed to load native ad appinstall: " + errorCode);
    }
}
