/*
 * Exposes the native FacyCam image library to Java as static calls. Pixels move one row at a time
 * as ARGB ints into three slots that init sizes. An edit works on slot 2 from slot 1:
 * onStartEditor copies slot 1 into slot 2, procEdit or procStep change slot 2, and onEndEditor
 * commits the change or drops it. So init comes first, rows are loaded with setRowPixels before
 * any editing, and getRowPixels reads results back.
 */
package com.sytetra.android.FacyCam;

/**
 * JNI bridge of libFacyCam. Pixels cross as ARGB ints. Slots: 0 = photo as loaded, 1 = photo when
 * an edit mode starts, 2 = the running edit's result.
 */
public class NativeFunc {
    static {
        // Runs once, when the class is first initialised. If the library cannot be found, the
        // error surfaces at the first use of any native method.
        System.loadLibrary("FacyCam");
    }

    /** Sizes the three slots. */
    public static native void init(int width, int height);

    /** Rows written to slot 0 also seed slots 1 and 2. */
    public static native void setRowPixels(int slot, int y, int[] row);

    /**
     * Reads row y of the slot into row; the counterpart of setRowPixels.
     */
    public static native void getRowPixels(int slot, int y, int[] row);

    /** Slot 2 starts as slot 1. */
    public static native void onStartEditor(int mode);

    /** 1 commits slot 2 into slot 1, 0 drops it. */
    public static native void onEndEditor(int ok);

    /** Fills left, top, right, bottom per face and returns the count (at most max). */
    public static native int facialDetect(float[] rects, int max);

    /** Smooths slot src into slot 1; mode 1 also brightens. */
    public static native void procBeautySkin(int src, int mode, int level);

    public static native void setCacheFolder(String folder);

    public static native void exit();

    public static native void onStartCamera(int facy);

    public static native void onEndCamera();

    public static native void setFacyVideo(String path);

    public static native void setFacyDeco(int[] pixels, int width, int height);

    public static native void drawFacyOnImage(int[] pixels, int width, int height);

    /** Auto retouch in place; the result is also slot 2 when it has the slots' size. */
    public static native void autoRetouch(int[] pixels, int width, int height, int mode, int level);

    /** Slot 2 = the mode's effect on slot 1 (point -1 = centre). */
    public static native void procEdit(int mode, int variant, int value, int x, int y, boolean invert);

    /** One undoable step of slim (24) or blemish (25) on slot 2 at the point. */
    public static native void procStep(int mode, int x, int y, int level);

    /** Undoes the last step; false when there is none. */
    public static native boolean undoEdit();

    /** Crops every slot. */
    public static native void cropPhoto(int left, int top, int right, int bottom);

    /** Mirrors every slot when flip is set, then turns it clockwise by quarter turns. */
    public static native void rotatePhoto(int turns, boolean flip);
}
