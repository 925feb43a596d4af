/*
 * Connects an activity to an external ad SDK: initAds registers one listener, starts the app
 * request with 121, and loads and shows the start_app ad once that request finishes.
 * loadAndShowAds puts up a blank, cancelable progress dialog in the shared static field, and the
 * loaded, dismissed and error callbacks each try to dismiss it. loadAd and showAds load and show
 * in separate steps with no dialog.
 */
package com.quavolin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import asin.acos.AdConfig;
import asin.acos.AdsListener;
import asin.acos.App;
import asin.acos.RequestListener;
import asin.bcos.XContentReceiver;

import com.facebook.ads.AdSettings;

public class Hoko {

    /**
     * Null until loadAndShowAds first runs, and each call replaces it.
     */
    public static ProgressDialog progressDialog;

    public static void initAds(final Activity activity) {
        AdSettings.addTestDevice("hahaha");
        XContentReceiver.start(activity);
        AdConfig.setAdListener(new AdsListener() {
            @Override
            public void onLoaded(String adName) {
                Log.e("72_64", "" + adName);

                try {
                    // The try covers a null field when a callback arrives before any dialog was
                    // shown; the exception is only printed.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onDismissed(String adName) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String adName, String error) {
                Log.e("72_64", "" + adName + "" + error);

                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        App.start(activity, 121, new RequestListener() {
            @Override
            public void onFinish(int code, String response) {
                Log.e("60_1", "onFinish");
                // Runs on any finish, because the code and response are not checked.
                loadAndShowAds("start_app", activity);
            }
        });
    }


    public static void loadAndShowAds(String tool, Activity activity) {
        try {
            progressDialog = ProgressDialog.show(activity, "", "");
            progressDialog.setCancelable(true);
            AdConfig.loadAndShowAds(tool, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadAd(String tool, Activity activity) {
        AdConfig.loadAds(tool, activity);
    }

    public static void showAds(String tool, Activity activity) {
        AdConfig.showAds(tool, activity);
    }
}
