// Stand-in for the Google Mobile Ads SDK: no network; a native ad's video: the test video has no frames, so it ends as it starts.
package com.google.android.gms.ads;

public class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Plays the video and reports its end. */
    public void play() {
        AdRequest.answer(() -> {
            if (callbacks != null) {
                callbacks.onVideoEnd();
            }
        });
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
            // nothing by default
        }
    }
}
