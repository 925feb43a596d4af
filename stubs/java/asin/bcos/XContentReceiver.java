// Stand-in for the asin ad SDK: no network; with show-on-app-open on, shows the default ad when the user unlocks the screen.
package asin.bcos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import asin.acos.AdConfig;

public class XContentReceiver extends BroadcastReceiver {
    private static XContentReceiver receiver;
    private static Context registeredOn;
    private static boolean showOnAppOpen = false;
    private final Activity activity;

    private XContentReceiver(Activity activity) {
        this.activity = activity;
    }

    /** Listens for screen unlocks on behalf of activity, replacing an earlier start. */
    public static void start(Activity activity) {
        Context app = activity.getApplicationContext();
        if (receiver != null && registeredOn == app) {
            app.unregisterReceiver(receiver);
        }
        receiver = new XContentReceiver(activity);
        registeredOn = app;
        app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    public static void SOAP(Activity activity, boolean enabled) {
        showOnAppOpen = enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (showOnAppOpen && !activity.isFinishing()) {
            AdConfig.loadAndShowAds("default", activity);
        }
    }
}
