/*
 * Decides, per feature index, whether isShowShare reports true, using a dash-separated config and
 * share counters kept in preferences. init loads the stored or built-in config, then records the
 * install and reset times on first run. setShareConfig also clears the share counters when the
 * reset period has passed. isShowShare rolls against sharePercent and defers to isFeaLock, which
 * checks the per-feature config value, the recorded shares and the days since install.
 */
package com.sytetra.android.FacyCam.libapi;

import java.util.Random;

public class AppShare {
    public static String logTag = "AppShare";

    public static AppShare instance = null;

    private static String configKey = "AppShare_Config";
    private static String installTimeKey = "AppShare_InstallTime";
    private static String resetTimeKey = "AppShare_ResetTime";

    public static int bestieIndex = 0;
    public static int brushesIndex = 1;
    public static int othersIndex = 2;
    /**
     * Parallel arrays indexed by bestieIndex, brushesIndex and othersIndex: each feature's
     * share-counter preference key and its config value. A config value of 0 makes isFeaLock
     * return false for that feature.
     */
    public static String sharedPrefKeys[] = {"Shared_Bestie", "Shared_Brushes", "Shared_Others"};
    public static int sharedCounts[] = {0, 0, 0};
    /**
     * Defaults until a config is parsed; init replaces them with the stored or built-in config.
     */
    public static int daysBeforeShare = 10;
    public static boolean show5Star = true;
    public static int sharePercent = 50;

    public static AppShare getInstance() {
        if(instance == null) {
            instance = new AppShare();
        }

        return instance;
    }

    public static void init() {
        Log.d(logTag, "# AppShare::init ...");
        try {
            String sCfg = PrefSave.getStr(configKey);
            if(sCfg == null) {
                // Built-in default: no waiting days, reset after 60 days, show5Star on,
                // sharePercent 100 and all three feature values 1.
                sCfg = "0-60-1-100-1-1-1";
            }
            Log.d(logTag, "# Load last app share config: " + sCfg);
            // Runs before the install and reset times are stored, so on first run getResetDays
            // finds no reset time, returns 0 and no reset happens.
            setShareConfig(sCfg);

            long nVal = PrefSave.getLong(installTimeKey, 0);
            // 0 means the install time was never stored, so the first run records now and later
            // runs keep that value.
            if(nVal==0){
                nVal = System.currentTimeMillis();
                PrefSave.setLong(installTimeKey, nVal);
            }

            // the reset time starts at the install time
            if(PrefSave.getLong(resetTimeKey, 0) == 0) {
                long resetTime = nVal;
                if(resetTime <= 0) {
                    resetTime = System.currentTimeMillis();
                }
                PrefSave.setLong(resetTimeKey, resetTime);
            }
        }
        catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Whole days since install, truncated: 36 hours gives 1. Returns 0 before init has stored an
     * install time.
     */
    public static int getInstallDays() {
        int nDay = 0;
        try {
            long instTime = PrefSave.getLong(installTimeKey, 0);
            if(instTime > 0) {
                long curTime = System.currentTimeMillis();
                long diff = curTime - instTime;

                nDay = (int)(diff/(24 * 60 * 60 * 1000));
            }
        }
        catch( Exception ex ){
            ex.printStackTrace();
        }

        return nDay;
    }

    /**
     * Same day count, measured from the last reset time, which starts at the install time and
     * moves forward on each reset.
     */
    public static int getResetDays() {
        int nDay = 0;
        try {
            long instTime = PrefSave.getLong(resetTimeKey, 0);
            if(instTime > 0) {
                long curTime = System.currentTimeMillis();
                long diff = curTime - instTime;

                nDay = (int)(diff/(24 * 60 * 60 * 1000));
            }
        }
        catch( Exception ex ){
            ex.printStackTrace();
        }

        return nDay;
    }

    /**
     * Zeroes the stored per-feature share counters; the in-memory sharedCounts config values stay
     * as they are.
     */
    public static void resetShared() {
        for(int i = 0; i < sharedCounts.length; i++) {
            PrefSave.setInt(sharedPrefKeys[i], 0);
        }
    }

    public static boolean isShow5Star() {
        return show5Star;
    }

    public static boolean isShowShare(int idx) {
        boolean ret = false;

        Random random = new Random();
        int ran = random.nextInt(100);

        // ran is 0..99, so sharePercent 50 passes 50 values, 0 never passes and 100 always passes.
        if(ran < sharePercent) {
            if(isFeaLock(idx)) {
                ret = true;
            }
        }
        else {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns true only for an in-range index whose stored share count is 0 and whose config value
     * is non-zero, once at least daysBeforeShare whole days have passed since install. Negative or
     * too-large indices give false.
     */
    public static boolean isFeaLock(int idx) {
        boolean ret = false;

        if(idx >= 0) {
            try {
                if(idx >= sharedCounts.length || getShared(idx) > 0 || sharedCounts[idx] == 0) {
                    return ret;
                }

                long instDate = PrefSave.getLong(installTimeKey, 0);
                long curDate = System.currentTimeMillis();

                long diff = curDate - instDate;
                if (diff / (24 * 60 * 60 * 1000) < daysBeforeShare) {
                    return ret;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ret = true;
        }

        return ret;
    }

    /**
     * Out-of-range indices are ignored; getShared reads the same key back.
     */
    public static void setShared(int idx) {
        if(idx >= 0 && idx < sharedCounts.length) {
            PrefSave.getUpdateInt(sharedPrefKeys[idx]);
        }
    }

    public static int getShared(int idx) {
        if(idx >= 0 && idx < sharedCounts.length) {
            return PrefSave.getInt(sharedPrefKeys[idx], 0);
        }
        else {
            return 0;
        }
    }

    /**
     * Seven dash-separated fields: daysBeforeShare, daysBeforeReset, show5Star (1 means true),
     * sharePercent and the three feature values. With the default "0-60-1-100-1-1-1", once more
     * than 60 days have passed since the last reset, the counters are cleared and the reset clock
     * restarts. The string is saved only after every field parses.
     */
    public static void setShareConfig(String cfg) {
        Log.d(logTag, "# setShareConfig cfg = " + cfg);
        try {
            // parse share config
            String datas[] = cfg.split("-");
            if (datas != null && datas.length >= 7) {
                String sLog = "Share cfg: ";
                for(int i = 0; i < datas.length; i++) {
                    String s = String.format("m%d = %s, ", i, datas[i]);
                    sLog += s;
                }
                Log.d(logTag, sLog);

                daysBeforeShare = AppUtil.parseInt(datas[0]);
                int daysBeforeReset = AppUtil.parseInt(datas[1]);
                int rDay = getResetDays();
                // Strictly greater: at exactly daysBeforeReset days no reset happens yet.
                if(rDay > daysBeforeReset) {
                    resetShared();
                    long curTime = System.currentTimeMillis();
                    PrefSave.setLong(resetTimeKey, curTime);
                }
                show5Star = AppUtil.parseInt(datas[2]) == 1 ? true : false;
                sharePercent = AppUtil.parseInt(datas[3]);
                sharedCounts[0] = AppUtil.parseInt(datas[4]);
                sharedCounts[1] = AppUtil.parseInt(datas[5]);
                sharedCounts[2] = AppUtil.parseInt(datas[6]);
                PrefSave.setStr(configKey, cfg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
