/*
 * Robolectric test of Hoko's ad flow, with AdConfig.setFill controlling whether a test ad loads.
 * initAds loads and shows the start_app ad. loadAndShowAds shows a progress dialog that any answer
 * closes, whether filled or not. loadAd followed by showAds shows the named ad.
 */
package com.quavolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import asin.acos.AdConfig;

@RunWith(RobolectricTestRunner.class)
public class HokoTest {
    /**
     * AdConfig's fill flag outlives a test, so it is reset to false after each one.
     */
    @After
    public void noFill() {
        AdConfig.setFill(false);
    }

    /**
     * Reads the text of the first child of the latest dialog's content view, asserting that the
     * dialog is still showing; a test ad reads as Test ad plus its placement name.
     */
    private static String latestAd() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void startAdShowsAndEachAnswerClosesTheProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdConfig.setFill(true);
        Hoko.initAds(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // App.start's finish loaded and showed start_app; onLoaded closed the progress
        assertFalse(Hoko.progressDialog.isShowing());
        assertEquals("Test ad start_app", latestAd());

        // a no-fill answer closes the progress too
        AdConfig.setFill(false);
        Hoko.loadAndShowAds("play_game", activity);
        assertTrue(Hoko.progressDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Hoko.progressDialog.isShowing());

        // loadAd and showAds hand on to AdConfig
        AdConfig.setFill(true);
        Hoko.loadAd("play_game", activity);
        // The load must finish before showAds runs, hence the idle between them.
        shadowOf(Looper.getMainLooper()).idle();
        Hoko.showAds("play_game", activity);
        assertEquals("Test ad play_game", latestAd());
    }
}
