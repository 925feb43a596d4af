/*
 * Wraps the texfilter library for the app. init stores the application context and a default asset
 * folder in a single, lazily created instance. getLookupFilter reads a lookup image from the
 * assets into a TexLookupFilter, and getBeautyFilter builds a smoothing filter. init must run
 * before getLookupFilter, which opens assets through the stored context.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.texfilter.TexBeautyFilter;
import com.texfilter.TexFilter;
import com.texfilter.TexLookupFilter;

import java.io.InputStream;

/**
 * Builds the lookup and beauty filters from the app's assets and applies a filter to a photo.
 */
public class TexHelper {
    private static TexHelper instance = null;

    private Context context = null;
    private String lookupFolder = "";

    public static TexHelper getInstance() {
        if (instance == null) {
            instance = new TexHelper();
        }
        return instance;
    }

    /** folder: where a lookup image named without a folder is taken from. */
    public static void init(Context context, String folder) {
        // Keeps the application context instead of the caller's, so the static instance does not
        // hold on to a screen.
        getInstance().context = context.getApplicationContext();
        getInstance().lookupFolder = folder;
    }

    /** The filter of a 512x512 lookup image in the assets, or null when it cannot be read. */
    public static TexFilter getLookupFilter(String assetPath) {
        TexHelper helper = getInstance();
        // A bare name such as "a.png" becomes lookupFolder + "/a.png". A path that contains a
        // slash is used as given.
        if (assetPath.indexOf('/') < 0) {
            assetPath = helper.lookupFolder + "/" + assetPath;
        }
        try {
            InputStream in = helper.context.getAssets().open(assetPath);
            Bitmap lookup = BitmapFactory.decodeStream(in);
            in.close();
            // Decoding gives null for data that is not an image, and that returns null instead of
            // a filter.
            return (lookup != null) ? new TexLookupFilter(lookup) : null;
        }
        catch (Exception e) {
            // A missing asset or a read error is only logged; the caller gets null.
            e.printStackTrace();
        }
        return null;
    }

    /** Smoothing by level 0..4, brightened as well when brighten is set. */
    public static TexFilter getBeautyFilter(int level, boolean brighten) {
        return new TexBeautyFilter(level, brighten);
    }

    /**
     * Brightening is on by default.
     */
    public static TexFilter getBeautyFilter(int level) {
        return getBeautyFilter(level, true);
    }

    /** Filters the bitmap in place (a copy when it is immutable) and returns the result. */
    public static Bitmap applyFilterOnImage(TexFilter filter, Bitmap bitmap) {
        return filter.applyTo(bitmap);
    }
}
