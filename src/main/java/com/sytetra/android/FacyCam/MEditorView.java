/*
 * Shows the editor's photo through photoMatrix (photo pixels to view pixels), which fits the photo
 * with the pending rotation and mirror, then zoom and pan. The items follow that matrix on every
 * change. startEdit chooses the touch mode for each edit mode and starts EditorCore. selectItem
 * and the slider pass list choices on, and finishEdit ends the mode: crop and rotate are applied
 * in native code only there, after which a new photo bitmap is read from slot 1. Touches arrive in
 * window coordinates from the activity and go to items, point edits, crop drag or pan/zoom by
 * etMode. The native slots are numbered 1 and 2.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.AppUtil;

/**
 * The editor's photo view: owns the photo, draws it fitted with pan and zoom, the sticker items and
 * the star effect, and runs each edit mode through EditorCore. Touch modes (setEtMode): 0 pans and
 * zooms, 1 works the sticker items, 2 applies point edits, 3 moves the crop frame.
 */
public class MEditorView extends View {
    /**
     * This is replaced (and the old bitmap recycled) when a crop or rotation ends.
     */
    public Bitmap photo = null;
    public int faceCount = 0;
    /**
     * The face rectangles are in photo pixels; showEffect reads the first face from the first four
     * values.
     */
    public float[] faceRects = null;

    private final EditorCore editor;
    private final ItemController itemController;
    private TwinkleAnim twinkle = null;
    private Bitmap[] animBitmaps = null;
    private ImageView hintView = null;
    private final Matrix photoMatrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint cropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When set, onDraw shows the photo alone, without the crop frame, items or stars.
     */
    private boolean skipDraw = false;
    private int etMode = 0;
    /**
     * editMode is the running edit mode, or -1 when none is running.
     */
    private int editMode = -1;
    private int selectedIndex = -1;
    // mode 3: brightness, contrast, saturation
    private final int[] adjustValues = {50, 50, 50};
    // pan and zoom
    private float zoom = 1f, panX = 0, panY = 0, startZoom = 1f, startSpacing = 1f, lastX, lastY;
    /**
     * touchState is 0 for no touch, 1 for a one-finger pan and 2 for a two-finger zoom.
     */
    private int touchState = 0;
    // mode 2: pending quarter turns (clockwise) after a horizontal mirror
    private int turns = 0;
    private boolean flipped = false;
    // mode 1: crop frame in photo pixels and its aspect item (free, 1:1, 4:3)
    private RectF cropRect = null;
    private final float[] cropAspects = {0f, 1f, 4f / 3f};

    public MEditorView(Context context) {
        super(context);
        editor = new EditorCore(this);
        itemController = new ItemController(this);
        cropPaint.setStyle(Paint.Style.STROKE);
        cropPaint.setStrokeWidth(4);
        cropPaint.setColor(Color.WHITE);
    }

    public static boolean isModeFilter(int mode) {
        return mode == 60 || mode == 61 || mode == 62;
    }

    public EditorCore getEditor() {
        return editor;
    }

    /** Photo pixels to view pixels. */
    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    public void setListener(EditorCore.Listener listener) {
        editor.setListener(listener);
    }

    public void setAnimBitmaps(Bitmap[] bitmaps) {
        animBitmaps = bitmaps;
    }

    public void setEtMode(int mode) {
        etMode = mode;
        touchState = 0;
    }

    public void setSkipDraw(boolean skip) {
        skipDraw = skip;
        invalidate();
    }

    public void setHintView(ImageView view) {
        hintView = view;
        hintView.setVisibility(View.GONE);
    }

    public void setPhoto(Bitmap bitmap) {
        // Items belong to the old photo, so they are dropped before the new one is shown at zoom 1
        // with no pan.
        itemController.clearItems();
        photo = bitmap;
        zoom = 1f;
        panX = panY = 0;
        faceCount = 0;
        refreshMatrix();
        invalidate();
    }

    /** Called from any thread. */
    public void setFaces(int count, float[] rects) {
        faceCount = count;
        faceRects = rects;
        // postInvalidate is used so that a call from a worker thread is safe for the view.
        postInvalidate();
    }

    /** Stars over the faces (mode 20 with faces) or over the whole photo. */
    public void showEffect(int mode) {
        if (photo == null || animBitmaps == null)
            return;
        RectF box = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        // Only the first face is used when there are several.
        if (mode == 20 && faceCount > 0 && faceRects != null)
            box.set(faceRects[0], faceRects[1], faceRects[2], faceRects[3]);
        // The box is mapped from photo pixels to the view, where the stars are drawn.
        photoMatrix.mapRect(box);
        // Nothing is shown for a box smaller than one view pixel, for example when the view is not
        // laid out yet.
        if (box.width() < 1 || box.height() < 1)
            return;
        twinkle = new TwinkleAnim(getContext());
        twinkle.setBitmaps(animBitmaps);
        // Fifteen stars are placed within the box.
        twinkle.init(15, box);
        invalidate();
    }

    public void showHelp() {
        String[] tips = {"Hold the compare button to see the original photo",
                "Drag an item to move it, use two fingers to scale and turn it, tap its red corner to delete it",
                "Touch the photo where the effect goes", "Drag the frame to choose the part to keep"};
        // The tips are indexed by etMode, so each of the touch modes 0 to 3 has its own tip.
        BeautyEditor.showTipsDialog(tips[etMode], R.drawable.editor_tips);
    }

    public void startEdit(int mode, int stage) {
        editMode = mode;
        selectedIndex = stage;
        editor.start(mode, stage, BeautyEditor.instance.getSeekValue(0));
        adjustValues[0] = adjustValues[1] = adjustValues[2] = 50;
        turns = 0;
        flipped = false;
        if (mode == 1) {
            // A stage of -1 falls back to item 0, which keeps the photo's aspect.
            cropRect = cropFrame(Math.max(stage, 0));
        }
        if (mode == 40 || mode == 45) {
            // The current items are kept first, so that Cancel can bring them back.
            itemController.keepItems();
            itemController.startGesture(mode, Math.max(stage, 0));
            setEtMode(1);
        } else if (mode == 5 || mode == 7 || mode == 24 || mode == 25) {
            setEtMode(2);
        } else {
            setEtMode(mode == 1 ? 3 : 0);
        }
        if (hintView != null)
            hintView.setVisibility(etMode >= 2 ? View.VISIBLE : View.GONE);
        editor.render();
    }

    public void selectItem(BeautyEditor.EditItem item) {
        selectedIndex = item.index;
        switch (editMode) {
            case 40: case 45:
                itemController.applyOption(item);
                BeautyEditor.instance.toggleStickerPanel(item.index);
                break;
            case 1:
                cropRect = cropFrame(item.index);
                invalidate();
                break;
            case 2:
                // left, right, mirror, flip: kept as turns after a mirror
                if (item.index == 0) {
                    // Adding three quarter turns clockwise is the same as one turn
                    // counter-clockwise.
                    turns = (turns + 3) % 4;
                } else if (item.index == 1) {
                    turns = (turns + 1) % 4;
                } else {
                    flipped = !flipped;
                    // fitMatrix mirrors before it turns, so a new mirror after t turns equals a
                    // mirror followed by -t turns; for example, t = 1 becomes 3. A vertical flip
                    // is a mirror plus 180 degrees, which gives (6 - t) % 4.
                    turns = ((item.index == 2 ? 4 : 6) - turns) % 4;
                }
                refreshMatrix();
                invalidate();
                break;
            case 4: case 7: case 8: case 9: case 21: case 22: case 23: case 24: case 25: case 26:
                // the help items: help, then reset
                if (item.index == 0) {
                    showHelp();
                } else {
                    editor.reset();
                    if (editMode == 24 || editMode == 25)
                        BeautyEditor.instance.setExtraButtonState(editMode == 24 ? 1 : 2, false);
                }
                break;
            case 3:
                // The slider jumps to the value kept for the chosen adjustment before it is
                // rendered.
                BeautyEditor.instance.setSeekProgress(1, adjustValues[item.index]);
                editor.setVariant(item.index, adjustValues[item.index]);
                break;
            default:
                // For list modes such as filters and decor, the label and path must be set before
                // setVariant renders.
                editor.setItem(item.label, item.path);
                editor.setVariant(item.index);
        }
    }

    public void onValueChanged(int value) {
        if (editMode == 3 && selectedIndex >= 0 && selectedIndex < 3)
            adjustValues[selectedIndex] = value;
        editor.setValue(value);
    }

    public void onValueCommitted(int value) {
        onValueChanged(value);
    }

    /** Button 1 in mode 24 and button 2 in mode 25 undo; button 2 in modes 5 and 7 swaps the areas. */
    public void onExtraButton(int button) {
        if ((editMode == 24 && button == 1) || (editMode == 25 && button == 2)) {
            editor.undo();
            BeautyEditor.instance.setExtraButtonState(button, false);
        } else if ((editMode == 5 || editMode == 7) && button == 2) {
            BeautyEditor.instance.setExtraButtonState(2, !editor.toggleInvert());
        }
    }

    public void addSticker(String path) {
        itemController.addPathItem(path);
    }

    /**
     * Ends the edit mode. Stickers stay on Done; Cancel drops those added in the mode. Crop, rotate and taller end their
     * native edit here (exitEditMode leaves it open): the geometry goes into every slot first.
     */
    public void finishEdit(boolean ok) {
        if (editMode == 40 || editMode == 45) {
            if (ok)
                itemController.deselect(true);
            else itemController.restoreKeptItems();
        }
        if (editMode == 1 || editMode == 2 || editMode == 26) {
            // The sizes start as those of the current photo; for an unchanged photo they are not
            // used.
            int width = photo.getWidth(), height = photo.getHeight(), left = 0, top = 0;
            boolean resized = false;
            if (ok && editMode == 1 && cropRect != null) {
                // The crop is rounded to whole photo pixels; width and height are taken from the
                // rounded corners so that the new bitmap matches the native crop.
                left = Math.round(cropRect.left);
                top = Math.round(cropRect.top);
                width = Math.round(cropRect.right) - left;
                height = Math.round(cropRect.bottom) - top;
                NativeFunc.cropPhoto(left, top, left + width, top + height);
                resized = true;
            } else if (ok && editMode == 2 && (turns != 0 || flipped)) {
                NativeFunc.rotatePhoto(turns, flipped);
                // An odd number of quarter turns swaps the width and the height: 4000x3000 becomes
                // 3000x4000.
                if (turns % 2 == 1) {
                    width = photo.getHeight();
                    height = photo.getWidth();
                }
                resized = true;
            }
            // The native edit is closed after any geometry change, with 1 to keep the result or 0
            // to drop it.
            NativeFunc.onEndEditor(ok ? 1 : 0);
            if (resized) {
                Bitmap old = photo;
                // A bitmap of the new size is made, slot 1 is read into it and only then is the
                // old photo recycled.
                photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                BeautyEditor.nativeGetPhoto(photo, 1);
                old.recycle();
                // the items stay on the content: they follow on from the old view of the new photo
                turns = 0;
                flipped = false;
                // Moving the matrix by the crop corner keeps the cropped content where it was on
                // screen, so the items can follow the content into the new photo.
                if (editMode == 1)
                    photoMatrix.preTranslate(left, top);
                else fitMatrix();
                itemController.startGesture(-1, -1);
            }
        }
        editMode = -1;
        selectedIndex = -1;
        turns = 0;
        flipped = false;
        cropRect = null;
        // The editor is reset to no mode, with the slider value back at 50.
        editor.start(-1, -1, 50);
        setEtMode(0);
        if (hintView != null)
            hintView.setVisibility(View.GONE);
        // This refits the new or unchanged photo with turns reset, and the items move with it.
        refreshMatrix();
        invalidate();
    }

    /** Draws the sticker items into the photo (and slot 1) and drops them. */
    public void prepareSave() {
        if (photo == null)
            return;
        Canvas canvas = new Canvas(photo);
        // The items are drawn in photo pixels, not screen ones, so they land at full resolution.
        itemController.drawInPhotoSpace(canvas);
        itemController.clearItems();
        // Slot 1 gets the photo with the stickers drawn in, so that later edits start from it.
        BeautyEditor.nativeSetPhoto(photo, 1);
    }

    public void release() {
        itemController.clearItems();
        twinkle = null;
        editMode = -1;
        setEtMode(0);
        invalidate();
    }

    /** Touches from the activity, in window coordinates. */
    public void handleTouch(MotionEvent event) {
        if (photo == null)
            return;
        int[] loc = new int[2];
        // Activity touches are in window coordinates, so they are shifted by the view's place in
        // the window.
        getLocationInWindow(loc);
        // A copy is shifted, so the activity's own event is left unchanged; the copy is recycled
        // below.
        MotionEvent ev = MotionEvent.obtain(event);
        ev.offsetLocation(-loc[0], -loc[1]);
        if (etMode == 1) {
            itemController.onTouch(ev);
        } else if (etMode == 2) {
            pointTouch(ev);
        } else if (etMode == 3) {
            cropTouch(ev);
        } else {
            panZoom(ev);
        }
        ev.recycle();
        invalidate();
    }

    private void pointTouch(MotionEvent ev) {
        float[] pt = {ev.getX(), ev.getY()};
        Matrix inverse = new Matrix();
        // The inverse matrix turns the touch into photo pixels, so zoom and pan do not move the
        // edit point.
        photoMatrix.invert(inverse);
        inverse.mapPoints(pt);
        int action = ev.getActionMasked();
        // Slim and blemish make one undoable step when the finger lifts; the other point modes
        // follow the finger while it moves.
        if (editMode == 24 || editMode == 25) {
            if (action == MotionEvent.ACTION_UP) {
                editor.step((int) pt[0], (int) pt[1]);
                BeautyEditor.instance.setExtraButtonState(editMode == 24 ? 1 : 2, true);
            }
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            editor.setPoint((int) pt[0], (int) pt[1]);
        }
    }

    private void cropTouch(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && cropRect != null) {
            // mapRadius(1) gives the view pixels for each photo pixel, which turns the finger's
            // move back into photo pixels.
            float scale = photoMatrix.mapRadius(1f);
            float dx = (ev.getX() - lastX) / scale, dy = (ev.getY() - lastY) / scale;
            // The move is clamped so the frame stays inside the photo: with left at 10, a move of
            // -30 becomes -10.
            dx = Math.max(-cropRect.left, Math.min(photo.getWidth() - cropRect.right, dx));
            dy = Math.max(-cropRect.top, Math.min(photo.getHeight() - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
        }
        // The last point is stored on every event, including DOWN, so the first move is measured
        // from the touch point.
        lastX = ev.getX();
        lastY = ev.getY();
    }

    private void panZoom(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchState = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchState = 2;
                // The pinch is measured from the spacing and zoom at the moment the second finger
                // goes down.
                startSpacing = AppUtil.spacing(ev);
                startZoom = zoom;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == 1) {
                    panX += ev.getX() - lastX;
                    panY += ev.getY() - lastY;
                } else if (touchState == 2) {
                    float spacing = AppUtil.spacing(ev);
                    // Spacings of 10 px or less are ignored, to avoid jumps from near-zero values;
                    // the zoom stays between 1 and 5, so 150 px growing to 300 px at zoom 1 gives
                    // 2.
                    if (spacing > 10f && startSpacing > 10f)
                        zoom = Math.max(1f, Math.min(5f, startZoom * spacing / startSpacing));
                }
                refreshMatrix();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchState = 0;
        }
        // The last point is stored after every event so that the next pan moves by the difference.
        lastX = ev.getX();
        lastY = ev.getY();
    }

    /** The largest centred frame of the item's aspect, 90 % in size (item 0 keeps the photo's). */
    private RectF cropFrame(int item) {
        float pw = photo.getWidth(), ph = photo.getHeight();
        // For a 4000x3000 photo, item 0 keeps 4/3 and gives a 3600x2700 frame, while item 1 (1:1)
        // gives 2700x2700 at (650, 150, 3350, 2850).
        float aspect = (item > 0 && item < cropAspects.length) ? cropAspects[item] : pw / ph;
        float width = Math.min(pw, ph * aspect) * 0.9f, height = width / aspect;
        return new RectF((pw - width) / 2, (ph - height) / 2, (pw + width) / 2, (ph + height) / 2);
    }

    /** Fits the photo (with the pending turns and mirror) in the view, zoomed and panned; the items follow. */
    private void refreshMatrix() {
        fitMatrix();
        itemController.applyMatrix(photoMatrix);
    }

    private void fitMatrix() {
        photoMatrix.reset();
        // The matrix stays as identity until the photo and a laid-out view size exist;
        // onSizeChanged refits later.
        if (photo != null && getWidth() > 0 && getHeight() > 0) {
            float pw = photo.getWidth(), ph = photo.getHeight();
            // The photo is centred on the origin first, so the mirror and the turns happen about
            // its middle.
            photoMatrix.postTranslate(-pw / 2, -ph / 2);
            if (flipped)
                photoMatrix.postScale(-1, 1);
            photoMatrix.postRotate(turns * 90);
            // After an odd number of turns the photo is fitted with its sides swapped: 4000x3000
            // with one turn in a 1080x1920 view gives a scale of min(1080/3000, 1920/4000) = 0.36
            // before zoom.
            float rw = (turns % 2 == 0) ? pw : ph, rh = (turns % 2 == 0) ? ph : pw;
            float scale = Math.min(getWidth() / rw, getHeight() / rh) * zoom;
            photoMatrix.postScale(scale, scale);
            // The pan is added in view pixels after scaling, so it does not change with zoom.
            photoMatrix.postTranslate(getWidth() / 2f + panX, getHeight() / 2f + panY);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so the matrix is rebuilt on each size change.
        refreshMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photo == null || photo.isRecycled())
            return;
        canvas.drawBitmap(photo, photoMatrix, paint);
        // With skipDraw set, only the photo is drawn.
        if (skipDraw)
            return;
        if (etMode == 3 && cropRect != null) {
            RectF frame = new RectF(cropRect);
            // The crop frame is kept in photo pixels and mapped to the view each time it is drawn,
            // so it follows pan and zoom.
            photoMatrix.mapRect(frame);
            canvas.drawRect(frame, cropPaint);
        }
        itemController.drawItems(canvas);
        if (twinkle != null) {
            twinkle.draw(canvas);
            // While the stars are running, the view redraws about every 33 ms, which is roughly 30
            // frames a second, and it drops the animation once it has finished.
            if (twinkle.isFinished())
                twinkle = null;
            else postInvalidateDelayed(33);
        }
    }
}
