/*
 * Keeps three rotating lists of server-provided items, and an item is listed only once its image
 * is in the news folder. doGetNewsConfig fetches the config on a worker thread. saveItems then
 * downloads the images, rebuilds the lists with setItems and writes news_config.json. init sets
 * the folder and loads that file; a config that arrives before init is parked in pending and saved
 * on a new thread once init runs. getNextNews, getNextFeeds and getNextPopups cycle through the
 * lists under the class lock.
 */
package com.sytetra.android.FacyCam.libapi;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * News, feed and popup items from the app server. Their images and the last config are kept in
 * the news folder, so the last fetched items show from the next launch on.
 */
public class NewsMgr {
    private static final String configFile = "news_config.json";
    public static NewsMgr instance = null;
    private static String newsDir = null;
    /**
     * Replaced as a whole by setItems and never changed in place; reads and replacement share the
     * class lock.
     */
    private static List<NewsItem> news = new ArrayList<>();
    private static List<NewsItem> feeds = new ArrayList<>();
    private static List<NewsItem> popups = new ArrayList<>();
    /**
     * Rotation counters, reset to 0 whenever the lists are rebuilt.
     */
    private static int newsIndex = 0;
    private static int feedIndex = 0;
    private static int popupIndex = 0;
    /** A config fetched before init named the news folder. */
    private static JSONObject pending = null;

    public static NewsMgr getInstance() {
        if (instance == null) {
            instance = new NewsMgr();
        }
        return instance;
    }

    /** Uses dir for the images and loads the config saved there (or saves one fetched before). */
    public static void init(String dir) {
        // This lock pairs with the one in saveItems, so a config cannot be parked after newsDir is
        // set and then never saved.
        synchronized (NewsMgr.class) {
            newsDir = dir;
            if (pending != null) {
                final JSONObject cfg = pending;
                pending = null;
                new Thread() {
                    @Override
                    public void run() {
                        saveItems(cfg);
                    }
                }.start();
                // The pending config overwrites the saved file, so that file is not read in this
                // case.
                return;
            }
        }
        File file = new File(dir, configFile);
        if (file.exists()) {
            try {
                // Reads the whole file at once; readFully throws if the file ends early.
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                in.readFully(data);
                in.close();
                setItems(new JSONObject(new String(data, "UTF-8")), dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the config on a worker thread (retry: tries already made; up to 3 in all). Hands its
     * ads and share configs on, saves the item images and the config in the news folder.
     */
    public static void doGetNewsConfig(final int retry) {
        new Thread() {
            @Override
            public void run() {
                JSONObject cfg = LibNet.getJson("news");
                // With retry 0 this makes up to two more attempts 3 s apart, three in all; with a
                // retry of 2 or more, only the first attempt is made.
                for (int tries = retry; cfg == null && tries < 2; tries++) {
                    SystemClock.sleep(3000);
                    cfg = LibNet.getJson("news");
                }
                if (cfg == null) {
                    return;
                }
                // The ads and share strings are handed on before any image downloads, so they
                // apply even if saving fails.
                AdsMgr.setConfig(cfg.optString("ads"));
                AppShare.setShareConfig(cfg.optString("share"));
                saveItems(cfg);
            }
        }.start();
    }

    /** Saves the item images and the config in the news folder; before init, keeps it for init. */
    private static void saveItems(JSONObject cfg) {
        String dir;
        synchronized (NewsMgr.class) {
            // Before init there is no folder, so the config waits in pending until init picks it
            // up.
            if (newsDir == null) {
                pending = cfg;
                return;
            }
            dir = newsDir;
        }
        try {
            for (String key : new String[]{"news", "feeds", "popups"}) {
                JSONArray items = cfg.optJSONArray(key);
                for (int i = 0; items != null && i < items.length(); i++) {
                    String image = items.getJSONObject(i).optString("image");
                    // A failed download only returns false; the item is then dropped by parseItems
                    // unless an earlier copy of its image is already in the folder.
                    LibNet.download("images/" + URLEncoder.encode(image, "UTF-8"), imageFile(dir, image));
                }
            }
            // The lists are rebuilt before the config is written, so if the write fails the new
            // items are in use but not saved.
            setItems(cfg, dir);
            FileOutputStream out = new FileOutputStream(new File(dir, configFile));
            out.write(cfg.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File imageFile(String dir, String image) {
        // getName drops any folder part: "promo/a.png" is stored as news_a.png.
        return new File(dir, "news_" + new File(image).getName());
    }

    /** Items whose image is in the news folder. */
    private static synchronized void setItems(JSONObject cfg, String dir) {
        news = parseItems(cfg.optJSONArray("news"), dir);
        feeds = parseItems(cfg.optJSONArray("feeds"), dir);
        popups = parseItems(cfg.optJSONArray("popups"), dir);
        newsIndex = feedIndex = popupIndex = 0;
    }

    private static List<NewsItem> parseItems(JSONArray items, String dir) {
        List<NewsItem> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject json = items.optJSONObject(i);
            File image = imageFile(dir, json.optString("image"));
            // Items without a downloaded image are skipped, so a list can be shorter than the
            // config's array.
            if (image.isFile()) {
                NewsItem item = new NewsItem();
                item.title = json.optString("title");
                // A missing rate means 100, so the popup always passes the chance check.
                item.rate = json.optInt("rate", 100);
                item.packageName = json.optString("package");
                item.imagePath = image.getPath();
                item.linkUrl = json.optString("link");
                list.add(item);
            }
        }
        return list;
    }

    public static synchronized NewsItem getNextNews() {
        // Post-increment and modulo walk the list round and round: with 3 items the indices are 0,
        // 1, 2, 0.
        return news.isEmpty() ? null : news.get(newsIndex++ % news.size());
    }

    public static synchronized NewsItem getNextFeeds() {
        return feeds.isEmpty() ? null : feeds.get(feedIndex++ % feeds.size());
    }

    /** The next popup; unless forced it shows at its rate (percent). */
    public static synchronized NewsItem getNextPopups(boolean force) {
        if (popups.isEmpty()) {
            return null;
        }
        NewsItem item = popups.get(popupIndex++ % popups.size());
        // nextInt(100) gives 0 to 99, so a rate of 100 always passes and a rate of 0 never does
        // unless forced; the index moves on even when the popup is not returned.
        return (force || new Random().nextInt(100) < item.rate) ? item : null;
    }
}
