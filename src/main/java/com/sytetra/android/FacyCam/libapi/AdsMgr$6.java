package com.sytetra.android.FacyCam.libapi;

import com.google.android.gms.ads.VideoController;

final class AdsMgr$6 extends VideoController.VideoLifecycleCallbacks {
    @Override
    public void onVideoEnd() {
        Log.d("AdsMgr", "Video playback has ended.");
        // Logs first, then keeps the base class handling of video end.
        super.onVideoEnd();
    }
}
