/*
 * Static wrapper over the app's private SharedPreferences file named FacyCam. init must run before
 * any getter or setter, since they all go through prefs. Reads return the given default, or null
 * for strings, when a key is unset.
 */
package com.sytetra.android.FacyCam.libapi;

import android.content.Context;
import android.content.SharedPreferences;

/** Key/value settings kept in the app's SharedPreferences. */
public class PrefSave {
    public static PrefSave instance = null;
    /**
     * Null until init runs.
     */
    private static SharedPreferences prefs = null;

    public static PrefSave getInstance() {
        if (instance == null) {
            instance = new PrefSave();
        }
        return instance;
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("FacyCam", Context.MODE_PRIVATE);
    }

    /** Returns null when the key is unset. */
    public static String getStr(String key) {
        return prefs.getString(key, null);
    }

    public static void setStr(String key, String value) {
        // apply writes to disk in the background, while a read right after it already sees the new
        // value.
        prefs.edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public static void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public static void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** Adds one to the stored value (0 when unset), stores and returns it. */
    public static int getUpdateInt(String key) {
        // An unset key gives 1, then 2 on the next call.
        int value = getInt(key, 0) + 1;
        setInt(key, value);
        return value;
    }
}
