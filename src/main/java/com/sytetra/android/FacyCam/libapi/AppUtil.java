/*
 * Static helpers shared across the app. Most of them use the application context stored by init,
 * so init must run before hasInternet, dp2Px, getStringRS or updateMediaDelete. They cover number
 * parsing, listing image files newest first, a single loading dialog, connectivity, dp to pixel
 * conversion, media store cleanup, window brightness, two-finger gesture geometry and an MD5 hex
 * digest.
 */
package com.sytetra.android.FacyCam.libapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Small app-wide helpers: numbers, files, loading dialog, network, gestures. */
public class AppUtil {
    public static AppUtil instance = null;
    public static Context context = null;
    private static ProgressDialog loadingDialog = null;

    public static AppUtil getInstance() {
        if (instance == null) {
            instance = new AppUtil();
        }
        return instance;
    }

    public static void init(Context context) {
        AppUtil.context = context.getApplicationContext();
    }

    /** Returns 0 when s is no number. */
    public static int parseInt(String s) {
        try {
            // trim turns " 42 " into 42. null, an empty string, "4.2" and values outside the int
            // range all reach the catch and give 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The image files (jpg, jpeg, png) in dir, newest first. */
    public static List<PicFile> getPicFiles(String dir) {
        List<PicFile> files = new ArrayList<PicFile>();
        // listFiles gives null when dir is missing or is not a directory, which leaves the list
        // empty.
        File[] list = new File(dir).listFiles();
        if (list != null) {
            for (File f : list) {
                // Lowercasing makes the extension match ignore case, so "A.JPG" counts.
                String name = f.getName().toLowerCase();
                if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                    files.add(new PicFile(f));
                }
            }
        }
        Collections.sort(files, new Comparator<PicFile>() {
            @Override
            public int compare(PicFile a, PicFile b) {
                // b before a gives newest first. Long.compare avoids the overflow a subtraction
                // could cause.
                return Long.compare(b.modified, a.modified);
            }
        });
        return files;
    }

    public static void showLoading(Activity activity) {
        // Only one dialog is tracked, so a dialog already showing is closed before the new one
        // opens.
        hideLoading();
        // Indeterminate and not cancelable, so it stays until hideLoading.
        loadingDialog = ProgressDialog.show(activity, null, "Loading...", true, false);
    }

    public static void hideLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static int dp2Px(float dp) {
        // Truncates toward zero: 64 dp at density 1.5 gives 96 px, and 10 dp at 1.75 gives 17 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getStringRS(int resId) {
        return context.getString(resId);
    }

    /** Drops a deleted file from the media store. */
    public static void updateMediaDelete(String path) {
        // Deletes the media store rows whose file path equals path, then asks the scanner to
        // rescan that file.
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[]{path});
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /** Sets the activity's window brightness (0..1). */
    public static void changeAppBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Affects only this window; a negative value hands brightness back to the system setting.
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    /** Distance between the first two pointers. */
    public static float spacing(MotionEvent event) {
        // Needs at least two pointers down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Angle in degrees of the line from the second pointer to the first. */
    public static float rotation(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        // atan2 gives -180 to 180 degrees; first pointer at (100,100) and second at (0,0) gives
        // 45.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /** MD5 of s as lowercase hex. */
    public static String getMD5String(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0..255 and written as two hex digits, so the 16-byte
                // digest gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked exceptions from the digest or the encoding are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
