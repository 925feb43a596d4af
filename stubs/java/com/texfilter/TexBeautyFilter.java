// Stand-in for the GL texture filter library's beauty filter: smooths (and brightens) by level in plain Java.
package com.texfilter;

/**
 * Level 0..4: each level blends in a little more of a 3x3 box blur and, when brightening, lifts
 * the colours a little more.
 */
public class TexBeautyFilter extends TexFilter {
    private final int level;
    private final boolean brighten;

    public TexBeautyFilter(int level, boolean brighten) {
        this.level = Math.max(0, Math.min(level, 4));
        this.brighten = brighten;
    }

    @Override
    public void apply(int[] pixels, int width, int height) {
        if (level == 0) {
            return;
        }
        int[] src = pixels.clone();
        int mix = level * 20;            // percent of the blurred colour
        int lift = brighten ? level * 6 : 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sr = 0, sg = 0, sb = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= height) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= width) continue;
                        int c = src[yy * width + xx];
                        sr += (c >> 16) & 0xFF;
                        sg += (c >> 8) & 0xFF;
                        sb += c & 0xFF;
                        n++;
                    }
                }
                int c = src[y * width + x];
                int r = (((c >> 16) & 0xFF) * (100 - mix) + sr / n * mix) / 100 + lift;
                int g = (((c >> 8) & 0xFF) * (100 - mix) + sg / n * mix) / 100 + lift;
                int b = ((c & 0xFF) * (100 - mix) + sb / n * mix) / 100 + lift;
                pixels[y * width + x] = (c & 0xFF000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
    }
}
