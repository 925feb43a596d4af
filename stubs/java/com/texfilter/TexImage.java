// Stand-in for the GL texture filter library's image: takes the camera's preview frames and applies the current filter to them, no GL.
package com.texfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

public class TexImage {
    private final TexRenderer renderer = new TexRenderer();
    private TexFilter filter = new TexFilter();

    public TexImage(Context context) {
    }

    /** The view the frames are shown in; it renders when a frame comes. */
    public void setGLSurfaceView(GLSurfaceView view) {
        renderer.surfaceView = view;
        view.setRenderer(renderer);
    }

    public void setOnSizeChangedListener(TexRenderer.OnSizeChangedListener listener) {
        renderer.setOnSizeChangedListener(listener);
    }

    public void setFilter(TexFilter filter) {
        this.filter = filter;
    }

    public TexFilter getFilter() {
        return filter;
    }

    /** Takes the opened camera's preview frames from now on. */
    public void setUpCamera(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        renderer.setPreviewSize(size.width, size.height);
        camera.setPreviewCallback(renderer);
    }

    /** The latest preview frame with the current filter applied, or null before a frame came. */
    public Bitmap getFilteredFrame() {
        Bitmap frame = renderer.getFrameBitmap();
        return frame == null ? null : filter.applyTo(frame);
    }
}
