/*
 * Composes a 400 by 450 face overlay from up to three part bitmaps: ears across the top 187
 * pixels, a mouth box in the middle and a chin box below it. Each setter takes over a part and
 * recycles the one it replaces. getResult redraws every set part into one reused canvas bitmap and
 * returns it, or returns null when no part is set. Each drawFrame call moves a ±10 degree ear
 * swing one step and, every two seconds, switches the chin between full and shrunk size, so
 * repeated calls animate the face.
 */
package com.sytetra.android.FacyCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class FaceComposer {
	private Bitmap canvasBitmap;
	private Paint fillPaint;
	private Paint linePaint;
	private Bitmap overlayBitmap = null;
	private Bitmap earBitmap = null;
	private Bitmap mouthBitmap = null;
	private Bitmap chinBitmap = null;
	private int width = 400;
	private int height = 450;
	private boolean splitEars = true;
	private int earAngle = 0;
	private int earDirection = 1;
	private long lastFlipTime = 0;
	private int flipSign = 1;
	private Random random = new Random();

	/**
	 * Outlines the canvas, the lower face area and each part box whenever the app is not in gold
	 * mode.
	 */
	public boolean showGuides() {
		return AppMain.isGold() ? false : true;
	}

	public FaceComposer() {
		init();
	}

	public void init() {
		try {
			fillPaint = new Paint();
			fillPaint.setFilterBitmap(true);
			fillPaint.setAntiAlias(true);

			linePaint = new Paint();
			linePaint.setAntiAlias(true);
			linePaint.setColor(Color.WHITE);
			linePaint.setStrokeWidth(1);
			linePaint.setStyle(Paint.Style.STROKE);

			canvasBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			
			// The parity of a random int picks the starting swing direction and the starting chin
			// state.
			earDirection = random.nextInt() % 2 == 0 ? 1 : -1;
			flipSign = random.nextInt() % 2 == 0 ? 1 : -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void recycleAll() {
		try {
			if (canvasBitmap != null) {
				canvasBitmap.recycle();
				this.canvasBitmap = null;
			}
			if (this.earBitmap != null) {
				this.earBitmap.recycle();
				this.earBitmap = null;
			}
			if (this.chinBitmap != null) {
				this.chinBitmap.recycle();
				this.chinBitmap = null;
			}
			if (this.mouthBitmap != null) {
				this.mouthBitmap.recycle();
				this.mouthBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees only the parts and keeps canvasBitmap, so a bitmap returned by getResult stays usable
	 * after the parts are gone.
	 */
	public void recycleParts() {
		try {
			if (this.earBitmap != null) {
				this.earBitmap.recycle();
				this.earBitmap = null;
			}
			if (this.chinBitmap != null) {
				this.chinBitmap.recycle();
				this.chinBitmap = null;
			}
			if (this.mouthBitmap != null) {
				this.mouthBitmap.recycle();
				this.mouthBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the shared canvasBitmap itself, so a later drawFrame or recycleAll changes the
	 * bitmap the caller holds.
	 */
	public Bitmap getResult() {
		Bitmap result = null;
		if (!(earBitmap == null && chinBitmap == null && mouthBitmap == null)) {
			drawFrame();
			result = canvasBitmap;
		}
		return result;
	}

	public void drawFrame() {
		try {
			Canvas canvas = new Canvas(canvasBitmap);
			canvasBitmap.eraseColor(Color.TRANSPARENT);
			if (showGuides()) {
				canvas.drawRect(new Rect(0, 0, width, height), linePaint);
				canvas.drawRect(new Rect(50, 150, width - 50, height),linePaint);
			}
			Rect eBox;
			Rect eSrc = null;
			Rect eHalf = null;
			int maxEAngle = 10;
			if (earBitmap != null) {
				if (splitEars) {
					Rect src, dst;
					int eHeight = earBitmap.getHeight();
					// left ear
					eSrc = new Rect(0, 0, width/2, eHeight);
					eHalf = new Rect(0, 0, width/2, 187);
					canvas.save();
					// Each half pivots about a point a quarter of the width in from its outer
					// edge, at the ear bitmap's height. The right half turns the opposite way, so
					// the two halves tilt as a mirrored pair.
					canvas.rotate(earAngle, width/4, eHeight);
					canvas.drawBitmap(this.earBitmap, eSrc, eHalf, fillPaint);
					canvas.restore(); 
					// right ear
					src = new Rect(width/2, 0, width, eHeight);
					dst = new Rect(width/2, 0, width, 187);
					canvas.save();
					canvas.rotate(-earAngle, 3*width/4, eHeight);
					canvas.drawBitmap(this.earBitmap, src, dst, fillPaint);
					canvas.restore();
					
					earAngle += earDirection*1;
					// The angle moves one degree per frame and reverses at ±10: for example 9, 10,
					// then 9 and on down to -10.
					if (earAngle >= maxEAngle || earAngle <= -maxEAngle) earDirection *= -1;
				} else {
					eBox = new Rect(0, 0, width, 187);
					canvas.drawBitmap(this.earBitmap, null, eBox, fillPaint);
				}
			}
			long now = System.currentTimeMillis(); 
			// Switches the chin state at most once per 2000 ms, however often frames are drawn.
			if (Math.abs(now - lastFlipTime) >= 2000) {
				lastFlipTime = now;
				flipSign *= -1;
			}

			Rect mr;
			if (this.mouthBitmap != null) {
				mr = new Rect(50 + 30, 200, width - 50 - 30, 300);
				canvas.drawBitmap(this.mouthBitmap, null, mr, fillPaint);
				if (showGuides())
					canvas.drawRect(mr, linePaint);
			}
			if (this.chinBitmap != null) {
				int x1 = 50;
				int y1 = 300;
				int x2 = width - x1 - 0;
				int y2 = height - x1;
				mr = new Rect(x1, y1, x2, y2);
				// When flipSign is 1, the chin box (50,300)-(350,400) shrinks by 37 pixels on each
				// side and 12 pixels at top and bottom, to (87,312)-(313,388).
				if (flipSign==1) mr.inset(mr.width()/8, mr.height()/8); 
				canvas.drawBitmap(this.chinBitmap, null, mr, fillPaint);
				if (showGuides())
					canvas.drawRect(mr, linePaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes ownership of the bitmap. With splitting on, the image is cut into two halves that
	 * swing. Otherwise it is stretched over the full top band with no rotation.
	 */
	public void setEars(Bitmap abitmap, boolean asplitEars) {
		if (this.earBitmap != null) {
			this.earBitmap.recycle();
			this.earBitmap = null;
		}
		earBitmap = abitmap;
		splitEars = asplitEars;
	}

	public void setMouth(Bitmap abitmap) {
		if (this.mouthBitmap != null) {
			this.mouthBitmap.recycle();
			this.mouthBitmap = null;
		}
		mouthBitmap = abitmap;
	}

	public void setChin(Bitmap abitmap) {
		if (this.chinBitmap != null) {
			this.chinBitmap.recycle();
			this.chinBitmap = null;
		}
		chinBitmap = abitmap;
	}
}
