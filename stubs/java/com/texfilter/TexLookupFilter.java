// Stand-in for the GL texture filter library's lookup filter: maps colours through a 512x512 lookup image in plain Java.
package com.texfilter;

import android.graphics.Bitmap;

/**
 * The lookup image holds 8x8 tiles of 64x64: the tile is picked by blue, x in the tile by red
 * and y by green.
 */
public class TexLookupFilter extends TexFilter {
    private final int[] table = new int[512 * 512];

    public TexLookupFilter(Bitmap lookup) {
        Bitmap lut = (lookup.getWidth() == 512 && lookup.getHeight() == 512) ? lookup
                : Bitmap.createScaledBitmap(lookup, 512, 512, false);
        lut.getPixels(table, 0, 512, 0, 0, 512, 512);
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = ((c >> 16) & 0xFF) * 63 / 255;
            int g = ((c >> 8) & 0xFF) * 63 / 255;
            int b = (c & 0xFF) * 63 / 255;
            int x = (b % 8) * 64 + r;
            int y = (b / 8) * 64 + g;
            pixels[i] = (c & 0xFF000000) | (table[y * 512 + x] & 0x00FFFFFF);
        }
    }
}
