// Stand-in for the asin ad SDK: no network; placements load no-fill unless a test called setFill(true), then test ads.
package asin.acos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AdConfig {
    static final String DEFAULT = "default";
    static final String EXIT = "exit";
    static boolean fill = false;
    static final Map<String, String> placements = new TreeMap<>();
    private static final Set<String> loaded = new HashSet<>();
    private static final Set<String> showWhenLoaded = new HashSet<>();
    private static AdsListener listener;
    private static View banner;

    /** Test hook: true makes later loads answer with a test ad. */
    public static void setFill(boolean fill) {
        AdConfig.fill = fill;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setAdListener(AdsListener adsListener) {
        listener = adsListener;
    }

    /** Names the network and unit id that serve a placement; the rest are the network's show rules. */
    public static void setDefaultAds(Activity activity, String name, String network, String id, int... rules) {
        placements.put(name, network + ":" + id);
    }

    public static void loadAds(Activity activity) {
        loadAds(DEFAULT, activity);
    }

    public static void showAds(Activity activity) {
        showAds(DEFAULT, activity);
    }

    public static void loadAds(final String name, final Activity activity) {
        post(() -> {
            if (!fill) {
                if (listener != null) {
                    listener.onError(name, "no fill from " + placements.getOrDefault(name, "no network"));
                }
                return;
            }
            loaded.add(name);
            if (listener != null) {
                listener.onLoaded(name);
            }
            if (showWhenLoaded.remove(name)) {
                showAds(name, activity);
            }
        });
    }

    /** Shows the placement's loaded test ad; dismissing it reports onDismissed. */
    public static void showAds(final String name, Activity activity) {
        if (!loaded.remove(name)) {
            if (listener != null) {
                listener.onError(name, "not loaded");
            }
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(text(activity, "Test ad " + name));
        dialog.setOnDismissListener(d -> {
            if (listener != null) {
                listener.onDismissed(name);
            }
        });
        dialog.show();
    }

    public static void loadAndShowAds(String name, Activity activity) {
        showWhenLoaded.add(name);
        loadAds(name, activity);
    }

    static void preloadExit() {
        if (fill) {
            loaded.add(EXIT);
        }
    }

    public static boolean isExitAdLoaded() {
        return loaded.contains(EXIT);
    }

    /** Asks whether to leave, with the exit test ad when one is loaded; Exit finishes the activity. */
    public static void showExitAds(final Activity activity) {
        String msg = loaded.remove(EXIT) ? "Test ad " + EXIT + "\n\nDo you want to exit?" : "Do you want to exit?";
        new AlertDialog.Builder(activity).setMessage(msg)
                .setNegativeButton("Exit", (d, w) -> activity.finish())
                .setPositiveButton("Cancel", null)
                .show();
    }

    /** Shows test banner number count at the bottom of the screen, or reports no fill. */
    public static void showBanner(final Activity activity, final int count) {
        activity.runOnUiThread(() -> {
            if (!fill) {
                if (listener != null) {
                    listener.onError("banner", "no fill from " + placements.getOrDefault("banner", "no network"));
                }
                return;
            }
            hideBanner(activity);
            TextView tv = text(activity, "Test banner " + count);
            tv.setBackgroundColor(Color.rgb(255, 236, 179));
            tv.setTextColor(Color.BLACK);
            banner = tv;
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(banner, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        });
    }

    public static void hideBanner(Activity activity) {
        if (banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        banner = null;
    }

    /** Shows a dialog asking to rate the app in the store; Rate opens its store page. */
    public static Dialog getRatingDialog(final Activity activity) {
        return new AlertDialog.Builder(activity).setMessage("Enjoying the app? Please rate it.")
                .setPositiveButton("Rate", (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName()))))
                .setNegativeButton("Later", null)
                .show();
    }

    /** The apps the server promotes: none without a network. */
    public static String getMoreApp(Activity activity) {
        return "[]";
    }

    static TextView text(Activity activity, String s) {
        TextView tv = new TextView(activity);
        tv.setGravity(Gravity.CENTER);
        tv.setMinHeight(150);
        tv.setText(s);
        return tv;
    }
}
