/*
 * Drives a manual test screen for an ad library. onCreate inflates the layout, reads the integer
 * meta-data "team", and binds the buttons to load, show or load-and-show calls on AdConfig or
 * Rewarded. It then registers an ads listener, two default ad entries, App and XContentReceiver
 * startup, and a rewarded-video listener, all of whose callbacks log to standard output. Ad names
 * such as "start_app" and "play_game" pick the placement each button group acts on. Back is handed
 * to AdConfig.showExitAds, and onDestroy hides the banner.
 */
package com.test.sdk.ngach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import asin.acos.AdConfig;
import asin.acos.AdsListener;
import asin.acos.App;
import asin.acos.RequestListener;
import asin.acos.Rewarded;
import asin.acos.RewardedVideoListener;
import asin.bcos.XContentReceiver;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

public class MainActivity extends Activity {

    /**
     * Returns the installer package name the package manager reports for packageName, or
     * "not.installed" when it reports null; the manager is queried twice, once for the test and
     * once for the value.
     */
    public static String getInstalledFrom(Context context, String packageName) {
        String s ;
        if(context.getPackageManager().getInstallerPackageName(packageName) != null){
            s = context.getPackageManager().getInstallerPackageName(packageName);
            if(s == null) s = "others";

            return s;
        }
            s = "not.installed";

        return s;
    }
    public void test(Context context){

    }
    /**
     * Shared by the addbanner handler: each click increments it before the call, so the first
     * click passes 1 to showBanner and the second passes 2, and it is never reset.
     */
    int count=0;


    private void bindStartAppButtons(){

        findViewById(R.id.load).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println(Rewarded.getRewardedAdsInfo(MainActivity.this));
               Rewarded.loadRewarded(MainActivity.this,"ca-app-pub-3940256099942544/5224354917");
            }
        });


        findViewById(R.id.show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Rewarded.showRewarded(MainActivity.this);
            }
        });
        findViewById(R.id.loadshow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Rewarded.loadAndShowRewarded(MainActivity.this,"dd");
            }
        });



        findViewById(R.id.addbanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                count++;
                // Calling run() rather than start() executes the body on the clicking thread,
                // which is the UI thread, so no extra thread is created and showBanner runs before
                // onClick returns.
                new Thread() {
                    @Override
                    public void run() {
                        AdConfig.showBanner(MainActivity.this,count);
                    }
                }.run();
            }
        });
        findViewById(R.id.removebanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with addbanner, run() keeps hideBanner on the UI thread and synchronous.
                new Thread() {
                    @Override
                    public void run() {
                        AdConfig.hideBanner(MainActivity.this);

                    }
                }.run();
            }
        });

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                System.out.println(" aaaa "+ AdConfig.getRatingDialog(MainActivity.this));
            }
        });
        // Together with bt2 and bt3, this splits the "start_app" flow into load, show, and a
        // combined load-and-show, so each step can be exercised on its own.
        findViewById(R.id.bt1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdConfig.loadAds("start_app",MainActivity.this);
                System.out.println("aaa: "+AdConfig.getMoreApp(MainActivity.this));
            }
        });
        findViewById(R.id.bt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdConfig.showAds("start_app",MainActivity.this);
            }
        });
        findViewById(R.id.bt3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdConfig.loadAndShowAds("start_app",MainActivity.this);
            }
        });
    }
    /**
     * Repeats the same three-step pattern for the "play_game" placement.
     */
    private void bindPlayGameButtons(){
        findViewById(R.id.bt21).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdConfig.loadAds("play_game",MainActivity.this);
            }
        });
        findViewById(R.id.bt22).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdConfig.showAds("play_game",MainActivity.this);
            }
        });
        findViewById(R.id.bt23).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdConfig.loadAndShowAds("play_game",MainActivity.this);
            }
        });
    }
    /**
     * bt31 and bt32 use the AdConfig overloads that take no ad name, and bt33 has an empty
     * handler.
     */
    private void bindOtherButtons(){
        findViewById(R.id.bt31).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdConfig.loadAds(MainActivity.this);
            }
        });
        findViewById(R.id.bt32).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdConfig.showAds(MainActivity.this);
            }
        });
        findViewById(R.id.bt33).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this.isFinishing();
        findViewById(R.id.clearshowads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets keys tsa0, tsa1 and tsa2 in the private "setting.pref" file to 0; commit
                // writes synchronously, so each key is stored before the next iteration starts.
                for(int i=0;i<3;i++){
                getSharedPreferences("setting.pref", MODE_PRIVATE).edit().putInt("tsa"+i, 0).commit();
                }
            }
        });
    }

    /**
     * Reads the whole file into a String with the platform default charset; an IOException from
     * opening or reading is caught and only printed, so the method returns null, while one thrown
     * by the final close still propagates.
     */
    public static String readFile(File f) throws IOException {
        FileReader r = null;
        String content = null;
        try {
            r = new FileReader(f);

            // The buffer is sized from the byte length, which is never less than the number of
            // chars decoded: with UTF-8, a 10-byte file holding two two-byte characters and six
            // ASCII ones yields 8 chars, n ends at 8, and the String keeps just those 8.
            char[] chars = new char[(int) f.length()];
            int n = 0, c;
            // read returns -1 at end of file, which stops the loop, and the loop also ends once
            // the buffer is full.
            while (n < chars.length && (c = r.read(chars, n, chars.length - n)) > 0) {
                n += c;
            }

            content = new String(chars, 0, n);
            r.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing an already-closed FileReader does nothing, so this second close is harmless
            // on success and covers the path where read threw.
            if (r != null) r.close();
        }
        return content;
    }

    /**
     * Shows a non-cancelable dialog that first says "Loading..." and is then filled with a native
     * ad, or asks whether to exit if the ad fails; the dialog is built inside runOnUiThread
     * because it creates and touches views.
     */
    private void showNativeAdFB(Activity activity) {
        if (activity instanceof Activity) {
            final NativeAd nativeAd = new NativeAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    final LinearLayout frameView = new LinearLayout(activity);
                    frameView.setGravity(Gravity.CENTER);
                    frameView.setMinimumHeight(150);
                    final TextView messageView = new TextView(activity);
                    messageView.setText("Loading...");
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setTextSize(20);
                    frameView.addView(messageView);
                    builder.setView(frameView);
                    builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit finishes the activity, while the Cancel button has an empty
                            // handler and only closes the dialog.
                            if (activity instanceof  Activity) activity.finish();
                        }
                    });
                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setView(frameView);
                    builder.setCancelable(false);
                    builder.create();
                    builder.show();
                    // The listener is attached before loadAd so the load callbacks reach it, and
                    // both callbacks that change the dialog reuse frameView and messageView from
                    // this run.
                    nativeAd.setAdListener(new NativeAdListener() {
                        @Override
                        public void onMediaDownloaded(Ad ad) {
                            // Native ad finished downloading all assets
                        }

                        @Override
                        public void onError(Ad ad, AdError error) {
                            // Native ad failed to load
                            System.out.println("loi cmnr");
                            messageView.setText("Do you want to exit?");
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // Native ad is loaded and ready to be displayed
                            System.out.println("load ok");
                            // On success the "Loading..." text is removed and replaced by the ad
                            // rendered with the HEIGHT_400 template.
                            View adView = NativeAdView.render(activity, nativeAd, NativeAdView.Type.HEIGHT_400);
                            frameView.removeAllViews();
                            frameView.addView(adView);
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            // Native ad clicked
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                            // Native ad impression
                        }
                    });
                    nativeAd.loadAd();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        System.out.println("aaaa "+ AdConfig.isExitAdLoaded());
        AdConfig.showExitAds(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        System.out.println("ttttttt: ");
        int team = 0;
        try {
            // Reads meta-data "team" as an int. A missing bundle throws and is swallowed, and a
            // missing key or a non-numeric value gives 0, so team stays 0 in those cases.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            team =  bundle.getInt("team");
        } catch (Exception l)
        {

        }
        System.out.println("tt: "+team);
        Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The buttons are bound only after setContentView, because each binding looks up a view
        // from activity_main and would get null before it.
        bindStartAppButtons();
        bindPlayGameButtons();
        bindOtherButtons();
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
        // Clicks are handled only after onCreate returns, so this listener is in place before any
        // load the buttons can start.
        AdConfig.setAdListener(new AdsListener() {
            @Override
            public void onDismissed(String adName) {
                System.out.println("Ads dismissed! " + adName);
            }

            @Override
            public void onError(String message,String error) {
                System.out.println("Ads error " + message+"  "+error);
            }

            @Override
            public void onLoaded(String adName) {
                System.out.println("Ads loaded!!!!!!!!!! " + adName);
                adName.equalsIgnoreCase("start_app");

            }
        });
        // Registers two default entries, "rewarded" through unity and "default_rewarded" through
        // admob, with the same trailing numeric arguments, which are passed through to AdConfig as
        // they stand.
        AdConfig.setDefaultAds(this,"rewarded","unity","YOUR_UNITY_GAME_ID",1,30,49,50,51,1);
                AdConfig.setDefaultAds(this,"default_rewarded","admob","ca-app-pub-3940256099942544/5224354917",1,30,49,50,51,1);
          System.out.println("ma: "+AdConfig.getMoreApp(this));

    // App.start reports back through onFinish, which only prints the returned string.
    App.start(this,121,new RequestListener() {
            @Override
            public void onFinish(int i, String s) {
                System.out.println("onFinish: "+s);
            }
        });
        XContentReceiver.start(this);
        XContentReceiver.SOAP(this,true);

        // As with the ads listener, this is set before any rewarded button can be clicked, so
        // every rewarded callback is logged.
        Rewarded.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewarded() {
                System.out.println("onRewarded");
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                System.out.println("onRewardedVideoAdLoaded");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(String adName) {
                System.out.println("onRewardedVideoAdFailedToLoad: "+adName);
            }

            @Override
            public void onVideoCloseWithOutRewarded() {
                System.out.println("onVideoCloseWithOutRewarded");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides any banner AdConfig shows for this activity, as the removebanner button does, but
        // when the activity is destroyed.
        AdConfig.hideBanner(this);
    }
}
