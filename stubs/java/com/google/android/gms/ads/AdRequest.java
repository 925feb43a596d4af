// Stand-in for the Google Mobile Ads SDK: no network; a load answers no-fill unless a test called setFill(true).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;
    static boolean fill = false;

    /** Test hook: true makes later loads answer with a test ad. */
    public static void setFill(boolean fill) {
        AdRequest.fill = fill;
    }

    /** Answers a load on the main thread, as the SDK does once the network replies. */
    static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
