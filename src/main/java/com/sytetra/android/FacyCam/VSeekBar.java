/*
 * Makes the stock SeekBar vertical. Measure and size changes pass width and height to the
 * superclass swapped, and drawing rotates the canvas by -90 degrees and shifts it. The base class
 * therefore lays out and paints a horizontal bar that appears upright.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VSeekBar extends SeekBar {
	public interface OnProgressListener {
		public void onProgressReleased(int progress);

		public void onProgressChanged(int progress);
	}

	public VSeekBar.OnProgressListener listener = null;

	public VSeekBar(Context context) {
		super(context);
	}

	public VSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(VSeekBar.OnProgressListener alistener) {
		listener = alistener;
	}
	
	public void setNewProgress(int aprogress) {
		setProgress(aprogress);
		// Repeating the size change makes the superclass place the thumb for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			// Progress runs from the maximum at the top down to 0 at the bottom. With max 100 and
			// height 500, a touch at y 125 gives 75.
			int xpos = (int) (getMax() * event.getY() / getHeight());
			int progress = Math.max(0, Math.min(getMax(), getMax() - xpos));
			setProgress(progress);
			onSizeChanged(getWidth(), getHeight(), 0, 0);

			if (listener != null) {
				// A move reports onProgressChanged and a release reports onProgressReleased. A
				// press only sets the progress.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					listener.onProgressChanged(progress);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					listener.onProgressReleased(progress);
				}
			}
			break;
		}
		return true;
	}
}
