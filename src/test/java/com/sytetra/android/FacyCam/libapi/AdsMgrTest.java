/*
 * Robolectric tests of AdsMgr: parsing and storing the dash-separated ad config, the call counters
 * that gate interstitials, loading and reloading of the interstitial, banner placement, and
 * native-ad failure messages. AdsMgr keeps its config, counters and current ads in static fields,
 * so each test first sets the fields it relies on. Ad loads answer through posted callbacks, so
 * idle drains the main looper before results are read, and noFill switches AdRequest back to empty
 * loads after every test.
 */
package com.sytetra.android.FacyCam.libapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;
import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.AppMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsMgrTest {
    @After
    public void noFill() {
        AdRequest.setFill(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeAndExitDialogShowNativeAds() {
        AdRequest.setFill(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
        idle();
        TextView body = main.findViewById(R.id.contentad_body);
        // The native content ad on the home screen shows a body naming the unit id it was
        // requested with, here the placeholder id.
        assertEquals("Test ad for YOUR_ADMOB_NATIVE_CONTENT_ID", body.getText().toString());

        main.showExitDialog();
        idle();
        // The exit dialog gets the app-install native ad, read from the latest dialog's
        // appinstall_store view.
        TextView store = ShadowDialog.getLatestDialog().findViewById(R.id.appinstall_store);
        assertEquals("Test store", store.getText().toString());
    }

    @Test
    public void configNeedsFourFieldsAndInitReplaysIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSave.init(activity);
        AdsMgr.setConfig("2-30-3-7");
        // Zeroing the fields after setConfig proves that init reads them back from the stored
        // Ads_Config string rather than keeping setConfig's values.
        AdsMgr.adsDays = AdsMgr.adsBannerRate = AdsMgr.interstitialInterval = AdsMgr.clickInterstitialInterval = 0;
        AdsMgr.init(activity);
        assertEquals(2, AdsMgr.adsDays);
        assertEquals(30, AdsMgr.adsBannerRate);
        assertEquals(3, AdsMgr.interstitialInterval);
        assertEquals(7, AdsMgr.clickInterstitialInterval);

        // A three-field config is ignored: the fields and the stored string keep their earlier
        // values.
        AdsMgr.setConfig("5-40-6");
        assertEquals(2, AdsMgr.adsDays);
        assertEquals(3, AdsMgr.interstitialInterval);
        assertEquals("2-30-3-7", PrefSave.getStr("Ads_Config"));
    }

    @Test
    public void interstitialShowsAfterIntervalAndAlwaysAtTheCeiling() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsMgr.interstitialInterval = 4;
        AdsMgr.clickInterstitialInterval = 9;
        AdsMgr.interstitialCount = AdsMgr.clickCount = 0;
        AdsMgr.interstitialAd = null;
        // With interval 4, four calls show nothing. The next three must show one, after which
        // interstitialCount has started again and is at most 2.
        for (int i = 0; i < 4; i++) AdsMgr.showAdsInsters(activity);
        assertNull(AdsMgr.interstitialAd);
        for (int i = 0; i < 3; i++) AdsMgr.showAdsInsters(activity);
        // shown by the 7th call at the latest, the count starting again from there
        assertNotNull(AdsMgr.interstitialAd);
        assertTrue(AdsMgr.interstitialCount <= 2);

        AdsMgr.interstitialAd = null;
        // The click counter follows the same pattern with its own interval of 9: nine calls show
        // nothing, the next five must show one, and clickCount then restarts and stays at most 4.
        for (int i = 0; i < 9; i++) AdsMgr.showClickAdsInsters(activity);
        assertNull(AdsMgr.interstitialAd);
        for (int i = 0; i < 5; i++) AdsMgr.showClickAdsInsters(activity);
        assertNotNull(AdsMgr.interstitialAd);
        assertTrue(AdsMgr.clickCount <= 4);
    }

    @Test
    public void interstitialLoadsShowsAndReloadsOnCloseBannerFillsItsLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsMgr.initGsAds("app", "banner-1", "inters-1");
        AdsMgr.interstitialInterval = 0;
        AdsMgr.interstitialAd = null;
        AdRequest.setFill(true);
        // With interval 0 the first call only starts loading, so no activity starts. The second
        // call shows the loaded ad as an AdActivity whose adUnitId extra carries the unit id.
        AdsMgr.showAdsInsters(activity);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AdsMgr.showAdsInsters(activity);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("inters-1", shown.getStringExtra("adUnitId"));
        // Finishing the AdActivity closes the ad, and AdsMgr responds by loading a new one
        // straight away.
        Robolectric.buildActivity(AdActivity.class, shown).setup().get().finish();
        assertTrue(AdsMgr.interstitialAd.isLoading());

        FrameLayout adsLayout = new FrameLayout(activity);
        AdsMgr.showAdsBanner(activity, adsLayout);
        idle();
        // showAdsBanner records the layout in bannerGroup and adds the banner as its first child,
        // a FrameLayout whose TextView names the banner unit id.
        assertEquals(adsLayout, AdsMgr.bannerGroup);
        FrameLayout banner = (FrameLayout) adsLayout.getChildAt(0);
        assertEquals("Test banner banner-1", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void nativeAdFailuresShowTheirMessages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Log.init(true, ...) makes load failures show as toasts. Log is static, so it is switched
        // off again at the end.
        Log.init(true, activity);
        FrameLayout container = new FrameLayout(activity);
        AdsMgr.showNativeAdContent(activity, "c", R.layout.ad_banner_content, container);
        idle();
        assertEquals("Failed to load native ad content: 3", ShadowToast.getTextOfLatestToast());
        AdsMgr.showNativeAdInstall(activity, "i", R.layout.ad_app_install, container);
        idle();
        assertEquals("Failed to load native ad appinstall: 3", ShadowToast.getTextOfLatestToast());
        // Failed loads add nothing to the container.
        assertEquals(0, container.getChildCount());
        Log.init(false, activity);
    }
}
