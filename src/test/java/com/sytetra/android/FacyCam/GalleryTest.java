/*
 * Drives the app's gallery screens under Robolectric: the album pager (AlbumsGallery), the
 * app-folder photo grid (GalleryPhotos) and the one-photo viewer (ImageViewer). The photos are
 * files written under the public folders and registered with MediaStoreStandIn. Each test creates
 * its files with photo or sized, whose modification times set the newest-first order the screens
 * are expected to keep. It then reaches a screen through the intents AppMain and each screen start
 * (next, grid, viewer) and checks views, intents, toasts and files. AsyncTask work runs inline and
 * idle advances the main looper after each action, so every check sees the settled result.
 */
package com.sytetra.android.FacyCam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSignIn;
import com.google.android.gms.ads.AdView;
import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.cloud.FbMgr;
import com.sytetra.android.FacyCam.testing.MediaStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Base modification time in ms: tests add offsets to it so newer files carry larger values,
     * and photo also seeds its noise from the same number.
     */
    private static final long T = 1_700_000_000_000L;
    /**
     * The main screen built in setUp; grid and viewer start the gallery screens from it.
     */
    private AppMain home;

    @Before
    public void setUp() {
        // Installed before any activity is built, so every screen in the test queries the same
        // store that photo and sized fill.
        MediaStoreStandIn.install();
        // Points the app folder at DCIM/FacyCamera/ in Robolectric's storage, where the tests'
        // DCIM/FacyCamera files land. findGalleries' result is compared against this exact string,
        // trailing slash included.
        AppMain.facyCameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/FacyCamera/";
        // Granted up front, so no screen in these tests waits on a permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask bodies run at once on the calling thread, so a listing or a delete is done by
        // the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup runs the activity from create to resume; idle then runs what AppMain posted while
        // starting.
        home = Robolectric.buildActivity(AppMain.class).setup().get();
        idle();
    }

    @Test
    public void albumsShowATabPerFolderAndTheStripFollowsThePager() throws Exception {
        // Big photos (220 px of noise) exceed 100 kB and small ones (60 px) do not; the album
        // rules checked below hinge on this split and on the times.
        String s1 = photo("DCIM/FacyCamera/s1.png", true, T), s2 = photo("DCIM/FacyCamera/s2.png", false, T + 2000);
        String c1 = photo("DCIM/Camera/c1.png", true, T + 5000);
        photo("DCIM/Camera/c2.png", false, T + 9000);
        photo("Pictures/Screenshots_2020/x.png", true, T + 7000);
        // Download holds only a small file, so it must get no tab.
        photo("Download/tiny.png", false, T + 8000);
        home.findViewById(R.id.vMyGallery).performClick();
        AlbumsGallery albums = next(home, AlbumsGallery.class);
        ViewPager pager = albums.findViewById(R.id.pagerAlbums);
        // The tab strip's first child holds one view per album.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) albums.findViewById(R.id.tabIndicator)).getChildAt(0);

        // Three tabs. Screenshots_2020 (newest big photo at T+7000) must come before Camera
        // (newest big at T+5000), even though Camera's small c2 at T+9000 is newer. So folders are
        // ordered by their newest photo over 100 kB, with the app folder pinned first.
        assertEquals(3, tabs.getChildCount());
        assertEquals("FacyCamera", ((TextView) tabs.getChildAt(0)).getText().toString());
        // Screenshots_2020 (16 characters) is cut to its first 11 characters plus "...".
        assertEquals("Screenshots...", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Camera", ((TextView) tabs.getChildAt(2)).getText().toString());
        // The app folder's page lists both its photos, the small s2 included, newest first.
        assertEquals(Arrays.asList(s2, s1), paths(shownGrid(pager)));
        tabs.getChildAt(2).performClick();
        idle();
        // A tab tap moves the pager to that page and moves the selection with it.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected() && !tabs.getChildAt(0).isSelected());
        // The Camera page keeps only c1: its small c2 is left out, unlike s2 on the app folder's
        // page.
        assertEquals(Arrays.asList(c1), paths(shownGrid(pager)));
        // The other direction: paging without touching the strip must still move the selection.
        pager.setCurrentItem(1);
        idle();
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(2).isSelected());
    }

    @Test
    public void folderListingKeepsOver100kBPutsTheAppFolderFirstAndCutsLongTitles() throws Exception {
        // sized files hold no picture; only their byte counts and times matter to the folder
        // listing.
        String own = sized("DCIM/FacyCamera/old.jpg", 300000, T);
        sized("Pictures/Holidays_2019/a.jpg", 100001, T + 1000);
        sized("Pictures/Holidays_20190/a.jpg", 200000, T + 2000);
        // Exactly 100000 bytes is not over the limit, so Exact must get no tab.
        sized("Pictures/Exact/a.jpg", 100000, T + 3000);
        PagerAdapter tabs = ((ViewPager) Robolectric.buildActivity(AlbumsGallery.class).setup().get()
                .findViewById(R.id.pagerAlbums)).getAdapter();
        assertEquals(3, tabs.getCount());
        assertEquals("FacyCamera", tabs.getPageTitle(0));
        // Holidays_20190 (14 characters) is cut to 11 characters plus "...", while Holidays_2019
        // (13) stays whole. The newer folder (T+2000) comes first.
        assertEquals("Holidays_20...", tabs.getPageTitle(1));
        assertEquals("Holidays_2019", tabs.getPageTitle(2));

        // With the app folder's only file gone from disk, a direct listing must return just the
        // two Holidays folders.
        new File(own).delete();
        List<String> paths = new ArrayList<>();
        AlbumsGallery.findGalleries(home, paths, 0);
        assertEquals(2, paths.size());
        assertFalse(paths.contains(AppMain.facyCameraDir));
    }

    @Test
    public void albumPhotoOpensTheEditorAndItsMenuActs() throws Exception {
        // Both photos are big; b is newer, so it is cell 0 of the album grid.
        String a = photo("DCIM/FacyCamera/a.png", true, T), b = photo("DCIM/FacyCamera/b.png", true, T + 1000);
        AlbumsGallery albums = Robolectric.buildActivity(AlbumsGallery.class).setup().get();
        idle();
        GridView grid = albums.findViewById(R.id.gridAlbum);
        // A plain tap on cell 0 opens the editor on b.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEditorOf(b, shadowOf(albums).getNextStartedActivity());
        // Each menu call long-presses the cell and taps one entry, which must start its own intent
        // or show its own toast.
        menu(grid, 0, R.id.vEdit);
        assertEditorOf(b, shadowOf(albums).getNextStartedActivity());
        menu(grid, 0, R.id.vMore);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(albums).getNextStartedActivity().getAction());
        menu(grid, 0, R.id.vInsta);
        assertTrue(shadowOf(albums).getNextStartedActivity().getDataString().startsWith("market://"));
        // Without a signed-in account, the Facebook entry only shows a toast.
        menu(grid, 0, R.id.vFacebook);
        assertEquals("Please login Facebook!", ShadowToast.getTextOfLatestToast());
        // Signs in: the account set on FacebookSignIn is reported back through FbMgr with the
        // result data FacebookSignIn provides.
        FacebookSignIn.setAccount("Ann");
        FbMgr.onActivityResult(64206, Activity.RESULT_OK, FacebookSignIn.getResultData());
        menu(grid, 0, R.id.vFacebook);
        // Element 2 of the latest post must be b's path, the long-pressed photo.
        assertEquals(b, FacebookSignIn.posts.get(FacebookSignIn.posts.size() - 1)[2]);
        // Signed out and cleared, so later tests start without an account.
        FbMgr.signOut();
        FacebookSignIn.setAccount(null);
        // btClose must dismiss the menu.
        assertFalse(menu(grid, 0, R.id.btClose).isShowing());

        // Cell 1 is a. In the album menu, vDelete acts at once with no confirmation dialog, unlike
        // in GalleryPhotos.
        menu(grid, 1, R.id.vDelete);
        assertFalse(new File(a).exists());
        // The media store row must go too, and the grid is rebuilt from what remains.
        assertEquals(0, rows(a));
        assertEquals(Arrays.asList(b), paths((GridView) albums.findViewById(R.id.gridAlbum)));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoGridListsTheAppFolderAndDeletesOnlyOnOk() throws Exception {
        photo("DCIM/FacyCamera/a.png", true, T);
        // b is small, yet GalleryPhotos must list it: the app folder's grid ignores size and
        // orders newest first.
        String b = photo("DCIM/FacyCamera/b.png", false, T + 1000);
        String c = photo("DCIM/FacyCamera/c.png", true, T + 2000);
        GalleryPhotos g = grid();
        assertEquals(Arrays.asList("c.png", "b.png", "a.png"), GalleryPhotos.photoFileNames);
        View cell = g.gridView.getChildAt(0);
        // The thumbnail finishes in real time, so this polls up to 300 times 10 ms (about 3 s) for
        // cell 0's progress bar to go.
        for (int i = 0; i < 300 && cell.findViewById(R.id.prgBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.GONE, cell.findViewById(R.id.prgBar).getVisibility());
        assertNotNull(((ImageView) cell.findViewById(R.id.ivPhoto)).getDrawable());

        // Tapping cell 0 opens the viewer on c, with Position "0" passed as a string.
        g.gridView.performItemClick(cell, 0, 0);
        assertViewerOf(c, "0", shadowOf(g).getNextStartedActivity());
        menu(g.gridView, 1, R.id.vView);
        assertViewerOf(b, "1", shadowOf(g).getNextStartedActivity());
        menu(g.gridView, 1, R.id.vDelete);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirmation's title starts with a space.
        assertEquals(" Delete photo?", ((TextView) ask.findViewById(R.id.tvTitle)).getText().toString());
        // Cancel must leave the file in place.
        ask.findViewById(R.id.btCancel).performClick();
        assertTrue(new File(b).exists());
        menu(g.gridView, 1, R.id.vDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        assertFalse(new File(b).exists());
        assertEquals(Arrays.asList("c.png", "a.png"), GalleryPhotos.photoFileNames);
        assertEquals(2, g.gridView.getAdapter().getCount());
        // The deleted path must be handed to MediaScannerConnection.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(b));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // vBack finishes the grid.
        g.findViewById(R.id.vBack).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void viewerDragsZoomsAndSwipesToTheNextPhoto() throws Exception {
        photo("DCIM/FacyCamera/a.png", true, T);
        String b = photo("DCIM/FacyCamera/b.png", true, T + 1000);
        photo("DCIM/FacyCamera/c.png", true, T + 2000);
        // Position 0 is c, the newest of the three.
        ImageViewer v = viewer(0);
        float[] m0 = values(v.currentView.getImageMatrix());
        // A one-finger drag of (+50, +30) must shift the image matrix's translation by exactly
        // that amount.
        Start.touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        Start.touch(v, MotionEvent.ACTION_MOVE, 150, 130);
        Start.touch(v, MotionEvent.ACTION_UP, 150, 130);
        float[] m1 = values(v.currentView.getImageMatrix());
        assertEquals(m0[Matrix.MTRANS_X] + 50, m1[Matrix.MTRANS_X], 0.01);
        assertEquals(m0[Matrix.MTRANS_Y] + 30, m1[Matrix.MTRANS_Y], 0.01);
        Start.touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        // A second finger goes down 100 px to the right of the first; pointer index 1 is packed
        // into the action bits.
        Start.touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        // Moving it to 200 px away doubles the finger spacing, so the scale must double.
        Start.touch(v, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
        assertEquals(2 * m1[Matrix.MSCALE_X], values(v.currentView.getImageMatrix())[Matrix.MSCALE_X], 0.01);
        Start.touch(v, MotionEvent.ACTION_UP, 100, 100);
        // Lifting after a pinch must not change the page.
        assertEquals(0, v.position);

        Object first = v.currentView;
        // A 160 px leftward swipe moves to the next photo (b, at position 1) and slides a new
        // image view in with a TranslateAnimation.
        Start.touch(v, MotionEvent.ACTION_DOWN, 300, 100);
        Start.touch(v, MotionEvent.ACTION_UP, 140, 100);
        assertEquals(1, v.position);
        assertNotSame(first, v.currentView);
        assertTrue(v.currentView.getAnimation() instanceof TranslateAnimation);
        // Lets the slide animation run before the buttons are tapped.
        idle();
        // Edit opens the editor on b, the photo now shown.
        v.findViewById(R.id.btEdit).performClick();
        assertEditorOf(b, shadowOf(v).getNextStartedActivity());
        v.findViewById(R.id.btShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(v).getNextStartedActivity().getAction());
    }

    @Test
    public void viewerPagingStopsAtBothEndsAndShowsTheButtonsThatCanMove() throws Exception {
        photo("DCIM/FacyCamera/a.png", true, T);
        photo("DCIM/FacyCamera/b.png", true, T + 1000);
        // Two photos: position 0 is b and position 1 is a.
        ImageViewer v = viewer(0);
        View prev = v.findViewById(R.id.btImgPrev), next = v.findViewById(R.id.btImgNext);
        // A rightward swipe on the first photo must stay put.
        Start.touch(v, MotionEvent.ACTION_DOWN, 100, 100);
        Start.touch(v, MotionEvent.ACTION_UP, 300, 100);
        assertEquals(0, v.position);
        next.performClick();
        assertEquals(1, v.position);
        // On the last photo the next button hides.
        assertEquals(View.GONE, next.getVisibility());
        // A leftward swipe on the last photo must stay put.
        Start.touch(v, MotionEvent.ACTION_DOWN, 300, 100);
        Start.touch(v, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(1, v.position);
        prev.performClick();
        assertEquals(0, v.position);
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void viewerWithoutExtrasOrWithAnUndecodableFileShowsTheErrorAndFinishes() throws Exception {
        // With no extras, the viewer shows a toast and finishes during setup.
        assertTrue(Robolectric.buildActivity(ImageViewer.class).setup().get().isFinishing());
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
        // Ten bytes that no decoder accepts; with Mode "View" the viewer reaches the decode step
        // and shows the other message.
        String bad = sized("DCIM/FacyCamera/bad.jpg", 10, T);
        Intent it = new Intent(home, ImageViewer.class).putExtra("Mode", "View").putExtra("PhotoFile", bad);
        assertTrue(Robolectric.buildActivity(ImageViewer.class, it).setup().get().isFinishing());
        assertEquals("Error occurred! Memory limited", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryScreensRequestTheBannerOnResume() throws Exception {
        photo("DCIM/FacyCamera/a.png", true, T);
        // All three screens have resumed through setup, so each must already hold an AdView in
        // adsLayout.
        Activity[] screens = {Robolectric.buildActivity(AlbumsGallery.class).setup().get(), grid(), viewer(0)};
        for (Activity s : screens)
            assertTrue(((ViewGroup) s.findViewById(R.id.adsLayout)).getChildAt(0) instanceof AdView);
    }

    private static void idle() {
        // Advances the paused main looper's clock by one second, running everything posted for
        // that span, delayed messages included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A noise PNG at a path under the public folders, over 100 kB when big, dated ms, in the media store. */
    private static String photo(String path, boolean big, long ms) throws IOException {
        File f = file(path);
        // Noise barely compresses, so a 220 px side (48400 pixels) lands well over 100 kB and a 60
        // px side (3600 pixels) well under.
        int side = big ? 220 : 60;
        int[] px = new int[side * side];
        // Seeded with the time, so each file gets its own pixels, the same on every run.
        Random r = new Random(ms);
        // The OR sets every alpha byte, making each pixel opaque.
        for (int i = 0; i < px.length; i++) px[i] = r.nextInt() | 0xFF000000;
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This date drives the newest-first orders the screens show.
        f.setLastModified(ms);
        MediaStoreStandIn.addImage(f);
        return f.getPath();
    }

    /** A file of that many bytes (no picture), dated ms, in the media store. */
    private static String sized(String path, long bytes, long ms) throws IOException {
        File f = file(path);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(bytes);
        }
        f.setLastModified(ms);
        MediaStoreStandIn.addImage(f);
        return f.getPath();
    }

    private static File file(String path) {
        // Splits off the first folder: "DCIM/FacyCamera/s1.png" becomes public folder DCIM and
        // relative path FacyCamera/s1.png.
        String[] p = path.split("/", 2);
        File f = new File(Environment.getExternalStoragePublicDirectory(p[0]), p[1]);
        // Parents are created so writing the file can't fail on a missing folder.
        f.getParentFile().mkdirs();
        return f;
    }

    private static int rows(String path) {
        // Counts media store rows whose DATA column equals the path; 0 means the row is gone.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null)) {
            return c.getCount();
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the next intent that from started and runs its activity through setup, then idles
        // so its first posted work is done.
        T a = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return a;
    }

    private GalleryPhotos grid() {
        // AppMain starts GalleryPhotos directly here, not through a tap.
        home.startActivity(new Intent(home, GalleryPhotos.class));
        return next(home, GalleryPhotos.class);
    }

    private ImageViewer viewer(int pos) {
        GalleryPhotos g = grid();
        // Tapping cell pos opens the viewer on that photo; pos serves as both position and id.
        g.gridView.performItemClick(g.gridView.getChildAt(pos), pos, pos);
        return next(g, ImageViewer.class);
    }

    /** The grid of the pager's current page. */
    private static GridView shownGrid(ViewPager pager) {
        // ViewPager lays page i at left = i × width, so the child at currentItem × width is the
        // page on show; null if no child matches.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) return (GridView) pager.getChildAt(i);
        return null;
    }

    private static List<String> paths(GridView grid) {
        List<String> paths = new ArrayList<>();
        // Items are PhotoItem objects; their paths give the adapter's order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) paths.add(((PhotoItem) grid.getAdapter().getItem(i)).getPath());
        return paths;
    }

    /** Long-presses cell pos and taps the menu entry id; returns the menu. */
    private static Dialog menu(AdapterView<?> grid, int pos, int id) {
        // Calls the long-click listener directly with pos as both position and id; the menu is
        // then the latest dialog shown.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(id).performClick();
        // idle lets the entry's work and any posted UI update finish before the caller checks.
        idle();
        return menu;
    }

    private static void assertEditorOf(String path, Intent it) {
        assertEquals(BeautyEditor.class.getName(), it.getComponent().getClassName());
        assertEquals("EXTERNAL", it.getStringExtra("Mode"));
        assertEquals(path, it.getStringExtra("PhotoFile"));
    }

    private static void assertViewerOf(String path, String pos, Intent it) {
        assertEquals(ImageViewer.class.getName(), it.getComponent().getClassName());
        assertEquals("Gallery", it.getStringExtra("Mode"));
        assertEquals(pos, it.getStringExtra("Position"));
        assertEquals(path, it.getStringExtra("PhotoFile"));
    }

    private static float[] values(Matrix m) {
        // Matrix values come as a 3×3 row-major array, read by index constants such as
        // Matrix.MTRANS_X.
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }
}
