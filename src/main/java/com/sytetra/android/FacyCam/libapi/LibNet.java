/*
 * Issues plain HTTP GETs against the server base URL and hands back bodies or parsed JSON. get
 * fetches raw bytes. getJson adds the app key as an app query parameter and parses the body.
 * download writes the bytes to a file. logLaunchApp and doCheckNewVersion are built on getJson,
 * and every failure comes back as null or false rather than an exception.
 */
package com.sytetra.android.FacyCam.libapi;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * Talks to the app server: the launch log, the new-version check, and the requests of NewsMgr.
 */
public class LibNet {
    /**
     * Sent URL-encoded with every getJson request; empty until init runs.
     */
    private static String appKey = "";

    public static void init(String key) {
        appKey = key;
    }

    /** Server base URL: system property facycam.server, default the local stand-in (stubs/server). */
    static String serverUrl() {
        // The path is appended with no separator, so the base must end with a slash.
        return System.getProperty("facycam.server", "http://localhost:8090/");
    }

    /** Reports a launch on a worker thread, as the caller runs on the UI thread. */
    public static void logLaunchApp(final int offlineCount, final boolean firstInstall) {
        new Thread() {
            @Override
            public void run() {
                // The answer is ignored; only sending the request matters.
                getJson("launch?offline=" + offlineCount + "&first=" + (firstInstall ? 1 : 0));
            }
        }.start();
    }

    /** [message, url, force "1"|"0"] when the server offers a newer version, else null. Blocks. */
    public static List<String> doCheckNewVersion() {
        JSONObject json = getJson("version?code=" + versionCode());
        // An empty or missing message means no update is offered, so null is returned instead of a
        // list.
        if (json == null || json.optString("message").length() == 0) {
            return null;
        }
        // force reads "0" when the server leaves it out.
        return Arrays.asList(json.optString("message"), json.optString("url"), json.optString("force", "0"));
    }

    private static int versionCode() {
        try {
            // Reads AppUtil.context; any failure, such as no context yet, sends a version code of
            // 0.
            Context c = AppUtil.context;
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The server's JSON answer to path, or null. */
    static JSONObject getJson(String path) {
        try {
            // Picks & or ? depending on whether the path already has a query: "version?code=3"
            // becomes "version?code=3&app=" plus the encoded key.
            byte[] data = get(path + (path.contains("?") ? "&" : "?") + "app=" + URLEncoder.encode(appKey, "UTF-8"));
            // A body that is not JSON throws inside the try and also comes back as null.
            return data == null ? null : new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            Log.d("LibNet", "# bad answer to " + path + ": " + e);
            return null;
        }
    }

    /** Saves the server file at path into dest. */
    static boolean download(String path, File dest) {
        // Unlike getJson, this request carries no app key.
        byte[] data = get(path);
        if (data == null) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(dest);
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] get(String path) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            // Any status other than 200 gives null, and the body is not read.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The whole body is buffered in memory until read reports the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            Log.d("LibNet", "# " + path + ": " + e);
            return null;
        } finally {
            // disconnect runs in finally, so the connection is released on success, on an error
            // and on a status other than 200.
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
