/*
 * Keeps the sticker items laid over the editor's photo and routes touches to them. Items come from
 * bitmaps or resource paths and are placed either at a random spot with a slight tilt or fitted to
 * the faces the editor found. The newest or touched item becomes the selection and is drawn last,
 * on top. One finger drags it, two fingers scale and rotate it, and its delete control removes it.
 * startGesture sets the mode, the variant and the matrix that applyMatrix moves items from, so it
 * must be called first.
 */
package com.sytetra.android.FacyCam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ItemController {
	private MEditorView editor;
	private int mode = 0;
	private int variant = -1;

	private List<ItemView> items = new ArrayList<ItemView>();
	/**
	 * Snapshot taken by keepItems. Items in it are not recycled when deleted, so restoreKeptItems
	 * can bring them back.
	 */
	private List<ItemView> keptItems = new ArrayList<ItemView>();
	private Paint paint;

	private Matrix savedMatrix = null;

	private PointF lastPoint = new PointF();
	private int touchState = 0;

	private float startSpacing = 1.0f;
	private float startRotation = 0;

	private ItemView selectedItem = null;

	private boolean ready = true;

	public ItemController(MEditorView editorView) {
		editor = editorView;
		initPaint();
	}

	public void initPaint() {
		touchState = 0;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}

	public void clearItems() {
		try {
			for (int i = 0; i < items.size(); i++) {
				ItemView item = items.get(i);
				item.recycle();
			}
			items.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Remembers the items as they stand when a sticker mode is entered. */
	public void keepItems() {
		keptItems = new ArrayList<ItemView>(items);
	}

	/** Cancel: the items added since keepItems go, the kept ones stay (or come back). */
	public void restoreKeptItems() {
		// Items deleted since the snapshot were left unrecycled, so they come back here along with
		// the untouched ones.
		for (ItemView item : items)
			if (!keptItems.contains(item))
				item.recycle();
		items = new ArrayList<ItemView>(keptItems);
		deselect(true);
		selectedItem = null;
	}

	public void drawItems(Canvas canvas) {
		try {
			for (int i = 0; i < items.size(); i++) {
				ItemView item = items.get(i);
				item.draw(canvas);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addItem(Bitmap bm) {
		try {
			int width = bm.getWidth();
			int height = bm.getHeight();

			Random rand = new Random();
			// nextInt can be negative, so the remainder takes both signs. On a 1080-pixel-wide
			// screen, fx lands between 270 - 359 and 270 + 359.
			int fx = AppMain.screenWidth / 4 + rand.nextInt() % (AppMain.screenWidth / 3);
			int fy = AppMain.screenHeight / 4 + rand.nextInt() % (AppMain.screenHeight / 4)
					+ AppUtil.dp2Px(50);
			// Width is the bitmap width clamped between a third and one and a half screen widths,
			// and height keeps the bitmap's aspect. A 200x100 bitmap on a 1080 screen becomes
			// 360x180.
			int sizeItem = AppMain.screenWidth / 3 < width ? width
					: AppMain.screenWidth / 3;
			sizeItem = sizeItem > 3 * AppMain.screenWidth / 2 ? 3 * AppMain.screenWidth / 2
					: sizeItem;
			int width2 = sizeItem;
			int height2 = (int) ((float) sizeItem * height / width);
			// random tilt, not used when the item is fitted to a detected face
			int randomRotate = (rand.nextInt() % 2 == 0 ? 1 : -1)
					* (rand.nextInt() * 15 % 4);
			// Stays 0 when the item is fitted to a face. Otherwise it takes the random tilt, which
			// lies within ±3 degrees because the remainder mod 4 is in -3..3.
			int rotate = 0;

			// Mode 45 variant 1 fits the item to the first face after mapping it from photo to
			// screen coordinates. The item starts an eighth of the face width in and a sixth of
			// its height down, and is three quarters of the face width wide. A face at
			// (0,0)-(400,480) gives an item at (50,80), 300 wide.
			if (mode == 45 && variant == 1) {
				int faceCount = editor.faceCount;
				float[] faceRects = editor.faceRects;
				if (faceCount > 0) {
					float[] face = new float[] { faceRects[0], faceRects[1],
							faceRects[2], faceRects[3] };
					editor.getPhotoMatrix().mapPoints(face);
					float faceWidth = face[2] - face[0];
					float faceHeight = face[3] - face[1];
					fx = (int) (face[0] + faceWidth / 8);
					fy = (int) (face[1] + faceHeight / 6);
					width2 = (int) (faceWidth - faceWidth / 4);
					height2 = (int) ((float) width2 * height / width);
				} else {
					rotate = randomRotate;
				}
			} else {
				rotate = randomRotate;
			}

			ItemView item = new ItemView();
			item.setCapabilities(true, true, true);
			item.setControls(true, true, false);
			item.setAlpha(255);
			item.setRect(fx, fy, fx + width2, fy + height2);
			item.setBitmap(bm, true);
			item.setRotation(rotate);
			items.add(item);

			if (selectedItem != null)
				selectedItem.setSelected(false);
			selectedItem = item;
			selectedItem.setSelected(true);
			editor.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Composes the unsplit ears and the chin named after the path's file name. The result is
	 * placed on each detected face, or at a random spot through addItem when no face was found.
	 */
	public void addItemFromPath(String aitemPath) {
		try {
			int fn = aitemPath.lastIndexOf('/');
			String fileName = aitemPath.substring(fn + 1);

			FaceComposer composer = new FaceComposer();
			composer.setEars(ResMgr.getBitmapPath(
					"facy_ears/Ear_" + fileName, 1), false);
			composer.setChin(ResMgr.getBitmapPath(
					"facy_nose/Nose_" + fileName, 1));

			Bitmap bm = composer.getResult();
			composer.recycleParts();

			if (editor.faceCount <= 0) {
				addItem(bm);
			} else {

				int faceCount = editor.faceCount;
				float[] faceRects = editor.faceRects;
				bm.getWidth();
				bm.getHeight();

				for (int i = 0; i < faceCount; i++) {

					ItemView item = new ItemView();
					item.setCapabilities(true, true, true);
					item.setControls(true, true, false);
					item.setAlpha(255);
					Bitmap bmcopy;
					// The first item takes the composed bitmap, which survives recycleParts. Each
					// further face gets its own copy, so every item owns the bitmap it may
					// recycle.
					if (i == 0) {
						bmcopy = bm;
						item.setBitmap(bmcopy, true);
					} else {
						bmcopy = bm.copy(bm.getConfig(), true);
						item.setBitmap(bmcopy, true);
					}
					int base = i * 4;
					float faceWidth = faceRects[base + 2] - faceRects[base + 0];
					float faceHeight = faceRects[base + 3] - faceRects[base + 1];

					// faceRects holds four floats per face: left, top, right, bottom. The box
					// widens by a sixth of the face height on each side and rises by half of it,
					// with the bottom unchanged. A face (100,200)-(300,440) gives
					// (60,80)-(340,440) before mapping to the screen.
					int xoffs = (int) faceHeight / 6;
					int yoffs = (int) faceHeight / 2;

					int x1 = (int) faceRects[base + 0] - xoffs;
					int y1 = (int) faceRects[base + 1] - yoffs;
					int x2 = (int) faceWidth + 2 * xoffs + x1;
					int y2 = (int) faceHeight + yoffs + y1;
					float[] loc = new float[] { x1, y1, x2, y2 };
					editor.getPhotoMatrix().mapPoints(loc);

					item.setRect(loc[0], loc[1], loc[2], loc[3]);

					items.add(item);
					if (selectedItem != null)
						selectedItem.setSelected(false);
					selectedItem = item;
					selectedItem.setSelected(true);
				}
				editor.invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void startGesture(int amode, int avariant) {
		try {
			mode = amode;
			variant = avariant;
			ready = false;
			touchState = 0;
			savedMatrix = new Matrix(editor.getPhotoMatrix());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deselect(boolean bforce) {
		try {
			ready = true;
			if (selectedItem != null)
				selectedItem.setSelected(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addPathItem(String path) {
		try {
			if (mode == 45 && variant == 0) {
				addItemFromPath(path);
			} else {
				Bitmap bm = ResMgr.getBitmapPath(path, 1);
				if (bm != null)
					addItem(bm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void applyOption(BeautyEditor.EditItem item) {
		try {
			variant = item.index;
			editor.getEditor().setVariant(variant);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves each item from the previous matrix to the new one, then remembers the new one, so each
	 * call applies only the latest change.
	 */
	public void applyMatrix(Matrix matrix) {
		try {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).applyMatrix(savedMatrix, matrix);
			}
			savedMatrix = new Matrix(matrix);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the items through the inverse photo matrix, so a canvas in photo coordinates receives
	 * them where they appear on screen.
	 */
	public void drawInPhotoSpace(Canvas canvas) {
		try {
			Matrix invMatrix = new Matrix();
			editor.getPhotoMatrix().invert(invMatrix);
			for (int i = 0; i < items.size(); i++) {
				items.get(i).drawWithMatrix(canvas, invMatrix);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void selectAt(float x, float y) {
		try {
			ItemView lastItem = selectedItem;
			selectedItem = null;
			// Walks from the end of the list, which holds the top-drawn item, so overlapping items
			// yield the visible one. The hit item moves to the end so it is drawn on top.
			for (int i = items.size() - 1; i >= 0; i--) {
				ItemView item = items.get(i);
				item.hitTest(x, y);
				if (item.isHit()) {
					selectedItem = item;
					items.remove(i);
					items.add(item);
					break;
				}
			}
			if (lastItem != null && lastItem != selectedItem)
				lastItem.setSelected(false);
			if (selectedItem != null) {
				if (selectedItem.isDeleteHit()) {
					// After the move to the end, the last slot holds the selected item. Kept items
					// are spared from recycling because a cancel can restore them.
					items.remove(items.size() - 1);
					if (!keptItems.contains(selectedItem))
						selectedItem.recycle();
					selectedItem = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void moveSelected(float x, float y) {
		try {
			if (selectedItem != null) {
				selectedItem.moveTo(x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void scaleRotateSelected(float spacing, float rotation) {
		try {
			if (selectedItem != null) {
				selectedItem.setSelected(false);
				selectedItem.scaleRotate(spacing, rotation);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void endGesture() {
		try {
			if (selectedItem != null) {
				selectedItem.endTransform();
				selectedItem.setSelected(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean hasSelection() {
		return selectedItem != null;
	}

	// one finger moves the selected item, two fingers scale and rotate it
	public void onTouch(MotionEvent event) {
		try {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				lastPoint.set(event.getX(), event.getY());
				selectAt(event.getX(), event.getY());
				touchState = 1;
				break;
			}
	
			case MotionEvent.ACTION_POINTER_DOWN: {
				touchState = 2;
				startSpacing = AppUtil.spacing(event);
				startRotation = AppUtil.rotation(event);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (touchState == 1) {
					moveSelected(event.getX(), event.getY());
				} else if (touchState == 2) {
					float newSpacing = AppUtil.spacing(event);
					// A spacing of 10 pixels or less gives no scale change, and a rotation change
					// needs at least two pointers.
					float deltaSpacing = newSpacing > 10f ? newSpacing
							- startSpacing : 0;
					float deltaRotation = event.getPointerCount() >= 2 ? AppUtil
							.rotation(event) - startRotation : 0;
					scaleRotateSelected(deltaSpacing, deltaRotation);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				endGesture();
				touchState = 0;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// Lifting one of two fingers ends the gesture and returns to idle, so the
				// remaining finger moves nothing until a new touch begins.
				endGesture();
				touchState = 0;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
