/*
 * Animates a set of twinkling stars inside a box. Each star appears at a random point, grows by
 * its step up to a random maximum, shrinks back to zero and is then done. The constructor must run
 * before init, because star sizes use dp2Px through the static context the constructor sets.
 * isFinished reports true once every star is done.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.Random;

public class TwinkleAnim {
	private static Context context;
	private int starCount = 15;
	private Bitmap[] bitmaps = null;
	private Star[] stars;
	private Random random;
	private Rect bounds;
	private long lastUpdateTime;
	private long lastFrameTime;
	private int intervalMillis;

	class Star {
		public int maxSize;
		public int x;
		public int y;
		public int step;
		public int size;
		public int bitmapIndex;
		public boolean done;
		public int maxFrames;
		public int frame;

		public Star() {
		}

		void reset() {
			// At 320 dpi (scale 2), targetSize is 40, so maxSize falls in 40..119, the starting
			// size in 0..19 and the step in 2..11 pixels per update.
			int targetSize = dp2Px(20);
			x = bounds.left + random.nextInt(bounds.width());
			y = bounds.top + random.nextInt(bounds.height());
			done = false;
			int range = bitmaps != null ? bitmaps.length : -1;
			bitmapIndex = random.nextInt(range);
			frame = 0;
			// nextInt(1) always returns 0, so maxFrames is 1 and a star ends the first time it
			// shrinks to zero.
			maxFrames = 1 + random.nextInt(1);
			maxSize = random.nextInt(2 * targetSize) + targetSize;
			size = random.nextInt(targetSize / 2);
			this.step = random.nextInt(targetSize / 4) + dp2Px(1);
		}
	}

	public TwinkleAnim(Context acontext) {
		context = acontext;
		random = new Random(System.currentTimeMillis());
		lastUpdateTime = System.currentTimeMillis();
		intervalMillis = (1000 / 30);
		lastFrameTime = 0;
	}

	public void init(int countStars, RectF bbox) {
		this.starCount = countStars;
		stars = new Star[this.starCount];
		bounds = new Rect(Math.round(bbox.left),
				Math.round(bbox.top), Math.round(bbox.right),
				Math.round(bbox.bottom));
		for (int i = 0; i < starCount; i++) {
			stars[i] = new Star();
			stars[i].reset();
		}
	}

	public void setBitmaps(Bitmap[] abitmaps) {
		bitmaps = abitmaps;
	}

	public boolean isFinished() {
		int countDone = 0;
		boolean success = false;
		for (int i = 0; i < starCount; i++) {
			if (stars[i].done)
				countDone++;
		}
		if (countDone == starCount)
			success = true;
		return success;
	}

	void draw(Canvas canvas) {
		long now = System.currentTimeMillis();
		// Updates are limited to one per 33 ms, about 30 a second, however often draw is called.
		// Between updates, stars are redrawn unchanged.
		if (now > lastFrameTime + intervalMillis) {
			lastFrameTime = now;
			update();
		}
		for (int i = 0; i < starCount; i++) {
			Star star = stars[i];
			if (star.done)
				continue;
			int size = star.size;
			int x = star.x;
			int y = star.y;
			if (star.bitmapIndex >= 0) {
				Bitmap bitmap = bitmaps[star.bitmapIndex];
				Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				Rect dst = new Rect(x - size / 2, y - size / 2, x + size / 2, y
						+ size / 2);
				canvas.drawBitmap(bitmap, src, dst, null);
			} else {
				int radius = size / 2;
				canvas.drawCircle(x, y, radius, null);
			}
		}
	}

	void update() {
		lastUpdateTime = System.currentTimeMillis();
		for (int i = 0; i < starCount; i++) {
			if (stars[i].done)
				continue;
			stars[i].size += stars[i].step;

			// settle down at zero
			if (stars[i].size <= 0) {
				// Reaching zero counts a frame. The star ends once its frames are used up;
				// otherwise it grows again.
				stars[i].frame++;
				if (stars[i].frame >= stars[i].maxFrames)
					stars[i].done = true;
				else
					stars[i].step = -stars[i].step;
			}

			// pulsate up to the maximum
			if (stars[i].size >= stars[i].maxSize)
				stars[i].step = -stars[i].step;
		}
	}

	public static int dp2Px(float dpU) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Converts density-independent pixels by scaling with densityDpi/160 and truncating: 20 dp
		// at 480 dpi is 60 px.
		float scale = dm.densityDpi / 160f;
		return (int) (dpU * scale);
	}

}
