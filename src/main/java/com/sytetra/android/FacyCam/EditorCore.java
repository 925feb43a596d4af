/*
 * Runs one edit mode at a time on MEditorView's photo, using numbered native photo slots. Pixel
 * modes let NativeFunc work and then read slot 2 into the photo. Filter modes 60-62 and decor
 * modes 42/43 always start from slot 1, draw in Java and write the result to slot 2, so each
 * slider change starts again from slot 1 instead of stacking. start only stores the mode and its
 * settings; every setter after it renders again. Every render or step is wrapped in the listener's
 * onEditBegin/onEditEnd pair and ends with a redraw.
 */
package com.sytetra.android.FacyCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.sytetra.android.FacyCam.libapi.ResMgr;
import com.texfilter.TexFilter;

/**
 * Runs the edit modes on the editor's photo. Pixel modes go through NativeFunc into slot 2, the
 * filter (60-62), frame (42) and flare (43) modes are drawn in Java over slot 1 and stored into
 * slot 2; the photo then shows slot 2, so Done (slot 2 into slot 1) and Cancel (slot 1 back) hold.
 */
public class EditorCore {
    public interface Listener {
        void onEditBegin();

        void onEditEnd();
    }

    private final MEditorView view;
    private Listener listener = null;
    /**
     * mode is -1 when no edit is running; render matches no case then and only calls the listener
     * pair and redraws.
     */
    private int mode = -1;
    private int variant = -1;
    /**
     * The slider value, 0 to 100 by its use as a percentage opacity in drawDecor.
     */
    private int value = 50;
    private boolean invert = false;
    // point of the point modes in photo pixels, -1 = the centre
    private int pointX = -1, pointY = -1;
    private String itemLabel = null, itemPath = null;

    public EditorCore(MEditorView aview) {
        view = aview;
    }

    public void setListener(Listener alistener) {
        listener = alistener;
    }

    /**
     * This does not render, so the caller must render after start.
     */
    public void start(int amode, int stage, int avalue) {
        mode = amode;
        variant = stage;
        value = avalue;
        invert = false;
        pointX = pointY = -1;
        itemLabel = itemPath = null;
    }

    /** The item picked from the list (its label names a filter's lookup image). */
    public void setItem(String label, String path) {
        itemLabel = label;
        itemPath = path;
    }

    public void setVariant(int avariant) {
        setVariant(avariant, value);
    }

    public void setVariant(int avariant, int avalue) {
        variant = avariant;
        value = avalue;
        render();
    }

    public void setValue(int avalue) {
        value = avalue;
        render();
    }

    public void setPoint(int x, int y) {
        pointX = x;
        pointY = y;
        render();
    }

    /** Focus and splash: swaps the sharp/coloured area with the rest. */
    public boolean toggleInvert() {
        invert = !invert;
        render();
        return invert;
    }

    /** Slim and blemish: one undoable step at the point. */
    public void step(int x, int y) {
        begin();
        // Mode 25 uses the slider value for each step, and every other step mode uses 30.
        NativeFunc.procStep(mode, x, y, mode == 25 ? value : 30);
        BeautyEditor.nativeGetPhoto(view.photo, 2);
        end();
    }

    public boolean undo() {
        // The photo is read back only when the native side really undid a step, but the view is
        // redrawn either way.
        boolean done = NativeFunc.undoEdit();
        if (done)
            BeautyEditor.nativeGetPhoto(view.photo, 2);
        view.invalidate();
        return done;
    }

    /** Restarts the running edit from slot 1. */
    public void reset() {
        // The native editor for the mode is started again, which puts slot 1 back into the working
        // slot that is then shown.
        NativeFunc.onStartEditor(mode);
        BeautyEditor.nativeGetPhoto(view.photo, 2);
        view.invalidate();
    }

    public void render() {
        Bitmap photo = view.photo;
        if (photo == null)
            return;
        begin();
        switch (mode) {
            // These modes are done entirely in native code, with the point (-1 meaning the centre)
            // and the invert flag passed on as they are.
            case 3: case 4: case 5: case 7: case 8: case 9:
            case 20: case 21: case 22: case 23: case 26:
                NativeFunc.procEdit(mode, variant, value, pointX, pointY, invert);
                BeautyEditor.nativeGetPhoto(photo, 2);
                break;
            case 60: case 61: case 62:
                // Starting from slot 1 on every render keeps filters from piling up as the user
                // moves through the list.
                BeautyEditor.nativeGetPhoto(photo, 1);
                // item 0 is the photo itself; the others name a lookup image after their label
                if (variant > 0 && itemLabel != null) {
                    // A label Foo under mode 61 gives the lookup path texfilter_beauty2/Foo.png.
                    String folder = mode == 60 ? "texfilter_beauty1" : (mode == 61 ? "texfilter_beauty2" : "texfilter_insta");
                    TexFilter filter = TexHelper.getLookupFilter(String.format("%s/%s.png", folder, itemLabel));
                    // When no lookup image is found, the plain slot-1 photo is stored into slot 2,
                    // which shows no filter.
                    if (filter != null)
                        TexHelper.applyFilterOnImage(filter, photo);
                }
                BeautyEditor.nativeSetPhoto(photo, 2);
                break;
            case 42: case 43:
                BeautyEditor.nativeGetPhoto(photo, 1);
                // item 0 is none
                if (variant > 0 && itemPath != null)
                    drawDecor(photo);
                BeautyEditor.nativeSetPhoto(photo, 2);
                break;
        }
        end();
    }

    /** A frame covers the photo's border, a flare the whole photo at the slider's opacity. */
    private void drawDecor(Bitmap photo) {
        Bitmap decor = ResMgr.getBitmapPath(itemPath, 1);
        if (decor == null)
            return;
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect dst = new Rect(0, 0, photo.getWidth(), photo.getHeight());
        if (mode == 42) {
            // The frame covers a border of 6% of the shorter side: on a 4000x3000 photo the inner
            // 180 px margin on each side is drawn and the middle is left clear.
            float inset = Math.min(photo.getWidth(), photo.getHeight()) * 0.06f;
            RectF inner = new RectF(dst);
            inner.inset(inset, inset);
            canvas.save();
            // clipOutRect needs API 26 or later.
            canvas.clipOutRect(inner);
            canvas.drawBitmap(decor, null, dst, paint);
            canvas.restore();
        } else {
            // The slider maps 0-100 to alpha 0-255, so 50 gives 50 * 255 / 100 = 127 in integer
            // division.
            paint.setAlpha(value * 255 / 100);
            canvas.drawBitmap(decor, null, dst, paint);
        }
        // The decor bitmap is loaded again on each render, so it is recycled right after drawing.
        decor.recycle();
    }

    private void begin() {
        if (listener != null)
            listener.onEditBegin();
    }

    private void end() {
        if (listener != null)
            listener.onEditEnd();
        // Every edit ends with a redraw, even when there is no listener.
        view.invalidate();
    }
}
