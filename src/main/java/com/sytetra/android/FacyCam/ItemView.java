/*
 * Holds one sticker item: a bitmap drawn in a screen rectangle and turned about its centre. It
 * tracks the touch gestures that move, pinch-scale and turn it, and it can follow the photo matrix
 * as the photo pans, zooms or turns. Gestures work from a snapshot (baseRect, baseRotation, touch
 * start) taken by hitTest or endTransform, so every move or scale is applied to that snapshot and
 * not added up step by step. Hit tests undo the item's rotation so they can be checked against the
 * unturned rectangle.
 */
package com.sytetra.android.FacyCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One sticker item over the editor: a bitmap in a screen rectangle turned about its centre. When
 * selected it shows its border, the delete corner (top-left) and the resize corner (bottom-right).
 */
public class ItemView {
    private Bitmap bitmap = null;
    /**
     * Only bitmaps marked as owned are recycled by recycle().
     */
    private boolean ownBitmap = false;
    private boolean canMove = true, canScale = true, canRotate = true;
    private boolean showBorder = true, showDelete = true, showHandle = false;
    private boolean selected = false;
    private boolean hit = false, deleteHit = false;
    private float rotation = 0;
    private final RectF rect = new RectF();
    // state at the touch start (or the last transform's end)
    private final RectF baseRect = new RectF();
    private float baseRotation = 0, touchX, touchY;
    /**
     * This is true from the first scaleRotate of a pinch until endTransform, so the snapshot is
     * taken once for each pinch.
     */
    private boolean scaling = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setCapabilities(boolean move, boolean scale, boolean rotate) {
        canMove = move;
        canScale = scale;
        canRotate = rotate;
    }

    public void setControls(boolean border, boolean delete, boolean handle) {
        showBorder = border;
        showDelete = delete;
        showHandle = handle;
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setRect(float left, float top, float right, float bottom) {
        rect.set(left, top, right, bottom);
        // A new rectangle becomes the base for the next gesture at once.
        endTransform();
    }

    /** own: the item recycles the bitmap with itself. */
    public void setBitmap(Bitmap bm, boolean own) {
        bitmap = bm;
        ownBitmap = own;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
        // baseRotation moves with it, or the next scaleRotate would jump back to the old angle.
        baseRotation = degrees;
    }

    public void setSelected(boolean select) {
        selected = select;
    }

    public void recycle() {
        if (ownBitmap && bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
    }

    private float controlRadius() {
        // The control radius is an eighth of the shorter side, and never below 12 px; a 200x100
        // item gets max(12, 12.5) = 12.5.
        return Math.max(12f, Math.min(rect.width(), rect.height()) / 8);
    }

    public void draw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        canvas.save();
        // The canvas is turned before drawing, so the border and the corner controls turn with the
        // item.
        canvas.rotate(rotation, rect.centerX(), rect.centerY());
        canvas.drawBitmap(bitmap, null, rect, paint);
        if (selected) {
            float r = controlRadius();
            controlPaint.setStyle(Paint.Style.STROKE);
            controlPaint.setStrokeWidth(3);
            controlPaint.setColor(Color.WHITE);
            if (showBorder)
                canvas.drawRect(rect, controlPaint);
            controlPaint.setStyle(Paint.Style.FILL);
            if (showDelete) {
                controlPaint.setColor(Color.RED);
                // The red circle with its white cross marks the delete corner, which hitTest
                // checks at the same point and radius.
                canvas.drawCircle(rect.left, rect.top, r, controlPaint);
                controlPaint.setColor(Color.WHITE);
                canvas.drawLine(rect.left - r / 2, rect.top - r / 2, rect.left + r / 2, rect.top + r / 2, controlPaint);
                canvas.drawLine(rect.left - r / 2, rect.top + r / 2, rect.left + r / 2, rect.top - r / 2, controlPaint);
            }
            if (showHandle) {
                controlPaint.setColor(Color.BLUE);
                canvas.drawCircle(rect.right, rect.bottom, r, controlPaint);
            }
        }
        canvas.restore();
    }

    /** Draws the bitmap alone, mapped by matrix (e.g. screen to photo). */
    public void drawWithMatrix(Canvas canvas, Matrix matrix) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        canvas.save();
        canvas.concat(matrix);
        canvas.rotate(rotation, rect.centerX(), rect.centerY());
        canvas.drawBitmap(bitmap, null, rect, paint);
        canvas.restore();
    }

    /** Moves the item with the photo from the old photo matrix to the new one. */
    public void applyMatrix(Matrix from, Matrix to) {
        Matrix delta = new Matrix();
        // delta maps the old view position to the new one: it undoes the old photo matrix, then
        // applies the new.
        from.invert(delta);
        delta.postConcat(to);
        // Mapping the centre and a point 1 px to its right gives both the new centre and a unit
        // vector whose length and angle are the scale and the added turn.
        float[] pts = {rect.centerX(), rect.centerY(), rect.centerX() + 1, rect.centerY()};
        delta.mapPoints(pts);
        // For example, a photo zoomed from 1x to 2x maps the 1 px vector to 2 px, so the rectangle
        // doubles around the new centre.
        float scale = (float) Math.hypot(pts[2] - pts[0], pts[3] - pts[1]);
        float halfW = rect.width() * scale / 2, halfH = rect.height() * scale / 2;
        rect.set(pts[0] - halfW, pts[1] - halfH, pts[0] + halfW, pts[1] + halfH);
        // atan2 of the mapped unit vector gives the rotation the matrix adds, such as 90 degrees
        // after a quarter turn.
        rotation += (float) Math.toDegrees(Math.atan2(pts[3] - pts[1], pts[2] - pts[0]));
        endTransform();
    }

    /** Sets isHit and isDeleteHit for the point and keeps it as the start of a move. */
    public void hitTest(float x, float y) {
        touchX = x;
        touchY = y;
        endTransform();
        // the point in the item's unturned frame
        float[] pt = {x, y};
        Matrix unturn = new Matrix();
        unturn.setRotate(-rotation, rect.centerX(), rect.centerY());
        unturn.mapPoints(pt);
        float r = controlRadius();
        // The delete corner counts only on a selected item with its delete control shown, and it
        // is tested before the body so a touch on the corner never counts as a plain hit.
        deleteHit = selected && showDelete && Math.hypot(pt[0] - rect.left, pt[1] - rect.top) <= r;
        // The corner circle reaches outside the rectangle, so deleteHit is added to hit.
        hit = deleteHit || rect.contains(pt[0], pt[1]);
    }

    public boolean isHit() {
        return hit;
    }

    public boolean isDeleteHit() {
        return deleteHit;
    }

    /** Moves by the distance from the touch start. */
    public void moveTo(float x, float y) {
        if (!canMove)
            return;
        // Starting from baseRect each time means that repeated moves never add up; the offset is
        // always measured from the touch start.
        rect.set(baseRect);
        rect.offset(x - touchX, y - touchY);
    }

    /** spacing: change of the finger distance in px; rotation: change of their angle in degrees. */
    public void scaleRotate(float spacing, float angle) {
        // The first call of a pinch freezes the current rectangle and angle as its base.
        if (!scaling) {
            endTransform();
            scaling = true;
        }
        if (canScale) {
            // The change in finger spacing is measured against the diagonal: a 300x400 base has a
            // diagonal of 500, so spacing +100 scales it by 1.2 to 360x480 around the same centre.
            float base = (float) Math.hypot(baseRect.width(), baseRect.height());
            // The scale is never below 0.2, so a pinch cannot make the item smaller than a fifth
            // of its base or turn it inside out.
            float scale = Math.max(0.2f, (base + spacing) / base);
            float halfW = baseRect.width() * scale / 2, halfH = baseRect.height() * scale / 2;
            rect.set(baseRect.centerX() - halfW, baseRect.centerY() - halfH, baseRect.centerX() + halfW,
                    baseRect.centerY() + halfH);
        }
        if (canRotate)
            rotation = baseRotation + angle;
    }

    public void endTransform() {
        // This snapshot is the base for the next move or pinch.
        baseRect.set(rect);
        baseRotation = rotation;
        scaling = false;
    }
}
