/* Stand-in for the native engine libFacyCam: real pixel slots and plain processing (box blur, brighten, simple geometry). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

#define FN(name) Java_com_sytetra_android_FacyCam_NativeFunc_##name

/* Slots: 0 = photo as loaded, 1 = photo when an edit mode starts, 2 = the running edit's result. */
static int W = 0, H = 0;
static int *slot[3];
static int *undoBuf = NULL;      /* slot 2 before the last step of slim or blemish */
static int hasUndo = 0;
static int adjust[3] = {50, 50, 50};  /* brightness, contrast, saturation of mode 3 */
static char cacheFolder[512], facyVideo[512];
static int cameraFacy = -1;
static int *deco = NULL, decoW = 0, decoH = 0;

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }
static int pix(int a, int r, int g, int b) { return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b); }
#define A(p) (((unsigned)(p) >> 24) & 255)
#define R(p) (((p) >> 16) & 255)
#define G(p) (((p) >> 8) & 255)
#define B(p) ((p) & 255)

static void freeSlots(void) {
    for (int i = 0; i < 3; i++) { free(slot[i]); slot[i] = NULL; }
    free(undoBuf); undoBuf = NULL; hasUndo = 0; W = H = 0;
}

/* Box blur of src (w x h) into dst with radius r, separable. */
static void boxBlur(const int *src, int *dst, int w, int h, int r) {
    if (r < 1) { memcpy(dst, src, (size_t) w * h * 4); return; }
    int *tmp = malloc((size_t) w * h * 4);
    for (int pass = 0; pass < 2; pass++) {
        const int *in = pass ? tmp : src;
        int *out = pass ? dst : tmp;
        int lines = pass ? w : h, len = pass ? h : w;
        for (int l = 0; l < lines; l++) {
            long sr = 0, sg = 0, sb = 0; int n = 0;
            #define AT(i) in[pass ? (size_t) (i) * w + l : (size_t) l * w + (i)]
            for (int i = 0; i <= r && i < len; i++) { int p = AT(i); sr += R(p); sg += G(p); sb += B(p); n++; }
            for (int i = 0; i < len; i++) {
                int p = AT(i);
                out[pass ? (size_t) i * w + l : (size_t) l * w + i] = pix(A(p), sr / n, sg / n, sb / n);
                if (i + r + 1 < len) { int q = AT(i + r + 1); sr += R(q); sg += G(q); sb += B(q); n++; }
                if (i - r >= 0) { int q = AT(i - r); sr -= R(q); sg -= G(q); sb -= B(q); n--; }
            }
            #undef AT
        }
    }
    free(tmp);
}

/* Blends blurred pixels over the source by pct %, then brightens by lift (0..255 toward white). */
static void smooth(const int *src, int *dst, int w, int h, int radius, int pct, int lift) {
    int *bl = malloc((size_t) w * h * 4);
    boxBlur(src, bl, w, h, radius);
    for (long i = 0; i < (long) w * h; i++) {
        int s = src[i], b = bl[i];
        int r = R(s) + (R(b) - R(s)) * pct / 100, g = G(s) + (G(b) - G(s)) * pct / 100, bb = B(s) + (B(b) - B(s)) * pct / 100;
        dst[i] = pix(A(s), r + (255 - r) * lift / 255, g + (255 - g) * lift / 255, bb + (255 - bb) * lift / 255);
    }
    free(bl);
}

/* No detector here: the face is the centred square of half the shorter side. */
static void plainFace(int w, int h, int *f) {
    int side = (w < h ? w : h) / 2;
    f[0] = (w - side) / 2; f[1] = (h - side) / 2; f[2] = f[0] + side; f[3] = f[1] + side;
}

static void copySlot(int to, int from) {
    if (slot[to] && slot[from]) memcpy(slot[to], slot[from], (size_t) W * H * 4);
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass c, jint w, jint h) {
    freeSlots();
    W = w; H = h;
    for (int i = 0; i < 3; i++) slot[i] = calloc((size_t) w * h, 4);
}

/* Rows written to slot 0 (the photo as loaded) also seed slots 1 and 2. */
JNIEXPORT void JNICALL FN(setRowPixels)(JNIEnv *env, jclass c, jint s, jint y, jintArray row) {
    if (s < 0 || s > 2 || !slot[s] || y < 0 || y >= H) return;
    jsize n = (*env)->GetArrayLength(env, row);
    (*env)->GetIntArrayRegion(env, row, 0, n < W ? n : W, slot[s] + (size_t) y * W);
    if (s == 0) {
        memcpy(slot[1] + (size_t) y * W, slot[0] + (size_t) y * W, (size_t) W * 4);
        memcpy(slot[2] + (size_t) y * W, slot[0] + (size_t) y * W, (size_t) W * 4);
    }
}

JNIEXPORT void JNICALL FN(getRowPixels)(JNIEnv *env, jclass c, jint s, jint y, jintArray row) {
    if (s < 0 || s > 2 || !slot[s] || y < 0 || y >= H) return;
    jsize n = (*env)->GetArrayLength(env, row);
    (*env)->SetIntArrayRegion(env, row, 0, n < W ? n : W, slot[s] + (size_t) y * W);
}

/* The running edit starts from slot 1. */
JNIEXPORT void JNICALL FN(onStartEditor)(JNIEnv *env, jclass c, jint mode) {
    hasUndo = 0;
    adjust[0] = adjust[1] = adjust[2] = 50;
    copySlot(2, 1);
}

/* ok 1 commits the result into slot 1, 0 drops it. */
JNIEXPORT void JNICALL FN(onEndEditor)(JNIEnv *env, jclass c, jint ok) {
    if (ok) copySlot(1, 2); else copySlot(2, 1);
    hasUndo = 0;
}

JNIEXPORT jint JNICALL FN(facialDetect)(JNIEnv *env, jclass c, jfloatArray rects, jint max) {
    if (!slot[0] || max < 1 || (*env)->GetArrayLength(env, rects) < 4) return 0;
    int f[4]; jfloat r[4];
    plainFace(W, H, f);
    for (int i = 0; i < 4; i++) r[i] = (jfloat) f[i];
    (*env)->SetFloatArrayRegion(env, rects, 0, 4, r);
    return 1;
}

/* Smooths slot src into slot 1; mode 1 also brightens. */
JNIEXPORT void JNICALL FN(procBeautySkin)(JNIEnv *env, jclass c, jint src, jint mode, jint level) {
    if (src < 0 || src > 2 || !slot[src]) return;
    int *out = malloc((size_t) W * H * 4);
    smooth(slot[src], out, W, H, 1 + (W < H ? W : H) / 200, level, mode == 1 ? level / 2 : 0);
    memcpy(slot[1], out, (size_t) W * H * 4);
    free(out);
}

/* Auto retouch of the given pixels; the result is also the running edit's result when it has the slots' size. */
JNIEXPORT void JNICALL FN(autoRetouch)(JNIEnv *env, jclass c, jintArray px, jint w, jint h, jint mode, jint level) {
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    int *out = malloc((size_t) w * h * 4);
    smooth(p, out, w, h, mode + (w < h ? w : h) / 300, level, level / 3);
    memcpy(p, out, (size_t) w * h * 4);
    if (w == W && h == H && slot[2]) memcpy(slot[2], out, (size_t) w * h * 4);
    free(out);
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
}

/* Whether (x, y) lies in the focus: a circle (variant 0) or a horizontal band (variant 1). */
static int inside(int variant, int x, int y, int cx, int cy, float radius) {
    float d = variant == 1 ? fabsf((float) (y - cy)) : hypotf((float) (x - cx), (float) (y - cy));
    return d <= radius;
}

/* Slot 2 = mode's effect on slot 1 with the item (variant), the slider value 0..100 and a point. */
JNIEXPORT void JNICALL FN(procEdit)(JNIEnv *env, jclass c, jint mode, jint variant, jint value,
                                    jint cx, jint cy, jboolean invert) {
    if (!slot[1]) return;
    int *src = slot[1], *dst = slot[2], n = W * H, minSide = W < H ? W : H;
    int f[4];
    plainFace(W, H, f);
    if (cx < 0 || cy < 0) { cx = W / 2; cy = H / 2; }
    switch (mode) {
    case 3:  /* adjust: the item picks brightness, contrast or saturation */
        if (variant >= 0 && variant < 3) adjust[variant] = value;
        for (int i = 0; i < n; i++) {
            int p = src[i], r = R(p), g = G(p), b = B(p), gray;
            int lift = (adjust[0] - 50) * 2;
            float k = (adjust[1] + 50) / 100.f, s = adjust[2] / 50.f;
            r = (int) ((r + lift - 128) * k + 128); g = (int) ((g + lift - 128) * k + 128); b = (int) ((b + lift - 128) * k + 128);
            gray = (r * 30 + g * 59 + b * 11) / 100;
            dst[i] = pix(A(p), (int) (gray + (r - gray) * s), (int) (gray + (g - gray) * s), (int) (gray + (b - gray) * s));
        }
        break;
    case 4:  /* exposure: gain 1..2 */
        for (int i = 0; i < n; i++) {
            int p = src[i]; float k = 1 + value / 100.f;
            dst[i] = pix(A(p), (int) (R(p) * k), (int) (G(p) * k), (int) (B(p) * k));
        }
        break;
    case 5:  /* focus: blur outside the circle or band around the point (inside when inverted) */
    case 7:  /* splash: gray outside the circle around the point (inside when inverted) */
    {
        float radius = minSide * (value + 5) / 200.f;
        int *bl = NULL;
        if (mode == 5) { bl = malloc((size_t) n * 4); boxBlur(src, bl, W, H, 2 + minSide / 100); }
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int i = y * W + x, p = src[i];
                int in = inside(mode == 5 ? variant : 0, x, y, cx, cy, radius);
                if (in != (invert != 0)) { dst[i] = p; continue; }
                if (mode == 5) dst[i] = bl[i];
                else { int gray = (R(p) * 30 + G(p) * 59 + B(p) * 11) / 100; dst[i] = pix(A(p), gray, gray, gray); }
            }
        free(bl);
        break;
    }
    case 8:  /* whiten */
    case 22: /* skin whitening */
        smooth(src, dst, W, H, 0, 0, value * (mode == 8 ? 128 : 96) / 100);
        break;
    case 9:  /* blur */
        boxBlur(src, dst, W, H, value * minSide / 2000);
        break;
    case 20: /* auto retouch level 0..n */
        smooth(src, dst, W, H, 1 + minSide / 300, variant > 0 ? 30 * variant : 0, variant > 0 ? 10 * variant : 0);
        break;
    case 21: /* smooth */
        smooth(src, dst, W, H, 1 + minSide / 200, value, 0);
        break;
    case 23: /* reshape: narrows the face rectangle toward its centre line */
    {
        float k = value / 300.f, half = (f[2] - f[0]) / 2.f, fc = (f[0] + f[2]) / 2.f;
        memcpy(dst, src, (size_t) n * 4);
        for (int y = f[1]; y < f[3]; y++)
            for (int x = f[0]; x < f[2]; x++) {
                float dx = x - fc, t = 1 - fabsf(dx) / half;
                int sx = (int) (fc + dx * (1 + k * t));
                if (sx >= 0 && sx < W) dst[y * W + x] = src[y * W + sx];
            }
        break;
    }
    case 26: /* taller: stretches the lower half, squeezing the upper one */
    {
        int split = H / 2, lower = (int) ((H - split) * (1 + value / 200.f));
        if (lower > H * 9 / 10) lower = H * 9 / 10;
        int upper = H - lower;
        for (int y = 0; y < H; y++) {
            int sy = y < upper ? y * split / upper : split + (y - upper) * (H - split) / lower;
            if (sy >= H) sy = H - 1;
            memcpy(dst + (size_t) y * W, src + (size_t) sy * W, (size_t) W * 4);
        }
        break;
    }
    default:
        copySlot(2, 1);
    }
}

/* One step on slot 2 at (x, y), undoable: slim (24) narrows the band around x, blemish (25) blurs a spot. */
JNIEXPORT void JNICALL FN(procStep)(JNIEnv *env, jclass c, jint mode, jint x, jint y, jint level) {
    if (!slot[2]) return;
    if (!undoBuf) undoBuf = malloc((size_t) W * H * 4);
    memcpy(undoBuf, slot[2], (size_t) W * H * 4);
    hasUndo = 1;
    int *src = undoBuf, *dst = slot[2], minSide = W < H ? W : H;
    if (mode == 24) {
        float band = W / 4.f, k = level / 200.f;
        for (int yy = 0; yy < H; yy++)
            for (int xx = 0; xx < W; xx++) {
                float dx = xx - x;
                if (fabsf(dx) >= band) continue;
                int sx = (int) (x + dx * (1 + k * (1 - fabsf(dx) / band)));
                if (sx >= 0 && sx < W) dst[yy * W + xx] = src[yy * W + sx];
            }
    } else if (mode == 25) {
        int r = 2 + level * minSide / 1000;
        int *bl = malloc((size_t) W * H * 4);
        boxBlur(src, bl, W, H, r / 2 + 1);
        for (int yy = y - r; yy <= y + r; yy++)
            for (int xx = x - r; xx <= x + r; xx++)
                if (xx >= 0 && yy >= 0 && xx < W && yy < H && (xx - x) * (xx - x) + (yy - y) * (yy - y) <= r * r)
                    dst[yy * W + xx] = bl[yy * W + xx];
        free(bl);
    }
}

/* Restores slot 2 from before the last step; false when there is none. */
JNIEXPORT jboolean JNICALL FN(undoEdit)(JNIEnv *env, jclass c) {
    if (!hasUndo) return JNI_FALSE;
    memcpy(slot[2], undoBuf, (size_t) W * H * 4);
    hasUndo = 0;
    return JNI_TRUE;
}

/* Crops every slot to the rectangle. */
JNIEXPORT void JNICALL FN(cropPhoto)(JNIEnv *env, jclass c, jint l, jint t, jint r, jint b) {
    l = l < 0 ? 0 : l; t = t < 0 ? 0 : t; r = r > W ? W : r; b = b > H ? H : b;
    if (!slot[0] || r <= l || b <= t) return;
    int nw = r - l, nh = b - t;
    for (int i = 0; i < 3; i++) {
        int *o = malloc((size_t) nw * nh * 4);
        for (int y = 0; y < nh; y++) memcpy(o + (size_t) y * nw, slot[i] + (size_t) (y + t) * W + l, (size_t) nw * 4);
        free(slot[i]); slot[i] = o;
    }
    W = nw; H = nh; free(undoBuf); undoBuf = NULL; hasUndo = 0;
}

/* Mirrors every slot horizontally when flip is set, then turns it clockwise by turns quarters. */
JNIEXPORT void JNICALL FN(rotatePhoto)(JNIEnv *env, jclass c, jint turns, jboolean flip) {
    if (!slot[0]) return;
    int w = W, h = H;
    for (int i = 0; i < 3; i++) {
        int *p = slot[i];
        w = W; h = H;
        if (flip)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w / 2; x++) { int t = p[y * w + x]; p[y * w + x] = p[y * w + w - 1 - x]; p[y * w + w - 1 - x] = t; }
        for (int q = 0; q < (turns & 3); q++) {
            int *o = malloc((size_t) w * h * 4);
            /* new size h x w: dest (X, Y) takes src (Y, h - 1 - X) */
            for (int Y = 0; Y < w; Y++)
                for (int X = 0; X < h; X++) o[Y * h + X] = p[(h - 1 - X) * w + Y];
            free(p); p = o;
            int t = w; w = h; h = t;
        }
        slot[i] = p;
    }
    W = w; H = h; free(undoBuf); undoBuf = NULL; hasUndo = 0;
}

JNIEXPORT void JNICALL FN(setCacheFolder)(JNIEnv *env, jclass c, jstring dir) {
    const char *s = (*env)->GetStringUTFChars(env, dir, NULL);
    strncpy(cacheFolder, s, sizeof cacheFolder - 1);
    (*env)->ReleaseStringUTFChars(env, dir, s);
}

JNIEXPORT void JNICALL FN(exit)(JNIEnv *env, jclass c) {
    freeSlots();
    free(deco); deco = NULL; decoW = decoH = 0;
}

JNIEXPORT void JNICALL FN(onStartCamera)(JNIEnv *env, jclass c, jint facy) { cameraFacy = facy; }

JNIEXPORT void JNICALL FN(onEndCamera)(JNIEnv *env, jclass c) {
    cameraFacy = -1;
    free(deco); deco = NULL; decoW = decoH = 0;
    facyVideo[0] = 0;
}

/* Kept as state only: the stand-in plays no video. */
JNIEXPORT void JNICALL FN(setFacyVideo)(JNIEnv *env, jclass c, jstring path) {
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(facyVideo, s, sizeof facyVideo - 1);
    (*env)->ReleaseStringUTFChars(env, path, s);
}

/* The deco drawn over faces; size 0 clears it. */
JNIEXPORT void JNICALL FN(setFacyDeco)(JNIEnv *env, jclass c, jintArray px, jint w, jint h) {
    free(deco); deco = NULL; decoW = decoH = 0;
    if (w <= 0 || h <= 0) return;
    deco = malloc((size_t) w * h * 4);
    (*env)->GetIntArrayRegion(env, px, 0, w * h, deco);
    decoW = w; decoH = h;
}

/* Alpha-blends the deco over the plain face of the image, widened like a sticker item. */
JNIEXPORT void JNICALL FN(drawFacyOnImage)(JNIEnv *env, jclass c, jintArray px, jint w, jint h) {
    if (!deco) return;
    int f[4];
    plainFace(w, h, f);
    int fh = f[3] - f[1], x1 = f[0] - fh / 6, y1 = f[1] - fh / 2, dw = f[2] - f[0] + fh / 3, dh = fh + fh / 2;
    jint *p = (*env)->GetIntArrayElements(env, px, NULL);
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            int X = x1 + x, Y = y1 + y;
            if (X < 0 || Y < 0 || X >= w || Y >= h) continue;
            int d = deco[(y * decoH / dh) * decoW + x * decoW / dw], a = A(d), s = p[Y * w + X];
            p[Y * w + X] = pix(A(s), (R(d) * a + R(s) * (255 - a)) / 255, (G(d) * a + G(s) * (255 - a)) / 255,
                               (B(d) * a + B(s) * (255 - a)) / 255);
        }
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
}
