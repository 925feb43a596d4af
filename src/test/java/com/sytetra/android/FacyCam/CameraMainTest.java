/*
 * Opens CameraMain from AppMain's tiles, on cameras installed by CameraStandIn, and checks
 * preview, filters, beauty levels, decorations, capture, timers, flash and Back. setUp makes
 * AsyncTasks run inline and gives the camera a known 640x480 JPEG as its picture. It also grants
 * the permissions and builds the home screen. Private state is read by reflection. Settings are
 * seeded and read through PrefSave keys, so a value set before open() is what the next activity
 * starts with. Saved photos are found by listing facyCameraDir after emptying it.
 */
package com.sytetra.android.FacyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.PrefSave;
import com.sytetra.android.FacyCam.testing.CameraStandIn;
import com.texfilter.TexBeautyFilter;
import com.texfilter.TexFilter;
import com.texfilter.TexFilterGroup;
import com.texfilter.TexImage;
import com.texfilter.TexLookupFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** CameraMain opened from the home screen's FacyCam and Selfie tiles, on the stand-in cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraMainTest {
    /**
     * The home screen. Every open() clicks one of its tiles.
     */
    private AppMain home;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks now run on the calling thread, so their work finishes inside the click or
        // idle that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cameras are installed before any activity can open one.
        CameraStandIn.install();
        // The picture the camera takes: 640x480, blue with a yellow top-left quarter.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint yellow = new Paint();
        yellow.setColor(Color.YELLOW);
        new Canvas(picture).drawRect(0, 0, 320, 240, yellow);
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // When a picture is taken, its data comes from this file, so capture results can be
        // checked by where the yellow quarter lands.
        CameraStandIn.setPictureFile(jpeg.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Permissions are granted before AppMain is built.
        home = Robolectric.buildActivity(AppMain.class).setup().get();
    }

    private ActivityController<CameraMain> open(int tile) {
        home.findViewById(tile).performClick();
        // 200 ms of looper time lets the tile's click start the camera activity before the intent
        // is read.
        idle(200);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Each call builds a new CameraMain. Earlier ones are not destroyed, and later checks read
        // only the newest.
        ActivityController<CameraMain> controller = Robolectric.buildActivity(CameraMain.class, intent).setup();
        // A further 100 ms lets the camera open and the layout settle before the test reads views
        // or the camera.
        idle(100);
        return controller;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(CameraMain cam, int id) {
        cam.findViewById(id).performClick();
        // idle(0) runs tasks already posted without moving the clock.
        idle(0);
    }

    private static String text(CameraMain cam, int id) {
        return ((TextView) cam.findViewById(id)).getText().toString();
    }

    private static void filterItem(CameraMain cam, int position) {
        // The filter items sit in the first child of lvFilters. position counts from 0, and item 0
        // is the no-filter entry.
        ViewGroup row = (ViewGroup) ((ViewGroup) cam.findViewById(R.id.lvFilters)).getChildAt(0);
        row.getChildAt(position).performClick();
        idle(0);
    }

    private static void gridItem(CameraMain cam, int position) {
        ((GridView) cam.findViewById(R.id.vQckGrid)).performItemClick(null, position, position);
        idle(0);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static TexFilter texFilter(CameraMain cam) throws Exception {
        return ((TexImage) field(cam, "texImage")).getFilter();
    }

    private static Camera camera(CameraMain cam) throws Exception {
        return ((CameraHelper) field(cam, "cameraHelper")).camera;
    }

    /** Empties the photo folder: names stamped in the same second would overwrite each other. */
    private static void clearPhotos() {
        File[] files = new File(AppMain.facyCameraDir).listFiles();
        // listFiles returns null when the folder does not exist, and the loop then deletes
        // nothing.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /** Waits for the saving thread to refresh the gallery icon, then returns the one photo. */
    private static File newPhoto(CameraMain cam, Object oldIcon) throws Exception {
        // Polls for up to about 10 s until the gallery icon is a different Drawable object. It
        // compares references, not pictures.
        for (int i = 0; i < 1000 && icon(cam) == oldIcon; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String[] names = new File(AppMain.facyCameraDir).list();
        // Exactly one file must be present, which is why callers empty the folder first.
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches("Photo_\\d{12}\\.jpg"));
        return new File(AppMain.facyCameraDir, names[0]);
    }

    private static Object icon(CameraMain cam) {
        return ((android.widget.ImageView) cam.findViewById(R.id.btGallery)).getDrawable();
    }

    private static boolean yellow(int c) {
        // High red and green with low blue marks yellow even after JPEG blurring. The blue
        // background fails the red test.
        return Color.red(c) > 160 && Color.green(c) > 160 && Color.blue(c) < 110;
    }

    @Test
    public void preview() throws Exception {
        ActivityController<CameraMain> controller = open(R.id.vFacyCam);
        CameraMain cam = controller.get();
        assertEquals(View.VISIBLE, cam.findViewById(R.id.btSwitch).getVisibility());
        Camera camera = camera(cam);
        // The back camera is previewing right after open.
        assertTrue(shadowOf(camera).isPreviewing());
        // The back camera (mounted at 90) previews 1280x720, shown upright: 720 wide, 1280 high.
        View preview = cam.findViewById(R.id.previewLayout);
        // The expected aspect is 720/1280 = 0.5625, within 0.01.
        assertEquals(720.0 / 1280, (double) preview.getWidth() / preview.getHeight(), 0.01);
        // A YUV 4:2:0 frame holds 1.5 bytes per pixel: 1280 * 720 * 3 / 2 = 1,382,400 bytes.
        // Delivering it must produce a filtered frame.
        shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        assertNotNull(((TexImage) field(cam, "texImage")).getFilteredFrame());
        // Pausing the activity releases the camera.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        // One camera only: no switch button.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        assertEquals(View.GONE, open(R.id.vFacyCam).get().findViewById(R.id.btSwitch).getVisibility());
    }

    @Test
    public void filters() throws Exception {
        CameraMain cam = open(R.id.vFacyCam).get();
        // With no filter chosen, the label shows "Effects".
        assertEquals("Effects", text(cam, R.id.tvFilter));
        tap(cam, R.id.ivFilter);
        assertEquals(View.VISIBLE, cam.findViewById(R.id.vFilterBar).getVisibility());
        filterItem(cam, 1);
        assertEquals("Warm", text(cam, R.id.tvFilter));
        // The choice is stored under the FacyCam mode's key as its index.
        assertEquals(1, PrefSave.getInt("Camera_Facy_Filter", 0));
        assertTrue(texFilter(cam) instanceof TexLookupFilter);
        filterItem(cam, 0);
        assertEquals("Effects", text(cam, R.id.tvFilter));
        // getClass equality rather than instanceof, because a lookup or beauty filter would also
        // pass instanceof TexFilter.
        assertEquals(TexFilter.class, texFilter(cam).getClass());

        // Beauty mode starts at level 2: a filter is grouped with the beauty filter.
        cam = open(R.id.vSelfieBety).get();
        assertEquals("Filters", text(cam, R.id.tvFilter));
        assertTrue(texFilter(cam) instanceof TexBeautyFilter);
        filterItem(cam, 2);
        assertEquals("Fresh", text(cam, R.id.tvFilter));
        // Beauty mode stores its filter under its own key, separate from the FacyCam choice.
        assertEquals(2, PrefSave.getInt("Camera_Beauty_Filter", 0));
        // With a beauty level set, the chosen filter is combined into a group.
        assertTrue(texFilter(cam) instanceof TexFilterGroup);

        // Live preview off: the choice is stored but no filter is set.
        PrefSave.setInt("Camera_Live_Preview", 0);
        cam = open(R.id.vSelfieBety).get();
        filterItem(cam, 1);
        assertEquals(1, PrefSave.getInt("Camera_Beauty_Filter", 0));
        assertEquals("", text(cam, R.id.tvFilter));
        // The plain class shows that no filter is applied even though index 1 was stored.
        assertEquals(TexFilter.class, texFilter(cam).getClass());
    }

    @Test
    public void beautyLevels() throws Exception {
        CameraMain cam = open(R.id.vSelfieBety).get();
        // The sticker button is hidden in the selfie beauty mode.
        assertEquals(View.GONE, cam.findViewById(R.id.btSticker).getVisibility());
        View level0 = cam.findViewById(R.id.ivBeLevel0);
        View level2 = cam.findViewById(R.id.ivBeLevel2);
        View level4 = cam.findViewById(R.id.ivBeLevel4);
        // The initial level is marked by a background on its button.
        assertNotNull(level2.getBackground());
        tap(cam, R.id.vBeauty);
        assertEquals(View.VISIBLE, cam.findViewById(R.id.vBeautyBar).getVisibility());
        // Choosing level 4 moves the mark from level 2 to level 4, shows "Beauty 4", stores 4 and
        // keeps a beauty filter.
        level4.performClick();
        assertNull(level2.getBackground());
        assertNotNull(level4.getBackground());
        assertEquals("Beauty 4", text(cam, R.id.tvMessage));
        assertEquals(4, PrefSave.getInt("Camera_Beauty_Level", 0));
        assertTrue(texFilter(cam) instanceof TexBeautyFilter);
        level0.performClick();
        assertEquals("None", text(cam, R.id.tvMessage));
        // Default 9 proves 0 was stored and is not the default being returned.
        assertEquals(0, PrefSave.getInt("Camera_Beauty_Level", 9));
        // Level 0 leaves only the pass-through filter.
        assertEquals(TexFilter.class, texFilter(cam).getClass());
    }

    /** The decoration the native engine draws over a blank photo's face. */
    private static Bitmap deco(CameraMain cam) {
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // A white 200x200 bitmap. Any change from white is drawn decoration.
        photo.eraseColor(Color.WHITE);
        cam.drawFacyOnBitmap(photo);
        return photo;
    }

    @Test
    public void faceDecorations() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        CameraMain cam = open(R.id.vFacyCam).get();
        Bitmap first = deco(cam);
        // Even the default decoration draws something.
        assertFalse(first.sameAs(blank));
        // The default deco's ears: one in each half of the composer's 400-wide canvas.
        Bitmap face = ((FaceComposer) field(cam, "decoHelper")).getResult();
        assertTrue(Color.alpha(face.getPixel(100, 100)) > 0 && Color.alpha(face.getPixel(300, 100)) > 0);
        tap(cam, R.id.btSticker);
        assertEquals(View.VISIBLE, cam.findViewById(R.id.vStickerBar).getVisibility());
        assertEquals(View.VISIBLE, cam.findViewById(R.id.btTab04).getVisibility());
        assertEquals(View.GONE, cam.findViewById(R.id.btTab05).getVisibility());
        // This tab's grid lists three items. Item 2 stores "B01.png" and changes what is drawn.
        assertEquals(3, ((GridView) cam.findViewById(R.id.vQckGrid)).getAdapter().getCount());
        gridItem(cam, 2);
        assertEquals("B01.png", PrefSave.getStr("Camera_Facy_Deco"));
        Bitmap chosen = deco(cam);
        assertFalse(chosen.sameAs(first));

        // Position 0 of Ears and Noses clears them: nothing is left to draw, until an eye is set.
        tap(cam, R.id.btTab02);
        gridItem(cam, 0);
        tap(cam, R.id.btTab03);
        gridItem(cam, 0);
        // With ears and noses cleared, nothing is drawn over the white photo.
        assertTrue(deco(cam).sameAs(blank));
        tap(cam, R.id.btTab04);
        gridItem(cam, 1);
        // Setting an eye item makes the drawing non-blank again.
        assertFalse(deco(cam).sameAs(blank));

        tap(cam, R.id.btMotion);
        // Motion mode swaps the tabs: tab 05 appears and tab 01 is hidden.
        assertEquals(View.VISIBLE, cam.findViewById(R.id.btTab05).getVisibility());
        assertEquals(View.GONE, cam.findViewById(R.id.btTab01).getVisibility());
        gridItem(cam, 2);
        // The chosen video is stored as the MD5 string of its file name. Item 0 stores "NONE".
        assertEquals(AppUtil.getMD5String("snow.avi"), PrefSave.getStr("Camera_Facy_Video"));
        gridItem(cam, 0);
        assertEquals("NONE", PrefSave.getStr("Camera_Facy_Video"));

        // The stored face anim returns on the next start (B01's ears stand still: compare them).
        Bitmap again = deco(open(R.id.vFacyCam).get());
        // Only the top 55 rows of both 200x200 drawings are compared.
        assertTrue(Bitmap.createBitmap(again, 0, 0, 200, 55).sameAs(Bitmap.createBitmap(chosen, 0, 0, 200, 55)));
    }

    @Test
    public void controls() throws Exception {
        // Seeded before open so the lines view starts with it.
        PrefSave.setInt("Camera_Grid_Lines", 5);
        CameraMain cam = open(R.id.vFacyCam).get();
        Camera camera = camera(cam);
        tap(cam, R.id.btSound);
        // The sound button's tag turns "OFF", and the camera's shutter sound is disabled. A second
        // tap enables it again.
        assertEquals("OFF", cam.findViewById(R.id.btSound).getTag());
        assertFalse(shadowOf(camera).isShutterSoundEnabled());
        tap(cam, R.id.btSound);
        assertTrue(shadowOf(camera).isShutterSoundEnabled());

        View lines = cam.findViewById(R.id.linesView);
        Bitmap grid = Bitmap.createBitmap(lines.getWidth(), lines.getHeight(), Bitmap.Config.ARGB_8888);
        lines.draw(new Canvas(grid));
        // The lines view has a non-transparent pixel at a third of its width, at mid-height.
        assertTrue(Color.alpha(grid.getPixel(lines.getWidth() / 3, lines.getHeight() / 2)) > 0);

        tap(cam, R.id.btHelp);
        Dialog help = ShadowDialog.getLatestDialog();
        // On the back camera, help shows both the flash and the sound rows.
        assertEquals(View.VISIBLE, help.findViewById(R.id.vHelpFlash).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.vHelpSound).getVisibility());
        help.dismiss();
        // The front camera has no flash and a fixed shutter sound.
        tap(cam, R.id.btSwitch);
        // After switching to the front camera, flash and sound buttons are hidden, and so are
        // their help rows.
        assertEquals(View.GONE, cam.findViewById(R.id.btFlash).getVisibility());
        assertEquals(View.GONE, cam.findViewById(R.id.btSound).getVisibility());
        tap(cam, R.id.btHelp);
        help = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, help.findViewById(R.id.vHelpFlash).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.vHelpSound).getVisibility());
        help.dismiss();

        tap(cam, R.id.btGallery);
        // The gallery button starts AlbumsGallery.
        assertEquals(AlbumsGallery.class.getName(),
                shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void capture() throws Exception {
        CameraMain cam = open(R.id.vFacyCam).get();
        // Emptied after open, so newPhoto finds only the picture taken here.
        clearPhotos();
        tap(cam, R.id.btCapture);
        File saved = newPhoto(cam, icon(cam));
        // The saved path was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        // The back camera's picture is turned right: the yellow corner goes to the top right.
        Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
        // The 640x480 picture turned right becomes 480x640. The yellow top-left quarter moves to
        // the top right, so (470, 10) is yellow and (10, 10) is not.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        assertTrue(yellow(photo.getPixel(470, 10)));
        assertFalse(yellow(photo.getPixel(10, 10)));

        // Front camera, volume key: turned left and mirrored, the yellow corner is at the bottom right.
        tap(cam, R.id.btSwitch);
        clearPhotos();
        // Volume down takes a picture, like the capture button.
        cam.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        photo = BitmapFactory.decodeFile(newPhoto(cam, icon(cam)).getPath());
        // Turned left, the yellow corner goes to the bottom left, and mirroring moves it to the
        // bottom right: (470, 630) in the 480x640 photo.
        assertTrue(yellow(photo.getPixel(470, 630)));
        assertFalse(yellow(photo.getPixel(470, 10)));
    }

    @Test
    public void timerTakesPhotosWithSoundAndRepeats() throws Exception {
        // A 5-second timer with repeat is seeded before the selfie screen opens.
        PrefSave.setInt("Camera_Timer_Value", 5);
        PrefSave.setInt("Camera_Timer_Repeat", 5);
        CameraMain cam = open(R.id.vSelfieBety).get();
        // The SoundPool is reached through two private fields, so its playbacks can be counted.
        SoundPool sounds = (SoundPool) field(field(cam, "soundHelper"), "soundPool");
        clearPhotos();
        tap(cam, R.id.btCapture);
        // Capture starts the countdown, showing "5".
        assertEquals("5", text(cam, R.id.timerView));
        idle(4500);
        // After 4.5 s no photo exists yet. So far there were two beep playbacks and one end
        // playback.
        assertEquals(0, new File(AppMain.facyCameraDir).list().length);
        assertEquals(2, shadowOf(sounds).getResourcePlaybacks(R.raw.cam_timer_beep).size());
        assertEquals(1, shadowOf(sounds).getResourcePlaybacks(R.raw.cam_timer_end).size());
        Object oldIcon = icon(cam);
        // One more second completes the countdown and a photo is saved.
        idle(1000);
        newPhoto(cam, oldIcon);
        // Timer repeat: another countdown 2 s later, another photo.
        clearPhotos();
        // 2 s after the photo, the countdown view is shown again.
        idle(2000);
        assertEquals(View.VISIBLE, cam.findViewById(R.id.timerView).getVisibility());
        oldIcon = icon(cam);
        // The second countdown, 5 s more, produces another single photo.
        idle(5000);
        newPhoto(cam, oldIcon);
    }

    @Test
    public void timerCycle() {
        CameraMain cam = open(R.id.vFacyCam).get();
        String[] tags = { "5S", "10S", "20S", "OFF" };
        int[] values = { 5, 10, 20, 0 };
        // Each tap moves to the next value: 5, 10, 20, then off. The tag, the stored value and the
        // message follow it.
        for (int i = 0; i < 4; i++) {
            tap(cam, R.id.btTimer);
            assertEquals(tags[i], cam.findViewById(R.id.btTimer).getTag());
            assertEquals(values[i], PrefSave.getInt("Camera_Timer_Value", -1));
            assertEquals(values[i] == 0 ? "Timer: OFF" : "Timer: " + values[i] + "s", text(cam, R.id.tvMessage));
        }
        tap(cam, R.id.btTimer);
        tap(cam, R.id.btTimer);
        // Two more taps from off give 10S. A newly opened screen also shows 10S, so the value is
        // read back from settings.
        assertEquals("10S", open(R.id.vFacyCam).get().findViewById(R.id.btTimer).getTag());
    }

    @Test
    public void flashCycle() throws Exception {
        CameraMain cam = open(R.id.vFacyCam).get();
        Camera camera = camera(cam);
        String[] modes = { "on", "auto", "off" };
        String[] messages = { "Flash ON", "Flash AUTO", "Flash OFF" };
        // Starting from off, taps give on, auto, off. Each shows its message and sets the camera's
        // flash mode.
        for (int i = 0; i < 3; i++) {
            tap(cam, R.id.btFlash);
            assertEquals(modes[i], camera.getParameters().getFlashMode());
            assertEquals(messages[i], text(cam, R.id.tvMessage));
        }
        // Without auto, on goes straight back to off.
        shadowOf(camera.getParameters()).setSupportedFlashModes("off", "on");
        // With only off and on supported, taps alternate between the two.
        tap(cam, R.id.btFlash);
        assertEquals("on", camera.getParameters().getFlashMode());
        tap(cam, R.id.btFlash);
        assertEquals("off", camera.getParameters().getFlashMode());
    }

    @Test
    public void filterNameRules() throws Exception {
        String[][] names = { { "Normal", "Warm", "Cool" }, { "Normal", "Rosy", "Fresh" } };
        int[] tiles = { R.id.vFacyCam, R.id.vSelfieBety };
        for (int mode = 0; mode < 2; mode++) {
            CameraMain cam = open(tiles[mode]).get();
            for (int i = 0; i < 3; i++) {
                // Choosing each item shows its name in the message: Normal, Warm and Cool in
                // FacyCam mode; Normal, Rosy and Fresh in beauty mode.
                filterItem(cam, i);
                assertEquals(names[mode][i], text(cam, R.id.tvMessage));
            }
        }
        // A stored index past the list leaves the label empty and the pass-through filter.
        PrefSave.setInt("Camera_Facy_Filter", 7);
        CameraMain cam = open(R.id.vFacyCam).get();
        // Index 7 is past both three-item lists. The screen opens with an empty label and only the
        // pass-through filter.
        assertEquals("", text(cam, R.id.tvFilter));
        assertEquals(TexFilter.class, texFilter(cam).getClass());
    }

    @Test
    public void back() throws Exception {
        CameraMain cam = open(R.id.vFacyCam).get();
        Camera camera = camera(cam);
        tap(cam, R.id.btSticker);
        // With the sticker bar open, Back only closes the bar and the activity keeps running.
        cam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, cam.findViewById(R.id.vStickerBar).getVisibility());
        assertFalse(cam.isFinishing());
        filterItem(cam, 1);
        // With no bar open, Back finishes the activity, releases the camera and resets the filter
        // to the plain pass-through class, even though a filter was chosen.
        cam.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(cam.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(TexFilter.class, texFilter(cam).getClass());
    }
}
