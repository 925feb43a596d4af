/*
 * Shows photos full-screen, either one photo or a gallery list paged with prev/next buttons or a
 * horizontal swipe, with pan and pinch-zoom on each photo. onCreate reads the mode and first file
 * from the intent extras and calls showPhoto, which decodes the bitmap, wraps it in a new
 * TouchImageView and adds it to both photoLayout and imageViews. Paging moves position, then calls
 * showPhoto with a direction that picks the fly-in animation and which arrow buttons stay visible.
 * Views that have gone GONE are removed and their bitmaps recycled on a later page change, and all
 * remaining ones in onDestroy. Every touch ends up in the current view's own drag/zoom matrix.
 */
package com.sytetra.android.FacyCam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.AdsMgr;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.BitmapHelper;
import com.sytetra.android.FacyCam.libapi.Log;
import com.sytetra.android.FacyCam.libapi.SysHelper;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends Activity {
	public static String TAG = "ImageViewer";
	/**
	 * Set in onCreate and used as the Context in listeners and toasts; cleared in onDestroy only
	 * if it still points to this activity.
	 */
	public static ImageViewer instance = null;

	public ViewGroup photoLayout;
	public TouchImageView currentView;

	public List<TouchImageView> imageViews = new ArrayList<TouchImageView>();
	public ImageButton prevButton, nextButton;

	public boolean galleryMode = false;
	public List<String> photoFiles = null;
	/**
	 * touchDownX is -1 when no swipe is being tracked and 0 once a second finger has touched, so
	 * only a value above 0 starts a page change.
	 */
	public int position = -1, touchDownX = -1;
	public String photoFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		instance = this;

		setupViews();
		try {
			Bundle extras = getIntent().getExtras();

			String mode = (String) extras.get("Mode");
			photoFile = (String) extras.get("PhotoFile");
			// A missing Mode, missing extras or a non-numeric Position throws here, and the catch
			// shows a toast and finishes the activity.
			if (mode.equals("Gallery")) {
				galleryMode = true;
				position = Integer.parseInt((String) extras.get("Position"));
				// The list holds bare file names; every use prefixes them with
				// AppMain.facyCameraDir.
				photoFiles = GalleryPhotos.photoFileNames;
			} else {
				prevButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.GONE);
			}

			// Direction 0 skips view cleanup, animation and any button visibility change.
			showPhoto(photoFile, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG)
					.show();
			this.finish();
		}
	}

	public void setupViews() {
		photoLayout = findViewById(R.id.photoLayout);

		ImageButton button = findViewById(R.id.btShare);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(instance, photoFile);
			}
		});

		button = findViewById(R.id.btEdit);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(instance, BeautyEditor.class);
				intent.putExtra("Mode", "EXTERNAL");
				intent.putExtra("PhotoFile", photoFile);
				startActivity(intent);
			}
		});

		prevButton = findViewById(R.id.btImgPrev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Keeps position within 0..size-1; paging back uses direction 2 (fly in from the
				// left).
				if (position > 0) {
					position--;
					String filePath = AppMain.facyCameraDir
							+ photoFiles.get(position);
					showPhoto(filePath, 2);
				}
			}
		});

		nextButton = findViewById(R.id.btImgNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only reachable in gallery mode, because the button is hidden otherwise and
				// photoFiles stays null.
				if (position < photoFiles.size() - 1) {
					position++;
					String filePath = AppMain.facyCameraDir
							+ photoFiles.get(position);
					showPhoto(filePath, 1);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "### onResume().....");
		ViewGroup adsLayout = findViewById(R.id.adsLayout);
		AdsMgr.showAdsBanner(instance, adsLayout);
		AdsMgr.showAdsInsters(instance);
	}

	public void showPhoto(String photoFile, int direction) {
		try {
			// [0 = No-Gal, 1 = Fly to Right, 2 = Fly to Left]
			if (direction != 0) {
				// remove hidden views from imageViews/photoLayout, free memory
				int i = 0;
				// Stops before the last entry, so the most recently added view is never removed
				// here. After a removal i is not advanced because the list shifts: for [A gone, B
				// visible, C], A is dropped, B is kept and the loop ends.
				while (i < imageViews.size() - 1) {
					TouchImageView iv = imageViews.get(i);
					if (iv.getVisibility() == View.GONE) {
						imageViews.remove(i);
						photoLayout.removeView(iv);
						// The view is detached first so it no longer draws the bitmap that is
						// recycled next.
						if (!iv.bitmap.isRecycled())
							iv.bitmap.recycle();
						iv.bitmap = null;
					} else
						i++;
				}
				// hide current view (fade out)
				if (currentView != null
						&& currentView.getVisibility() == View.VISIBLE) {
					AnimLib.fadeOut(currentView, 500);
				}
			}

			Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(photoFile, 1280,
					1600);
			// On a failed decode the activity finishes and the photoFile field keeps its old
			// value.
			if (bitmap == null) {
				Toast.makeText(instance,
						"Error occurred! Memory limited", Toast.LENGTH_LONG)
						.show();
				this.finish();
			} else {
				// Share and Edit act on this field, so it must track the photo now on screen.
				this.photoFile = photoFile;
				Log.showMsg(String.format("Image W=%d, H=%d", bitmap.getWidth(),
						bitmap.getHeight()));

				// create a TouchImageView to show photo
				currentView = new TouchImageView(instance, bitmap);
				RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				photoLayout.addView(currentView, rlParams);
				imageViews.add(currentView);

				if (direction == 1) // fly to right with move photos to left
				{
					AnimLib.flyIn(currentView, 300, AnimLib.Direction.RIGHT);
					// After paging forward, next hides at the last index and prev reappears once
					// the position is past 0.
					if (position >= photoFiles.size() - 1)
						nextButton.setVisibility(View.GONE);
					if (position > 0)
						prevButton.setVisibility(View.VISIBLE);
				} else if (direction == 2) // fly to left with move photos to
											// right
				{
					AnimLib.flyIn(currentView, 300, AnimLib.Direction.LEFT);
					// After paging back, prev hides at index 0 and next reappears while the
					// position is before the end.
					if (position <= 0)
						prevButton.setVisibility(View.GONE);
					if (position < photoFiles.size() - 1)
						nextButton.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Views are detached before their bitmaps are recycled so none draws a recycled
			// bitmap.
			photoLayout.removeAllViews();
			for (int i = 0; i < imageViews.size(); i++) {
				TouchImageView iv = imageViews.get(i);
				if (!iv.bitmap.isRecycled())
					iv.bitmap.recycle();
				iv.bitmap = null;
			}
			imageViews.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the viewer directly instead of using the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// check for a swipe left or right to change image
		if (galleryMode) {
			// Masking drops the pointer index bits so multi-touch events match the plain action
			// constants.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = (int) event.getX();
				break;

			case MotionEvent.ACTION_UP:
				// Example: down at x=400 and up at x=200 gives 200 > 150, so it moves to the next
				// photo. Up at x=300 gives only 100 and nothing changes.
				if (touchDownX > 0) {
					int prevPosition = position;
					int upX = (int) event.getX();
					if (touchDownX - upX > 150) {
						if (position < photoFiles.size() - 1)
							position++;
					} else if (touchDownX - upX < -150) {
						if (position > 0)
							position--;
					}
					if (prevPosition != position) {
						String filePath = AppMain.facyCameraDir
								+ photoFiles.get(position);
						int direction = position > prevPosition ? 1 : 2;
						showPhoto(filePath, direction);
						// Returning here skips forwarding this ACTION_UP to the new view and skips
						// the reset below; the next ACTION_DOWN overwrites touchDownX anyway.
						return true;
					}
				}
				touchDownX = -1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				touchDownX = 0; // SKIP POINTER
				break;
			}
		}
		// forward UI event to TouchImageView
		currentView.handleTouch(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Owns its bitmap until ImageViewer recycles it. matrix is the live transform and savedMatrix
	 * the snapshot taken when a gesture starts; each move rebuilds from the snapshot plus the
	 * total finger offset, so small steps do not pile up.
	 */
	class TouchImageView extends ImageView {
		public Context context = null;
		public Bitmap bitmap = null;

		// These matrices will be used to move and zoom image
		private Matrix matrix = new Matrix();
		private Matrix savedMatrix = new Matrix();

		// We can be in one of these modes
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		private int mode = NONE;

		// Remember some things for zooming
		private PointF startPoint = new PointF();
		private PointF midPoint = new PointF();
		private float oldDist = 1f;
		private float rotation = 0f;

		public TouchImageView(Context c, Bitmap baseBitmap) {
			super(c);
			context = c;
			setBitmap(baseBitmap);
		}

		public void setBitmap(Bitmap bm) {
			bitmap = bm;

			// fit to screen
			setScaleType(ScaleType.MATRIX);
			setImageBitmap(bitmap);

			// Centres the bitmap on the screen, then shrinks it about the centre if it is wider
			// than the screen. Example: screen 1080x1920, bitmap 1280x960 gives dx=-100, dy=480,
			// then scale 0.84375, so the image spans x 0..1080. A taller-than-screen image is not
			// scaled.
			int screenW = AppMain.screenWidth;
			int screenH = AppMain.screenHeight;
			int dx = (screenW) / 2 - (bitmap.getWidth()) / 2;
			int dy = (screenH) / 2 - (bitmap.getHeight()) / 2;
			matrix.postTranslate(dx, dy);

			if (bitmap.getWidth() > screenW) {
				float scale = (float) screenW / bitmap.getWidth();
				matrix.postScale(scale, scale, screenW / 2, screenH / 2);
			}
			setImageMatrix(matrix);
		}

		public void handleTouch(MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				startPoint.set(event.getX(), event.getY());
				mode = DRAG;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = AppUtil.spacing(event);
				// Fingers 10 px or less apart give no pinch; mode stays DRAG from the first
				// finger.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					startPoint.set(event.getX(), event.getY());
					computeMidPoint(midPoint, event);
					mode = ZOOM;
				}
				rotation = AppUtil.rotation(event);
				break;

			case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, so after a pinch no drag resumes until all
			// fingers lift and touch again.
			case MotionEvent.ACTION_UP:
				mode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					float dx = event.getX() - startPoint.x;
					float dy = event.getY() - startPoint.y;
					matrix.postTranslate(dx, dy);
					setImageMatrix(matrix);
				} else if (mode == ZOOM) {
					float newDist = AppUtil.spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// Zoom also pans by how far the first finger has moved since the pinch began.
						float dx = event.getX() - startPoint.x;
						float dy = event.getY() - startPoint.y;
						matrix.postTranslate(dx, dy);

						// Scale is measured against the distance at pinch start, e.g. 200 px
						// growing to 300 px gives 1.5, around the midpoint fixed when the pinch
						// began.
						float scale = (newDist / oldDist);
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
						setImageMatrix(matrix);
					}
				}
				// Redraws the parent layout after every move, including when no transform was
				// applied.
				photoLayout.invalidate();
				break;
			}
		}

		private void computeMidPoint(PointF point, MotionEvent event) {
			// Uses only the first two pointers, whatever the number of fingers down.
			float sumX = event.getX(0) + event.getX(1);
			float sumY = event.getY(0) + event.getY(1);
			point.set(sumX / 2, sumY / 2);
		}
	}
}
