/*
 * Robolectric test of MainActivity's buttons with AdConfig filling loads. bt3 shows a dialog ad,
 * the banner buttons add and remove a bottom banner in the content view, clearshowads zeroes
 * counters kept in setting.pref, and back opens the exit prompt with the preloaded exit ad. Loads
 * answer through posted runnables, so the main looper is idled before results are read.
 */
package com.test.sdk.ngach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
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
public class MainActivityTest {
    @After
    public void noFill() {
        AdConfig.setFill(false);
    }

    @Test
    public void buttonsDriveTheAdsAndBackAsksForTheExitAd() {
        AdConfig.setFill(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.bt3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.addbanner).performClick();
        activity.findViewById(R.id.addbanner).performClick();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // After two banner clicks the banner reads number 2, and the content view holds only its
        // own root plus that banner, so each new banner replaces the old one.
        assertEquals("Test banner 2", ((TextView) content.getChildAt(1)).getText().toString());
        activity.findViewById(R.id.removebanner).performClick();
        assertEquals(1, content.getChildCount());

        SharedPreferences prefs = activity.getSharedPreferences("setting.pref", 0);
        prefs.edit().putInt("tsa0", 4).putInt("tsa2", 7).commit();
        activity.findViewById(R.id.clearshowads).performClick();
        // The counters are set to 0 rather than removed, since a missing key would read as the
        // default -1.
        for (int i = 0; i < 3; i++) assertEquals(0, prefs.getInt("tsa" + i, -1));

        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Test ad exit\n\nDo you want to exit?", shadowOf(exit).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Exit is the negative button, and the activity is finishing only after the looper has run
        // its click.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
