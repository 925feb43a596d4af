package com.sytetra.android.FacyCam.libapi;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class AdsMgr {
    public static AdsMgr instance = null;
    public static Activity activity = null;

    public static int adsDays = 0;
    public static int adsBannerRate = 0;
    public static int interstitialInterval = 4;
    public static int clickInterstitialInterval = 9;
    public static int clickCount = 0;

    public static int interstitialCount = 0;

    public static ViewGroup bannerGroup = null;

    public static void init(Activity activity) {
        AdsMgr.activity = activity;

        // With no saved config, the field defaults above stay in effect.
        String sCfg = PrefSave.getStr("Ads_Config");
        if(sCfg!=null) {
            Log.d("AdsMgr", "# Load last ads config");
            setConfig(sCfg);
        }
    }

    public static AdsMgr getInstance() {
        if(instance==null) {
            instance = new AdsMgr();
        }

        return instance;
    }

    public static void initGsAds(String sAppId, String sData1, String InsId1) {
    }

    public static void setConfig(String cfg) {
        try {
            // set interval config
            String datas[] = cfg.split("-");
            // Fields are days-bannerRate-interval-clickInterval. With fewer than four, all values
            // stay as they are and nothing is saved.
            if (datas != null && datas.length >= 4) {
                Log.d("AdsMgr", String.format("## ADS days=%s, b=%s, r=%s, c=%s... ", datas[0],datas[1],datas[2],datas[3]));
                adsDays = AppUtil.parseInt(datas[0]);
                adsBannerRate = AppUtil.parseInt(datas[1]);
                interstitialInterval = AppUtil.parseInt(datas[2]);
                clickInterstitialInterval = AppUtil.parseInt(datas[3]);
                // Saved only after all four fields are assigned, so init replays the last config
                // that got this far.
                PrefSave.setStr("Ads_Config", cfg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showAdsBanner(Activity activity, ViewGroup group) {
        showAdmobBanner(activity, group);
    }

    public static void showAdsInsters(Activity activity) {
        interstitialCount++;
        Random random = new Random();
        // Shows only after more than interstitialInterval calls, then on about half of calls,
        // since nextInt(10) is even for 5 of 10 values. Default 4 allows a show from the 5th call.
        if (interstitialCount > interstitialInterval && random.nextInt(10) % 2 == 0) {
            interstitialCount = 0;
            AdsMgr.showAdmobInters(activity);
        }

        // Hard ceiling of interval plus half. Default 4 gives 6, so the 7th call always shows. The
        // earlier reset to 0 keeps this to one show per call.
        int nSup = interstitialInterval + interstitialInterval / 2;
        if (interstitialCount > nSup) {
            interstitialCount = 0;
            AdsMgr.showAdmobInters(activity);
        }
    }

    public static void showClickAdsInsters(Activity activity) {
        clickCount++;
        Random random = new Random();
        if (clickCount > clickInterstitialInterval && random.nextInt(10) % 2 == 0) {
            clickCount = 0;
            AdsMgr.showAdmobInters(activity);
        }

        // Same ceiling for clicks. Default 9 gives 13, so the 14th click always shows.
        int nSup = clickInterstitialInterval + clickInterstitialInterval / 2;
        if (clickCount > nSup) {
            clickCount = 0;
            AdsMgr.showAdmobInters(activity);
        }
    }

    // Reloaded by the close listener in AdsMgr$1
    static InterstitialAd interstitialAd;
    private static void showAdmobInters(Activity activity) {
        Log.d("AdsMgr", "### showAdmobInters().....");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private static void showAdmobBanner(Activity activity, final ViewGroup group) {
        Log.d("AdsMgr", "### showAdmobBanner().....");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void showNativeAdContent(final Activity a, String nativeAdId1, final int layoutId, final ViewGroup container) {
    }

    public static void showNativeAdInstall(final Activity a, String nativeAdId, final int layoutId, final ViewGroup container) {
    }
}
