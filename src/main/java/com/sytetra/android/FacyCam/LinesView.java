/*
 * Draws two vertical and two horizontal lines that divide the view into thirds, only while the
 * grid is switched on.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the rule-of-thirds grid over the camera preview when the grid is on.
 */
public class LinesView extends View {
    private final Paint linePaint = new Paint();
    private boolean showGrid = false;

    public LinesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.argb(160, 255, 255, 255));
        linePaint.setStrokeWidth(2);
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showGrid) {
            int w = getWidth();
            int h = getHeight();
            for (int i = 1; i < 3; i++) {
                // The integer division gives lines at 360 and 720 on a 1080 px wide view.
                canvas.drawLine(w * i / 3, 0, w * i / 3, h, linePaint);
                canvas.drawLine(0, h * i / 3, w, h * i / 3, linePaint);
            }
        }
    }
}
