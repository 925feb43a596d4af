// Stand-in for the GL texture filter library's filter: works on a Bitmap's ARGB pixels in plain Java, no GL.
package com.texfilter;

import android.graphics.Bitmap;

/**
 * The pass-through filter: leaves the pixels as they are. Subclasses change them in place.
 */
public class TexFilter {

    /** Filters width*height ARGB pixels in place; the base filter keeps them unchanged. */
    public void apply(int[] pixels, int width, int height) {
        // pass-through
    }

    /** Filters the bitmap in place when it is mutable, else a mutable copy of it; returns the result. */
    public Bitmap applyTo(Bitmap bitmap) {
        Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        apply(pixels, w, h);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
