/*
 * Static helpers over the app's AssetManager: they list an asset folder, decode an image, copy one
 * asset to a file and unpack a zip from assets or from disk. loadHeader must run first to set
 * assets. Every method catches its own exceptions, prints the trace and returns null or false
 * instead.
 */
package com.sytetra.android.FacyCam.libapi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Reads the app's assets: folder listings, images, copies and zip unpacking. */
public class ResMgr {
    public static AssetManager assets = null;

    /** Binds the asset readers to the app's assets (resId: no reader needs it). */
    public static void loadHeader(Context context, int resId) {
        ResMgr.assets = context.getAssets();
    }

    /** Adds the files of an asset folder, sorted, as "folder/name" to files. */
    public static void getFolderFiles(String folder, List<String> files) {
        try {
            // list gives bare names without the folder, so the folder is prefixed below.
            String[] names = assets.list(folder);
            if (names != null) {
                // Sorting gives callers a stable order by name.
                Arrays.sort(names);
                for (String name : names) {
                    files.add(folder + "/" + name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Decodes an asset image at the given sample size (mutable), null when it cannot. */
    public static Bitmap getBitmapPath(String assetPath, int sample) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = Math.max(1, sample);
            opts.inMutable = true;
            InputStream in = assets.open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Copies an asset to the file dest. */
    public static boolean writeToFile(String assetPath, String dest) {
        try {
            InputStream in = assets.open(assetPath);
            // copy closes the file stream; the asset stream is closed here.
            copy(in, new FileOutputStream(dest));
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unpacks a zip (an asset when fromAssets, else a file path) into destDir; entries already
     * there are kept unless force.
     */
    public static boolean unZipFiles(String zipPath, String destDir, boolean force, boolean fromAssets) {
        try {
            File dir = new File(destDir);
            // mkdirs does nothing when destDir already exists.
            dir.mkdirs();
            ZipInputStream zin = new ZipInputStream(fromAssets ? assets.open(zipPath) : new FileInputStream(zipPath));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (force || !out.exists()) {
                    // Parent folders are made here for entries whose directory entry is missing or
                    // comes later in the zip.
                    out.getParentFile().mkdirs();
                    // copy reads only the current entry, because the zip stream reports end of
                    // stream at the entry's end; closing the file stream leaves zin open for the
                    // next entry.
                    copy(zin, new FileOutputStream(out));
                }
            }
            zin.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        // Stops when read reports the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.close();
    }
}
