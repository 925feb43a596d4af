/*
 * Holds the application context and package name set by init and uses them for storage paths, view
 * intents and share intents. init must run first, because startView, isAppInstalled and storePage
 * read these static fields. Sharing turns a file path into a media store content Uri when one
 * matches, or a file Uri otherwise. It then wraps that Uri in an ACTION_SEND intent, which goes
 * either straight to the Instagram package or to a chooser.
 */
package com.sytetra.android.FacyCam.libapi;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** System jobs: storage folders, store/browser links, installed apps and photo sharing. */
public class SysHelper {
    public static final String INSTAGRAM_PKG = "com.instagram.android";
    public static Context context = null;
    public static String packageName = null;
    /**
     * Computed when the class loads and again in init.
     */
    public static String storageRoot = Environment.getExternalStorageDirectory() + "/";
    /** The app's own folder on storage, named after its package by init. */
    public static String saveFolder = storageRoot;

    public static void init(Context context, String packageName) {
        SysHelper.context = context.getApplicationContext();
        SysHelper.packageName = packageName;
        storageRoot = Environment.getExternalStorageDirectory() + "/";
        // For package x.y this is the storage root followed by Android/data/x.y/.
        saveFolder = storageRoot + "Android/data/" + packageName + "/";
    }

    /** Makes saveFolder and the named sub folders in it. */
    public static void createSaveFolder(String[] folders) {
        // mkdirs does nothing for folders that exist, so this can run on every launch.
        new File(saveFolder).mkdirs();
        for (String name : folders) {
            // Names are appended directly, which works because saveFolder ends with a slash.
            new File(saveFolder + name).mkdirs();
        }
    }

    private static void startView(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because startActivity is called on the application context, not on an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens a market:// or store link; without a store app, its web page. */
    public static void openMarketStore(String url) {
        try {
            startView(url);
        } catch (android.content.ActivityNotFoundException e) {
            openBrowser(url.replace("market://", "https://play.google.com/store/apps/"));
        }
    }

    public static void openBrowser(String url) {
        startView(url);
    }

    public static boolean isAppInstalled(String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives the false case.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The media store's content Uri of the photo, else its file Uri. */
    private static Uri photoUri(Activity activity, String path) {
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        // The file Uri is the default; it is replaced by the media store's id Uri when a row
        // matches the path.
        Uri uri = Uri.fromFile(new File(path));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            cursor.close();
        }
        return uri;
    }

    private static Intent shareIntent(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, photoUri(activity, path));
        // The read grant lets the receiving app open a content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Shares the photo to Instagram, or opens Instagram's store page when it is not installed. */
    public static void shareToInstagram(Activity activity, String path) {
        if (!isAppInstalled(INSTAGRAM_PKG)) {
            openMarketStore("market://details?id=" + INSTAGRAM_PKG);
            return;
        }
        Intent intent = shareIntent(activity, path);
        // setPackage sends the intent straight to Instagram without a chooser.
        intent.setPackage(INSTAGRAM_PKG);
        activity.startActivity(intent);
    }

    public static void sharePhotoChooser(Activity activity, String path) {
        activity.startActivity(Intent.createChooser(shareIntent(activity, path), "Share photo"));
    }

    /** Names of the files in dir, newest first. */
    public static List<String> getSortedListFiles(String dir) {
        List<String> names = new ArrayList<String>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            // Sorts newest first by lastModified; folders are sorted too but skipped below.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File f : files) {
                if (f.isFile()) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    private static String storePage() {
        // The whole store address is encoded so that it fits as one query value in the share
        // links.
        return Uri.encode("https://play.google.com/store/apps/details?id=" + packageName);
    }

    /** Opens Facebook's share page for the app's store page. */
    public static void showFacebookLike() {
        openBrowser("https://www.facebook.com/sharer/sharer.php?u=" + storePage());
    }

    /** Opens Google+'s share page for the app's store page. */
    public static void showGPlusLike() {
        openBrowser("https://plus.google.com/share?url=" + storePage());
    }

    public static boolean hasInternet() {
        // Delegates to AppUtil.
        return AppUtil.hasInternet();
    }
}
