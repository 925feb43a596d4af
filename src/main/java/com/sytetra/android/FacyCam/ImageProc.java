/*
 * Passes a bitmap's pixels through the native auto-retouch by copying them to an int array,
 * processing them and writing them back.
 */
package com.sytetra.android.FacyCam;

import android.graphics.Bitmap;

/**
 * Bitmap processing through the native engine.
 */
public class ImageProc {
    /** Retouches the (mutable) bitmap in place: smoothing by mode, blend and brightening by level. */
    public static void nativeAutoRetouch(Bitmap image, int mode, int level) {
        int width = image.getWidth(), height = image.getHeight();
        // The buffer holds width * height ARGB ints, so for a 4000x3000 bitmap that is 12 million
        // ints, or 48 MB.
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        NativeFunc.autoRetouch(pixels, width, height, mode, level);
        // setPixels needs a mutable bitmap, so an immutable one throws here.
        image.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
