// Stand-in for the Audience Network SDK: no network; an ad that can be loaded.
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
