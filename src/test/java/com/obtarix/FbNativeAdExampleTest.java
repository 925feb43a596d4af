/*
 * Robolectric test of Fb.showNativeAd, in which a minimal activity offers an empty
 * native_ad_container and AdSettings.setFill decides whether a test ad arrives. After the main
 * looper drains, the container either holds an inflated ad view or stays empty. The ad view is
 * checked for its title, labels, AdChoices view and click listeners.
 */
package com.obtarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdSettings;
import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Example: Fb.showNativeAd on an activity that holds a native_ad_container. */
@RunWith(RobolectricTestRunner.class)
public class FbNativeAdExampleTest {
    /** A screen with an empty native_ad_container. */
    public static class AdScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Gives the screen the native_ad_container id that the tests later read the ad back
            // from.
            LinearLayout container = new LinearLayout(this);
            container.setId(R.id.native_ad_container);
            setContentView(container);
        }
    }

    /**
     * Fill is set through a static call, so it is reset after each test;
     * noFillLeavesTheContainerEmpty relies on that false state without setting it.
     */
    @After
    public void noFill() {
        AdSettings.setFill(false);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeBannerFillsTheContainer() {
        AdSettings.setFill(true);
        AdScreen screen = Robolectric.buildActivity(AdScreen.class).setup().get();
        Fb.showNativeAd(screen);
        // Runs the work queued on the main looper so the loaded ad is in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout container = screen.findViewById(R.id.native_ad_container);
        View ad = container.getChildAt(0);
        assertEquals("Test ad YOUR_PLACEMENT_ID", text(ad, R.id.native_ad_title));
        assertEquals("Test ad", text(ad, R.id.native_ad_social_context));
        assertEquals("Sponsored", text(ad, R.id.native_ad_sponsored_label));
        assertEquals("Open", text(ad, R.id.native_ad_call_to_action));
        assertEquals(View.VISIBLE, ad.findViewById(R.id.native_ad_call_to_action).getVisibility());
        RelativeLayout choices = ad.findViewById(R.id.ad_choices_container);
        assertTrue(choices.getChildAt(0) instanceof AdChoicesView);
        // Both the title and the call-to-action are expected to carry click listeners.
        assertTrue(ad.findViewById(R.id.native_ad_title).hasOnClickListeners());
        assertTrue(ad.findViewById(R.id.native_ad_call_to_action).hasOnClickListeners());
    }

    @Test
    public void noFillLeavesTheContainerEmpty() {
        // There is no setFill(true) here, so with fill left false by the reset, nothing is added
        // to the container.
        AdScreen screen = Robolectric.buildActivity(AdScreen.class).setup().get();
        Fb.showNativeAd(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.native_ad_container)).getChildCount());
    }
}
