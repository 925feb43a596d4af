// Stand-in for the asin ad SDK: no network; starts the SDK for an app id.
package asin.acos;

import android.app.Activity;

public class App {
    /**
     * No server answers, so the code is -1 and the response the placements set so far; a test
     * ad for the exit placement is made ready when fill is on.
     */
    public static void start(Activity activity, int appId, RequestListener listener) {
        AdConfig.post(() -> {
            AdConfig.preloadExit();
            listener.onFinish(-1, AdConfig.placements.toString());
        });
    }
}
