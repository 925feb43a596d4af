/*
 * Drives BeautyEditor under Robolectric the way a user does. AppMain is started with a view intent
 * or a tile click, and the activity it starts is built as the editor. Helpers then click, slide
 * and touch real views, pumping the main looper until a condition holds. Each photo is a generated
 * JPEG with a red top-left quarter and a chosen EXIF orientation, so where the red pixels land
 * after loading, rotating or saving shows how the photo was turned. editor() must set ed and view
 * before any other helper runs, because all of them read those two fields.
 */
package com.sytetra.android.FacyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.AppShare;
import com.sytetra.android.FacyCam.libapi.ResMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The editor's jobs as a user runs them from the home screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BeautyEditorTest {
    /**
     * Application context, used for the cache directory that holds every generated photo.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by editor() for each test. Every click, tool, touch and slot helper works on this
     * activity.
     */
    private BeautyEditor ed;
    /**
     * The editor's photo view, taken as child 0 of photoLayout. Its photo and faceCount fields are
     * what the waits poll.
     */
    private MEditorView view;

    /** A JPEG with a red top-left quarter, tagged with the EXIF orientation. */
    private File jpeg(String name, int w, int h, int orientation) throws Exception {
        // The background fill covers the whole bitmap. The clip then limits the red fill to x <
        // w/4 and y < h/4, so a 2400x1800 photo is red for x < 600 and y < 450.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(0xFF70A060);
        c.clipRect(0, 0, w / 4, h / 4);
        c.drawColor(Color.RED);
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG compression blurs colours and edges, so the tests check red and yellow against
            // thresholds rather than exact values.
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is written into the file after compression. The stored pixels stay
        // unturned, and only the tag says how a reader must turn them.
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        return f;
    }

    private AppMain home(Intent intent) {
        // Write permission is granted before each AppMain is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setClass points whatever intent the test passes at AppMain. setup() takes the activity
        // through create, start and resume.
        return Robolectric.buildActivity(AppMain.class, intent.setClass(app, AppMain.class)).setup().get();
    }

    private void editor(Intent intent) {
        ed = Robolectric.buildActivity(BeautyEditor.class, intent).setup().get();
        // The cast assumes the first child of photoLayout is the MEditorView.
        view = (MEditorView) ed.photoLayout.getChildAt(0);
    }

    /** Sends the photo to AppMain as another app does and waits for the editor to load it. */
    private void open(File photo) throws Exception {
        // Builds a view intent with a file URI and the JPEG type, the same kind another app sends.
        AppMain main = home(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        // The intent AppMain started is used unchanged to build the editor, so the editor receives
        // whatever data AppMain put into it.
        editor(shadowOf(main).getNextStartedActivity());
        // Loading counts as finished only once a face has also been found, not just when the
        // bitmap is set.
        until(() -> view.photo != null && view.faceCount > 0);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 2000 rounds. Each round advances the looper clock by 50 ms and sleeps 5 ms
        // of real time so background threads can move on, for a ceiling of about 100 s of looper
        // time.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // If the condition never became true, this assertion fails the test here instead of
        // letting a later check fail for an unclear reason.
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) throws InterruptedException {
        ed.findViewById(id).performClick();
        until(() -> true);
    }

    /** Taps a tool and waits for its items. */
    private ViewGroup tool(int id) throws InterruptedException {
        ViewGroup box = ed.findViewById(R.id.vItemsBox);
        // Emptying the box first means the wait below passes only once the newly tapped tool has
        // added its own items. Leftover items from the previous tool would otherwise satisfy it at
        // once.
        box.removeAllViews();
        click(id);
        until(() -> box.getChildCount() > 0);
        return box;
    }

    private void touch(int id, int action, float fx) throws InterruptedException {
        View v = ed.findViewById(id);
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        long t = SystemClock.uptimeMillis();
        // The touch lands at fraction fx of the view's width, at its vertical middle, in window
        // coordinates, and is sent through the activity so normal dispatch routes it. For example,
        // fx 0.8 on a 500-wide bar whose left edge is at 100 touches x = 500.
        ed.dispatchTouchEvent(MotionEvent.obtain(t, t, action, loc[0] + fx * v.getWidth(), loc[1] + v.getHeight() / 2f, 0));
        until(() -> true);
    }

    private void slide(float fx) throws InterruptedException {
        // A down and an up at the same point act as a tap at that fraction of the seek bar, which
        // sets its value there.
        touch(R.id.sbMiVal, MotionEvent.ACTION_DOWN, fx);
        touch(R.id.sbMiVal, MotionEvent.ACTION_UP, fx);
    }

    private Bitmap slot(int n) {
        // The bitmap is sized to the shown photo before nativeGetPhoto fills it from slot n, so
        // slots can be compared pixel for pixel with view.photo.
        Bitmap b = Bitmap.createBitmap(view.photo.getWidth(), view.photo.getHeight(), Bitmap.Config.ARGB_8888);
        BeautyEditor.nativeGetPhoto(b, n);
        return b;
    }

    private static boolean same(Bitmap a, Bitmap b) {
        int w = a.getWidth(), h = a.getHeight();
        int[] p = new int[w * h], q = new int[w * h];
        a.getPixels(p, 0, w, 0, 0, w, h);
        if (b.getWidth() == w && b.getHeight() == h)
            b.getPixels(q, 0, w, 0, 0, w, h);
        return java.util.Arrays.equals(p, q);
    }

    private Bitmap copy() {
        // A separate bitmap, so later edits to view.photo leave this snapshot unchanged.
        return view.photo.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void opensPhotoUprightWithinBoundsAndRetouchesOnlyTheFirst() throws Exception {
        // Set before opening so the first loaded photo counts as the first launch.
        BeautyEditor.firstLaunch = true;
        open(jpeg("wide.jpg", 2400, 1800, ExifInterface.ORIENTATION_ROTATE_90));
        // 2400x1800 turned a quarter becomes 1800x2400. Halving both sides gives the expected
        // 900x1200.
        assertEquals(900, view.photo.getWidth());
        assertEquals(1200, view.photo.getHeight());
        // A quarter turn to the right moves the red top-left quarter to the top right, so pixel
        // (880, 20) of the 900-wide photo must be strongly red with little green.
        assertTrue(Color.red(view.photo.getPixel(880, 20)) > 200 && Color.green(view.photo.getPixel(880, 20)) < 80);
        assertEquals(View.VISIBLE, ed.findViewById(R.id.vBeautyBar).getVisibility());
        // After the first load, the shown photo differs from native slot 0, meaning the photo was
        // retouched.
        assertFalse(same(view.photo, slot(0)));
        // the next photo, through the save view's Beauty button and the picker, is only detected
        click(R.id.btSvBeauty);
        // The Beauty button on the save view launched a picker for a result. Its request is
        // answered with a second file.
        IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg("small.jpg", 800, 600, ExifInterface.ORIENTATION_ROTATE_180))));
        // The wait keys on width 800 so it cannot pass on the first photo, which is still 900
        // wide.
        until(() -> view.photo != null && view.photo.getWidth() == 800 && view.faceCount > 0);
        // A half turn moves the red top-left quarter to the bottom right, hence pixel (790, 590).
        // The 800x600 photo keeps its size.
        assertTrue(Color.red(view.photo.getPixel(790, 590)) > 200);
        // This time the shown photo equals slot 0, so only detection ran on it.
        assertTrue(same(view.photo, slot(0)));
    }

    @Test
    public void cancelledPickerFinishesAndBadPhotoShowsError() throws Exception {
        // An empty intent opens the home screen. Its editor tile starts the editor without a
        // photo, and the editor asks the system picker for one.
        AppMain main = home(new Intent());
        main.findViewById(R.id.vBetyEditor).performClick();
        editor(shadowOf(main).getNextStartedActivity());
        IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the picker finishes the editor.
        assertTrue(ed.isFinishing());

        // A file holding plain text, which cannot be decoded as an image.
        File bad = new File(app.getCacheDir(), "bad.jpg");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a photo".getBytes());
        }
        main.findViewById(R.id.vBetyEditor).performClick();
        editor(shadowOf(main).getNextStartedActivity());
        pick = shadowOf(ed).getNextStartedActivityForResult();
        shadowOf(ed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        // The failed load is reported with this exact toast text. The wait fails if the toast
        // never appears.
        until(() -> "Error occurred!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void toolChangesPhotoDoneKeepsCancelRestoresCompareShowsLoaded() throws Exception {
        // Orientation 1 is the EXIF normal orientation, so the photo loads as drawn.
        open(jpeg("tool.jpg", 1000, 800, 1));
        Bitmap loaded = copy();
        click(R.id.vMbEdit);
        tool(R.id.vImExposure);
        assertEquals("Image Exposure", text(ed.getWindow().getDecorView(), R.id.tvEtTitle));
        // Sliding to 80% changes the shown photo at once, before Done or Cancel.
        slide(0.8f);
        assertFalse(same(view.photo, loaded));
        click(R.id.btEtCancel);
        // Cancel restores the loaded pixels exactly.
        assertTrue(same(view.photo, loaded));

        tool(R.id.vImExposure);
        slide(0.6f);
        Bitmap edited = copy();
        // Done keeps the slid result exactly as it was previewed.
        click(R.id.btEtDone);
        assertTrue(same(view.photo, edited));
        // While Compare is held down, the loaded photo is shown. Releasing it brings back the
        // edited one.
        touch(R.id.btCompare, MotionEvent.ACTION_DOWN, 0.5f);
        assertTrue(same(view.photo, loaded));
        touch(R.id.btCompare, MotionEvent.ACTION_UP, 0.5f);
        assertTrue(same(view.photo, edited));

        // Back after a kept edit does not leave at once; it asks whether to save. Answering No
        // finishes the editor.
        ed.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Save change?", text(ask.getWindow().getDecorView(), R.id.tvTitle));
        ask.findViewById(R.id.btNo).performClick();
        assertTrue(ed.isFinishing());
    }

    /** The bounds of the pixels of the colour. */
    private static android.graphics.RectF bounds(Bitmap bm, int color) {
        // The rect starts inverted, with left at the width and right at 0, so it stays empty when
        // no pixel matches.
        android.graphics.RectF r = new android.graphics.RectF(bm.getWidth(), bm.getHeight(), 0, 0);
        for (int y = 0; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++)
                if (bm.getPixel(x, y) == color)
                    r.union(x, y);
        return r;
    }

    /** Taps a decoration tool, waits for its panel (by title) and places the panel's first item. */
    private void placeFirst(int toolId, String title) throws InterruptedException {
        click(R.id.vMbDecor);
        tool(toolId);
        GridView grid = ed.findViewById(R.id.vQckGrid);
        // Checking the panel title as well as the item count makes sure the grid shows this tool's
        // items and not those of a panel still open.
        until(() -> title.equals(text(ed.getWindow().getDecorView(), R.id.btQckTitle)) && grid.getAdapter().getCount() > 0);
        // Clicking grid position 0 places the panel's first item on the photo.
        grid.performItemClick(null, 0, 0);
    }

    /** The colour at the middle of the first lovely sticker. */
    private static int lovelyColor() {
        List<String> paths = new ArrayList<>();
        // Collects the files of the sticker_lovely folder. The first path is the sticker placed by
        // placeFirst.
        ResMgr.getFolderFiles("sticker_lovely", paths);
        Bitmap sticker = ResMgr.getBitmapPath(paths.get(0), 1);
        return sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2);
    }

    @Test
    public void stickerStaysOnThePhotoThroughRotateAndIsDrawnIntoTheSavedPng() throws Exception {
        open(jpeg("sticker.jpg", 800, 1000, 1));
        placeFirst(R.id.vDcSticker, "Lovely stickers");
        click(R.id.btEtDone);
        int color = lovelyColor();
        // where the user sees it on the photo, in photo pixels
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the view as the user sees it. The sticker's colour is then found in screen
        // pixels.
        view.draw(new Canvas(screen));
        android.graphics.RectF seen = bounds(screen, color);
        android.graphics.Matrix toPhoto = new android.graphics.Matrix();
        view.getPhotoMatrix().invert(toPhoto);
        // The inverse of the photo matrix maps the screen bounds into photo pixels.
        toPhoto.mapRect(seen);
        // intersect both checks that the sticker overlaps the 800x1000 photo and clips seen to the
        // photo. The centres used below are therefore those of the visible part.
        assertTrue(seen.intersect(0, 0, 800, 1000));

        click(R.id.vMbEdit);
        // Item 1 of the rotate tool turns the photo right, as the check at the end assumes.
        tool(R.id.vImRotate).getChildAt(1).performClick();
        click(R.id.btEtDone);
        click(R.id.btSave);
        // Saving is done once the save view is shown. savedPath then names the written file.
        until(() -> ed.saveLayout.getVisibility() == View.VISIBLE);
        // A sticker seen centred at (200, 300) must be saved centred near (800, 200), each
        // coordinate within 6 pixels.
        android.graphics.RectF saved = bounds(BitmapFactory.decodeFile(ed.savedPath), color);
        // turned right: photo (x, y) is now (1000 - y, x)
        assertEquals(1000 - seen.centerY(), saved.centerX(), 6);
        assertEquals(seen.centerX(), saved.centerY(), 6);
    }

    @Test
    public void cancelDropsTheStickerOfItsModeAndKeepsTheFacyItemDoneKept() throws Exception {
        open(jpeg("keep.jpg", 800, 1000, 1));
        placeFirst(R.id.vDcFacy, "Facy deco");
        click(R.id.btEtDone);
        placeFirst(R.id.vDcSticker, "Lovely stickers");
        // Cancel here belongs to the sticker's own panel. The face item kept earlier with Done
        // must survive it.
        click(R.id.btEtCancel);
        click(R.id.btSave);
        until(() -> ed.saveLayout.getVisibility() == View.VISIBLE);
        Bitmap saved = BitmapFactory.decodeFile(ed.savedPath);
        // A02's ears and nose are 0xFFD2691E
        assertFalse(bounds(saved, 0xFFD2691E).isEmpty());
        assertTrue(bounds(saved, lovelyColor()).isEmpty());
    }

    @Test
    public void saveWritesOnePngUntilBeautyAgainAndShares() throws Exception {
        open(jpeg("save.jpg", 640, 480, 1));
        click(R.id.btSave);
        until(() -> ed.saveLayout.getVisibility() == View.VISIBLE);
        String name = ed.fileName;
        // The saved name is "Photo_" followed by twelve digits and ".png".
        assertTrue(name.matches("Photo_\\d{12}\\.png"));
        assertEquals(AppMain.facyCameraDir + name, ed.savedPath);
        assertTrue(new File(ed.savedPath).isFile());
        assertEquals("File: " + name, text(ed.saveLayout, R.id.tvSvFile));
        // Going back from the save view and sharing opens a system chooser.
        click(R.id.btSvBack);
        click(R.id.btShare);
        until(() -> shadowOf(ed).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(ed).getNextStartedActivity().getAction());
        // fileName is unchanged after the share, so sharing did not write a second file under a
        // new name.
        assertEquals(name, ed.fileName);
        // Home on the save view finishes the editor.
        click(R.id.btSvHome);
        assertTrue(ed.isFinishing());
    }

    @Test
    public void tallerStaysLockedUntilRatedOrShared() throws Exception {
        open(jpeg("lock.jpg", 600, 800, 1));
        // Taller starts locked on a fresh install.
        assertTrue(AppShare.isFeaLock(AppShare.bestieIndex));
        click(R.id.vBbTaller);
        // Tapping a locked feature opens a share dialog instead of the tool, so the edit panel
        // stays hidden.
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, ed.editLayout.getVisibility());
        // a Facebook share whose sign-in is declined does not unlock it
        share.findViewById(R.id.btFacebook).performClick();
        IntentForResult signIn = shadowOf(ed).getNextStartedActivityForResult();
        // The share's sign-in activity is answered with a cancel.
        shadowOf(ed).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        click(R.id.vBbTaller);
        // The lock survives the declined sign-in, and Taller still shows the dialog.
        assertTrue(AppShare.isFeaLock(AppShare.bestieIndex));
        assertEquals(View.GONE, ed.editLayout.getVisibility());
        // Rate in the dialog unlocks Taller, so the next tap opens the tool with its title.
        ShadowDialog.getLatestDialog().findViewById(R.id.btRate).performClick();
        tool(R.id.vBbTaller);
        assertEquals("Shape Leg - Taller", text(ed.editLayout, R.id.tvEtTitle));
    }

    @Test
    public void cropRotateAndTallerEndTheirNativeEditOnce() throws Exception {
        open(jpeg("geo.jpg", 600, 400, 1));
        // Opens an edit mode directly and clicks its second item. The result is 400 wide with red
        // at the top right, which is a right turn of the 600x400 photo.
        ed.enterEditMode(2, -1);
        until(() -> ((ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildCount() > 0);
        ((ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildAt(1).performClick();
        click(R.id.btEtDone);
        assertEquals(400, view.photo.getWidth());
        assertTrue(Color.red(view.photo.getPixel(390, 10)) > 200);
        // After Done, native slot 1 holds the shown photo.
        assertTrue(same(view.photo, slot(1)));

        ed.enterEditMode(1, 1);
        until(() -> ((ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildCount() > 0);
        // Cancel leaves the geometry as it was, still 400 wide.
        click(R.id.btEtCancel);
        assertEquals(400, view.photo.getWidth());
        ed.enterEditMode(1, 1);
        until(() -> ((ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildCount() > 0);
        click(R.id.btEtDone);
        // Done in the same mode gives a 360x360 square.
        assertEquals(360, view.photo.getWidth());
        assertEquals(360, view.photo.getHeight());

        Bitmap before = copy();
        // A slid and kept edit in this mode must change the photo.
        ed.enterEditMode(26, -1);
        until(() -> ((ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildCount() > 0);
        slide(0.9f);
        click(R.id.btEtDone);
        Bitmap taller = copy();
        assertFalse(same(taller, before));
        // the next tool's Cancel goes back to the taller photo, not to the one before it
        tool(R.id.vBbSmooth);
        slide(0.9f);
        click(R.id.btEtCancel);
        assertTrue(same(view.photo, taller));
    }

    @Test
    public void adjustSliderDraggedPastItsEndsGivesItsEnds() throws Exception {
        open(jpeg("adjust.jpg", 600, 400, 1));
        click(R.id.vMbEdit);
        // Item 0 of the adjust tool shows the vertical sbRiVal bar. Its value is read from
        // tvShowVal.
        tool(R.id.vImAdjust).getChildAt(0).performClick();
        View bar = ed.findViewById(R.id.sbRiVal);
        until(() -> bar.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        // A move half a bar height above the top clamps to 100. A move half a height below the
        // bottom clamps to 0, so the top end is the maximum.
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, -bar.getHeight() / 2f, 0));
        assertEquals("100", text(ed.getWindow().getDecorView(), R.id.tvShowVal));
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, bar.getHeight() * 1.5f, 0));
        assertEquals("0", text(ed.getWindow().getDecorView(), R.id.tvShowVal));
    }

    @Test
    public void itemLabelsDropTheirNumberPrefixAndNameTheFilter() throws Exception {
        open(jpeg("labels.jpg", 600, 800, 1));
        click(R.id.vMbEdit);
        ViewGroup box = tool(R.id.vImCrop);
        // In each crop item, child 1 is the label. The first one reads "Free" with no number
        // before it.
        assertEquals("Free", ((TextView) ((ViewGroup) box.getChildAt(0)).getChildAt(1)).getText().toString());
        click(R.id.btEtCancel);
        click(R.id.vMbBeauty);
        Bitmap loaded = copy();
        click(R.id.vBbFilter);
        ViewGroup row = (ViewGroup) ((ViewGroup) ed.findViewById(R.id.lvFilters)).getChildAt(0);
        until(() -> row.getChildCount() > 1);
        // The second filter in the row is named Rosy, and choosing it changes the photo.
        assertEquals("Rosy", text(row.getChildAt(1), R.id.textView));
        row.getChildAt(1).performClick();
        assertFalse(same(view.photo, loaded));
    }

    @Test
    public void stickerHitAndDeleteRules() {
        // a turned item is hit in its own frame; only the selected item's corner deletes it
        ItemView item = new ItemView();
        // The item is 100x20 at the origin, turned 90 degrees.
        item.setRect(0, 0, 100, 20);
        item.setRotation(90);
        // (50, 45) lies outside the unturned rect yet hits, and (95, 10) lies inside it yet
        // misses, so hit tests apply the turn.
        item.hitTest(50, 45);
        assertTrue(item.isHit());
        item.hitTest(95, 10);
        assertFalse(item.isHit());
        item.hitTest(0, 0);
        // A freshly made item is not selected, so its corner point is not a delete hit.
        assertFalse(item.isDeleteHit());

        // AppUtil is initialised before the MEditorView is built.
        com.sytetra.android.FacyCam.libapi.AppUtil.init(app);
        MEditorView editor = new MEditorView(app);
        // One face, covering (0, 0) to (400, 400).
        editor.setFaces(1, new float[]{0, 0, 400, 400});
        ItemController items = new ItemController(editor);
        items.startGesture(45, 1);
        // on a face an eyes item starts at (50, 66), 300 wide, selected
        items.addItem(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        // (55, 70) is at the selected item's corner, so the tap deletes it and nothing is left
        // selected.
        tap(items, 55, 70);
        assertFalse(items.hasSelection());
        items.addItem(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        // A tap far from the second item clears its selection but keeps the item.
        tap(items, 380, 380);
        assertFalse(items.hasSelection());
        // the tap beside it took the selection away, so its corner now selects it again
        tap(items, 55, 70);
        assertTrue(items.hasSelection());
        // The item is selected again, so the same corner tap now deletes it.
        tap(items, 55, 70);
        assertFalse(items.hasSelection());
    }

    /** A finger down and up on the items. */
    private static void tap(ItemController items, float x, float y) {
        // A tap is a selectAt followed by endGesture. The selection result is only checked after
        // the gesture ends.
        items.selectAt(x, y);
        items.endGesture();
    }
}
