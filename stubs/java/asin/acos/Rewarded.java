// Stand-in for the asin ad SDK: no network; rewarded videos load no-fill unless AdConfig.setFill(true), then a test video.
package asin.acos;

import android.app.Activity;
import android.app.AlertDialog;

public class Rewarded {
    private static RewardedVideoListener listener;
    private static String adUnitId;
    private static boolean loaded = false;
    private static boolean showWhenLoaded = false;

    public static void setRewardedVideoListener(RewardedVideoListener rewardedVideoListener) {
        listener = rewardedVideoListener;
    }

    public static String getRewardedAdsInfo(Activity activity) {
        return "unit=" + adUnitId + ", loaded=" + loaded + ", placements=" + AdConfig.placements;
    }

    public static void loadRewarded(final Activity activity, final String unitId) {
        adUnitId = unitId;
        AdConfig.post(() -> {
            loaded = AdConfig.fill;
            if (listener != null) {
                if (loaded) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailedToLoad(unitId);
                }
            }
            if (loaded && showWhenLoaded) {
                showRewarded(activity);
            }
            showWhenLoaded = false;
        });
    }

    /** Plays the test video: watching to the end rewards, closing early does not. */
    public static void showRewarded(Activity activity) {
        if (!loaded) {
            if (listener != null) {
                listener.onRewardedVideoAdFailedToLoad(adUnitId);
            }
            return;
        }
        loaded = false;
        new AlertDialog.Builder(activity).setMessage("Test rewarded video " + adUnitId).setCancelable(false)
                .setPositiveButton("Watch to the end", (d, w) -> {
                    if (listener != null) {
                        listener.onRewarded();
                    }
                })
                .setNegativeButton("Close", (d, w) -> {
                    if (listener != null) {
                        listener.onVideoCloseWithOutRewarded();
                    }
                })
                .show();
    }

    public static void loadAndShowRewarded(Activity activity, String unitId) {
        showWhenLoaded = true;
        loadRewarded(activity, unitId);
    }
}
