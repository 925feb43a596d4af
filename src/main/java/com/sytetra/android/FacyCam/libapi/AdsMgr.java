/*
 * Holds ad settings and counters in static fields and turns app events into AdMob banner,
 * interstitial and native ad displays. init restores the last config string saved by setConfig.
 * initGsAds must supply the unit ids before any banner or interstitial is shown, because they are
 * read when the ad views are built. The two counter methods decide when an interstitial is due and
 * hand off to showAdmobInters, which keeps one lazily created InterstitialAd across calls. The
 * banner and native methods each replace the contents of the container they are given.
 */
package com.sytetra.android.FacyCam.libapi;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;

import java.util.Random;

public class AdsMgr {
    /**
     * Created only by getInstance; every other member is static, so the instance carries no state
     * of its own.
     */
    public static AdsMgr instance = null;
    /**
     * Set by init; the display methods take their own Activity argument instead of reading this
     * field.
     */
    public static Activity activity = null;

    /**
     * adsDays and adsBannerRate are only stored from the config here; no shown method reads them.
     */
    public static int adsDays = 0;
    public static int adsBannerRate = 0;
    /**
     * Defaults apply until setConfig parses a config: an interstitial becomes possible after more
     * than 4 counted events, or after more than 9 clicks.
     */
    public static int interstitialInterval = 4;
    public static int clickInterstitialInterval = 9;
    /**
     * Event counters for the two interstitial triggers; each resets to 0 whenever it causes an
     * interstitial request.
     */
    public static int clickCount = 0;

    public static int interstitialCount = 0;

    /**
     * Last container that received a banner, recorded when the banner view is added.
     */
    public static ViewGroup bannerGroup = null;
    static String bannerId = null;
    static String interstitialId = null;

    public static void init(Activity activity) {
        AdsMgr.activity = activity;

        // A saved config is replayed through setConfig, which stores it again; with none saved the
        // field defaults stay.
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

    /**
     * Only the two unit ids are kept; the app id is logged and not otherwise used here.
     */
    public static void initGsAds(String sAppId, String sBannerId, String sInterstitialId) {
        Log.d("AdsMgr", "# AdMob app " + sAppId);
        bannerId = sBannerId;
        interstitialId = sInterstitialId;
    }

    /**
     * Expects at least four dash-separated fields, days-bannerRate-interval-clickInterval. For
     * example, "3-50-4-9" sets adsDays 3, adsBannerRate 50, interstitialInterval 4 and
     * clickInterstitialInterval 9. Shorter strings change nothing, and the string is saved for the
     * next init only after all four fields are parsed.
     */
    public static void setConfig(String cfg) {
        try {
            // set interval config
            String datas[] = cfg.split("-");
            if (datas != null && datas.length >= 4) {
                Log.d("AdsMgr", String.format("## ADS days=%s, b=%s, r=%s, c=%s... ", datas[0],datas[1],datas[2],datas[3]));
                adsDays = AppUtil.parseInt(datas[0]);
                adsBannerRate = AppUtil.parseInt(datas[1]);
                interstitialInterval = AppUtil.parseInt(datas[2]);
                clickInterstitialInterval = AppUtil.parseInt(datas[3]);
                PrefSave.setStr("Ads_Config", cfg);
            }
        } catch (Exception e) {
            // An exception partway through leaves the fields parsed before it set and skips saving
            // the string.
            e.printStackTrace();
        }
    }

    public static void showAdsBanner(Activity activity, ViewGroup group) {
        showAdmobBanner(activity, group);
    }

    /**
     * Each call counts one event. With interstitialInterval 4, each call from the fifth on (count
     * above 4) has an even chance, since nextInt(10) is even for 5 of its 10 values. nSup is 4 +
     * 4/2 = 6, so by the seventh call without a hit the request is forced.
     */
    public static void showAdsInsters(Activity activity) {
        interstitialCount++;
        Random random = new Random();
        if (interstitialCount > interstitialInterval && random.nextInt(10) % 2 == 0) {
            interstitialCount = 0;
            AdsMgr.showAdmobInters(activity);
        }

        // This ceiling guarantees a request eventually; once the random branch has reset the count
        // to 0, this check cannot also fire.
        int nSup = interstitialInterval + interstitialInterval / 2;
        if (interstitialCount > nSup) {
            interstitialCount = 0;
            AdsMgr.showAdmobInters(activity);
        }
    }

    /**
     * Same scheme as showAdsInsters, but for clicks. With clickInterstitialInterval 9, the random
     * chance starts above 9 and nSup is 9 + 9/2 = 13, forcing a request on the fourteenth click.
     */
    public static void showClickAdsInsters(Activity activity) {
        clickCount++;
        Random random = new Random();
        if (clickCount > clickInterstitialInterval && random.nextInt(10) % 2 == 0) {
            clickCount = 0;
            AdsMgr.showAdmobInters(activity);
        }

        int nSup = clickInterstitialInterval + clickInterstitialInterval / 2;
        if (clickCount > nSup) {
            clickCount = 0;
            AdsMgr.showAdmobInters(activity);
        }
    }

    // Reloaded by its close listener
    static InterstitialAd interstitialAd;
    /**
     * Runs on the UI thread, where the ad object is created and shown. The ad is built once with
     * the interstitial id current at that moment, so later id changes do not reach it. A call
     * shows the ad only if a load has finished; otherwise it starts a load, so the first due call
     * usually only preloads.
     */
    private static void showAdmobInters(final Activity activity) {
        Log.d("AdsMgr", "### showAdmobInters().....");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd == null) {
                    interstitialAd = new InterstitialAd(activity);
                    interstitialAd.setAdUnitId(interstitialId);
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // After the ad closes, a fresh load is queued so the next due call can
                            // show it at once.
                            if(!(AdsMgr.interstitialAd.isLoading() || AdsMgr.interstitialAd.isLoaded())) {
                                AdsMgr.interstitialAd.loadAd(new AdRequest.Builder().build());
                            }
                        }
                    });
                }
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else if (!interstitialAd.isLoading()) {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        });
    }

    /**
     * Each call builds a new AdView and removes all existing children of group, so calling it
     * again replaces the banner rather than stacking banners.
     */
    private static void showAdmobBanner(Activity activity, final ViewGroup group) {
        Log.d("AdsMgr", "### showAdmobBanner().....");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdView adView = new AdView(activity);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(bannerId);
                group.removeAllViews();
                group.addView(adView);
                bannerGroup = group;
                adView.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    /**
     * layoutId must inflate to a NativeContentAdView root holding the four contentad TextViews, or
     * the cast or setText fails when the ad arrives. The container is cleared only once an ad
     * loads; a failure just shows a message and leaves it untouched.
     */
    public static void showNativeAdContent(final Activity a, String nativeAdId, final int layoutId, final ViewGroup container) {
        AdLoader adLoader = new AdLoader.Builder(a, nativeAdId).forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd ad) {
                NativeContentAdView adView = (NativeContentAdView) a.getLayoutInflater().inflate(layoutId, container, false);
                ((TextView) adView.findViewById(R.id.contentad_headline)).setText(ad.getHeadline());
                ((TextView) adView.findViewById(R.id.contentad_body)).setText(ad.getBody());
                ((TextView) adView.findViewById(R.id.contentad_advertiser)).setText(ad.getAdvertiser());
                ((TextView) adView.findViewById(R.id.contentad_call_to_action)).setText(ad.getCallToAction());
                // Binds the ad to its filled view before the view is attached to the container.
                adView.setNativeAd(ad);
                container.removeAllViews();
                container.addView(adView);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.showMsg("Failed to load native ad content: " + errorCode);
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same flow as showNativeAdContent for app install ads; the layout root must be a
     * NativeAppInstallAdView holding the four appinstall TextViews.
     */
    public static void showNativeAdInstall(final Activity a, String nativeAdId, final int layoutId, final ViewGroup container) {
        AdLoader adLoader = new AdLoader.Builder(a, nativeAdId).forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                NativeAppInstallAdView adView = (NativeAppInstallAdView) a.getLayoutInflater().inflate(layoutId, container, false);
                ((TextView) adView.findViewById(R.id.appinstall_headline)).setText(ad.getHeadline());
                ((TextView) adView.findViewById(R.id.appinstall_body)).setText(ad.getBody());
                ((TextView) adView.findViewById(R.id.appinstall_store)).setText(ad.getStore());
                ((TextView) adView.findViewById(R.id.appinstall_call_to_action)).setText(ad.getCallToAction());
                // The video callback only logs the end of playback.
                ad.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        Log.d("AdsMgr", "Video playback has ended.");
                        super.onVideoEnd();
                    }
                });
                adView.setNativeAd(ad);
                container.removeAllViews();
                container.addView(adView);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.showMsg("Failed to load native ad appinstall: " + errorCode);
            }
        }).build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
