package com.sytetra.android.FacyCam.libapi;

import android.view.ViewGroup;

/**
 * Only holds a ViewGroup ad view reference; it has no behaviour.
 */
final class AdsMgr$2 {
    ViewGroup adView;
}
