// Stand-in for the GL texture filter library's renderer: keeps the latest camera frame and its size, draws no GL.
package com.texfilter;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TexRenderer implements GLSurfaceView.Renderer, Camera.PreviewCallback {

    public interface OnSizeChangedListener {
        void onSizeChanged(int prevWidth, int prevHeight);
    }

    private OnSizeChangedListener sizeListener = null;
    GLSurfaceView surfaceView = null;
    private byte[] frame = null;
    private int frameWidth = 0;
    private int frameHeight = 0;

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeListener = listener;
    }

    /** Frames come in this size from now on; a new size goes to the listener. */
    public synchronized void setPreviewSize(int width, int height) {
        if (width != frameWidth || height != frameHeight) {
            frameWidth = width;
            frameHeight = height;
            frame = null;
            if (sizeListener != null) {
                sizeListener.onSizeChanged(width, height);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            frame = data;
        }
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    /** The latest NV21 frame as an ARGB bitmap, or null before a whole frame came. */
    public synchronized Bitmap getFrameBitmap() {
        int w = frameWidth, h = frameHeight;
        if (frame == null || w == 0 || frame.length < w * h * 3 / 2) {
            return null;
        }
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = frame[y * w + x] & 0xFF;
                int uv = w * h + (y >> 1) * w + (x & ~1);
                int v = (frame[uv] & 0xFF) - 128;
                int u = (frame[uv + 1] & 0xFF) - 128;
                int r = TexFilter.clamp(lum + (1436 * v >> 10));
                int g = TexFilter.clamp(lum - (352 * u + 731 * v >> 10));
                int b = TexFilter.clamp(lum + (1815 * u >> 10));
                argb[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // No GL in this stand-in: the surface shows nothing, frames are read through getFrameBitmap.
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
