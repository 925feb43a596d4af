/*
 * Gates debug logging and toast messages behind one enabled flag set by init; while the flag is
 * false, d and showMsg do nothing.
 */
package com.sytetra.android.FacyCam.libapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Debug log and toast messages, shown only when enabled. */
public class Log {
    public static boolean enabled = false;
    public static Context context = null;

    public static void init(boolean enabled, Context context) {
        Log.enabled = enabled;
        // The application context is kept so that a toast does not depend on the caller's
        // Activity.
        Log.context = context.getApplicationContext();
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            android.util.Log.d(tag, msg);
        }
    }

    /** Toasts msg on the main thread (callers run on any thread). */
    public static void showMsg(final String msg) {
        if (!enabled || context == null) {
            return;
        }
        android.util.Log.i("FacyCam", msg);
        // A toast has to be shown from a looper thread, so the message is posted to a handler on
        // the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
