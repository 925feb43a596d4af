/*
 * Robolectric tests of AppMain, the home screen, run against a local AppServer that is started
 * once for the class and reached through the facycam.server system property. AsyncTasks run inline
 * and the main looper is driven by hand, so delayed work runs only under idle or waitFor. The
 * start helper grants permissions, resumes the activity and clears leftover dialogs, while next,
 * shown and text read what was started or displayed. Launch counters persist in the FacyCam
 * preferences between handleFirstLaunch calls.
 */
package com.sytetra.android.FacyCam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.libapi.NewsMgr;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] CAMERA = {"android.permission.CAMERA"};
    private static final int[] GRANTED = {0};
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binding to port 0 lets the system pick a free port, which is closed at once so AppServer
        // can bind the same number.
        ServerSocket free = new ServerSocket(0);
        free.close();
        AppServer.start(free.getLocalPort());
        System.setProperty("facycam.server", "http://localhost:" + free.getLocalPort() + "/");
    }

    @AfterClass
    public static void stopServer() {
        AppServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes AsyncTasks run on the calling thread, so their results exist as soon as execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clears the static launch report so that waitFor matches only a report sent during this
        // test.
        AppServer.lastLaunch = null;
    }

    /** AppMain for a user who granted the permissions, after its first resume. */
    private AppMain start(Intent intent, String[]... granted) {
        for (String[] p : granted) shadowOf(app).grantPermissions(p);
        AppMain main = Robolectric.buildActivity(AppMain.class, intent).setup().get();
        // Runs the main-looper tasks that are already due, so work queued during setup has
        // finished.
        idle(0);
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss(); // a promo of an earlier test's news
        return main;
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the preference file the tests read AppMain's counters
        // from.
        return app.getSharedPreferences("FacyCam", 0);
    }

    private Intent next() {
        Intent next;
        // Pops started intents until one names a component or carries data, returning null once
        // the queue is empty.
        do next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null && next.getData() == null); // a permission prompt
        return next;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static Dialog shown() {
        Dialog top = null;
        // Keeps the last dialog that is still showing, so dismissed ones are skipped and null
        // means nothing is on screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, draining the looper each
        // time so posted results get handled; the final assert fails the test on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startUpAsksForStorageThenPreparesTheData() {
        // Built without granting storage, so the activity asks for it with request code 2001
        // instead of preparing data.
        AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
        assertEquals(2001, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(STORAGE);
        // GRANTED holds 0, which is PackageManager.PERMISSION_GRANTED, and the callback is invoked
        // directly with that result.
        main.onRequestPermissionsResult(2001, STORAGE, GRANTED);
        idle(0);
        for (String f : new String[]{"frontalface", "left_eye", "right_eye"}) {
            assertTrue(new File(main.getFilesDir(), f + ".xml").length() > 0);
        }
        assertTrue(new File(AppMain.facyDataDir, ".nomedia").exists());
        assertTrue(new File(AppMain.facyDataDir).list().length > 1);
        assertTrue(new File(AppMain.facyCameraDir).isDirectory());
        // No ProgressDialog may still be showing once preparation is done.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());

        shadowOf(app).denyPermissions(STORAGE);
        AppMain denied = Robolectric.buildActivity(AppMain.class).setup().get();
        // -1 is PERMISSION_DENIED, and the expected reaction is a toast followed by the activity
        // finishing.
        denied.onRequestPermissionsResult(2001, STORAGE, new int[]{-1});
        assertEquals("Permission rejected! Your app may not work properly!", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void tilesOpenTheirScreens() {
        AppMain main = start(null, STORAGE);
        main.findViewById(R.id.btOptions).performClick();
        assertEquals("Start", next().getStringExtra("Mode"));
        main.findViewById(R.id.vMyGallery).performClick();
        assertEquals(AlbumsGallery.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.vBetyEditor).performClick();
        assertEquals("INTERNAL", next().getStringExtra("Mode"));

        main.findViewById(R.id.vFacyCam).performClick();
        // The camera tile asks for the camera permission with code 2002 rather than opening the
        // camera at once.
        assertEquals(2002, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(CAMERA);
        main.onRequestPermissionsResult(2002, CAMERA, GRANTED);
        // Nothing starts right after the grant; the camera intent appears only after the looper
        // has advanced 100 ms.
        assertNull(next());
        idle(100);
        assertEquals("FACY", next().getStringExtra("CamMode"));
        main.findViewById(R.id.vSelfieBety).performClick();
        idle(100);
        Intent camera = next();
        assertEquals(CameraMain.class.getName(), camera.getComponent().getClassName());
        assertEquals("BEAUTY", camera.getStringExtra("CamMode"));

        // commit writes synchronously, so the next start sees App_Show_Homepage at 0 and goes
        // straight to the FACY camera; the camera grant made earlier in this test still holds.
        prefs().edit().putInt("App_Show_Homepage", 0).commit();
        start(null);
        idle(100);
        assertEquals("FACY", next().getStringExtra("CamMode"));
    }

    @Test
    public void imagesSentByOtherAppsOpenTheEditor() {
        Uri photo = Uri.parse("file:///sdcard/photo.jpg");
        start(new Intent(Intent.ACTION_EDIT).setDataAndType(photo, "image/jpeg"), STORAGE);
        Intent editor = next();
        assertEquals(BeautyEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals("EXTERNAL", editor.getStringExtra("Mode"));
        assertEquals(photo, editor.getData());

        // A VIEW intent with an image type but no data keeps the home screen and starts nothing.
        assertFalse(start(new Intent(Intent.ACTION_VIEW).setType("image/png")).isFinishing());
        assertNull(next());
        // A non-image type is refused, so the activity finishes with a toast.
        assertTrue(start(new Intent(Intent.ACTION_VIEW).setDataAndType(photo, "text/plain")).isFinishing());
        assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineLaunchesLeadToTheForcedUpdate() {
        AppMain main = start(null, STORAGE);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Starting from 18 offline launches and a fixed install time, one offline
        // handleFirstLaunch raises the offline count to 19 and the launch total from 1 to 2. It
        // keeps the install time and shows no dialog.
        prefs().edit().putInt("App_Offline_Count", 18).putLong("App_Install_Time", 42).commit();
        main.handleFirstLaunch();
        assertEquals(19, prefs().getInt("App_Offline_Count", 0));
        assertEquals(2, prefs().getInt("App_Launch_Total", 0));
        assertEquals(42, prefs().getLong("App_Install_Time", 0));
        assertNull(shown());

        // The next offline launch shows the update dialog and counts one showing; its OK only
        // toasts, because there is no connection.
        main.handleFirstLaunch();
        assertEquals(1, prefs().getInt("App_ShowForce_Count", 0));
        assertEquals(" Checking for Update", text(shown(), R.id.tvTitle));
        shown().findViewById(R.id.btOK).performClick();
        assertEquals("Not Internet connection", ShadowToast.getTextOfLatestToast());

        // With 23 offline launches and 4 showings, the dialog drops OK and leaves No, which closes
        // the app.
        prefs().edit().putInt("App_Offline_Count", 23).putInt("App_ShowForce_Count", 4).commit();
        main.handleFirstLaunch();
        assertEquals(View.GONE, shown().findViewById(R.id.btOK).getVisibility());
        shown().findViewById(R.id.btNo).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchesAreCountedReportedAndRateOrCheckForNewVersions() throws Exception {
        long now = System.currentTimeMillis();
        AppMain main = start(null, STORAGE);
        assertEquals(1, prefs().getInt("App_Launch_Total", 0));
        // The first launch stores the install time, so that time is no earlier than the one read
        // before start.
        assertTrue(prefs().getLong("App_Install_Time", 0) >= now);
        // The launch report is awaited because it may arrive after start returns.
        waitFor(() -> AppServer.lastLaunch != null);
        assertTrue(AppServer.lastLaunch.endsWith("app=facycam offline=0 first=1"));
        prefs().edit().putInt("App_Offline_Count", 25).putInt("App_ShowForce_Count", 6)
                .putInt("App_Launch_Total", 14).commit();
        // Online, handleFirstLaunch resets both offline counters to 0, and its report still
        // carries the 25 offline launches counted before the reset; this is launch 15.
        main.handleFirstLaunch();
        assertEquals(0, prefs().getInt("App_Offline_Count", -1));
        assertEquals(0, prefs().getInt("App_ShowForce_Count", -1));
        waitFor(() -> AppServer.lastLaunch != null && AppServer.lastLaunch.endsWith("offline=25 first=0"));
        shown().findViewById(R.id.btOK).performClick(); // the 15th: love the app
        Uri store = Uri.parse("market://details?id=" + app.getPackageName());
        assertEquals(store, next().getData());

        main.handleFirstLaunch(); // the 16th: neither
        assertNull(shown());
        prefs().edit().putInt("App_Launch_Total", 20).commit();
        // At launch 21 the dialog text comes from the server's new-version answer, so it is
        // awaited, and its OK opens the store page.
        main.handleFirstLaunch();
        waitFor(() -> shown() != null);
        assertEquals("FacyCam 1.1 is out with new stickers.", text(shown(), R.id.tvMessage));
        assertEquals("Later", text(shown(), R.id.btNo));
        shown().findViewById(R.id.btOK).performClick();
        assertEquals(store, next().getData());

        // When called directly with third argument 1, the dialog hides its close button and No
        // finishes the activity.
        main.showNewVersionDialog("Must update", "http://localhost/new.apk", "1");
        assertEquals(View.GONE, shown().findViewById(R.id.btClose).getVisibility());
        shown().findViewById(R.id.btNo).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newsFromTheServerShowOnLaterResumes() throws Exception {
        ReflectionHelpers.setStaticField(NewsMgr.class, "newsDir", null); // a new process: no news folder yet
        ActivityController<AppMain> controller = Robolectric.buildActivity(AppMain.class).setup();
        AppMain main = controller.get();
        shadowOf(app).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(2001, STORAGE, GRANTED);
        // The download starts after the storage grant; once the config file exists, the image and
        // both preference strings are expected as well.
        waitFor(() -> new File(main.getFilesDir(), "news_config.json").exists());
        assertTrue(new File(main.getFilesDir(), "news_news1.png").length() > 0);
        assertEquals("0-30-4-9", prefs().getString("Ads_Config", null));
        assertEquals("0-60-1-100-1-1-1", prefs().getString("AppShare_Config", null));

        // The stored news are applied on the next resume, not during the one that downloaded them.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.ivTopGirl).getVisibility());
        assertEquals("Sticker Pack", ((TextView) main.findViewById(R.id.tvNewFeed)).getText().toString());
        assertNotNull(shown().findViewById(R.id.ivPromo));
        main.findViewById(R.id.ivNewsPromo).performClick();
        assertEquals(Uri.parse("http://www.example.com/frames"), next().getData());
        // After 500 ms the top image is visible again.
        idle(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivTopGirl).getVisibility());
        main.findViewById(R.id.vNewFeed).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.stickers"), next().getData());
    }

    @Test
    public void exitSchedulesTheReminderThatOpensTheApp() {
        AppMain main = start(null, STORAGE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed and opens an exit question; its first button dismisses it and its
        // second finishes the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Do you want to exit FacyCam?", text(shown(), R.id.tvMessage));
        shown().findViewById(R.id.btAct1).performClick();
        assertNull(shown());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shown().findViewById(R.id.btAct2).performClick();
        assertTrue(main.isFinishing());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The reminder is due two days ahead, 2 × 24 × 3600 × 1000 = 172,800,000 ms of elapsed
        // realtime, within a tolerance of one second.
        assertEquals(2 * 24 * 3600 * 1000L, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        String msg = shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_message");
        assertTrue(msg.length() > 0);
        // Firing the alarm delivers its PendingIntent, and the resulting notification must repeat
        // the alarm's message and open AppMain.
        alarms.fireAlarm(alarm);
        idle(0);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(msg, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AppMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void galleryIconIsTheNewestPhotoCroppedAndRounded() throws Exception {
        start(null, STORAGE);
        File dir = new File(AppMain.facyCameraDir);
        for (File f : dir.listFiles()) f.delete();
        // With no photos in the camera folder there is no icon.
        assertNull(AppMain.getAppGalleryIcon(160, 16, 2));
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        photo.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "old.png")));
        // The green photo is dated 100 seconds back, so the red one is newest and green must never
        // show.
        new File(dir, "old.png").setLastModified(System.currentTimeMillis() - 100000);
        photo.eraseColor(Color.RED);
        // The 45 blue columns lie inside the 50 columns per side that a centered square crop of
        // 400×300 removes.
        for (int y = 0; y < 300; y++) for (int x = 0; x < 45; x++) photo.setPixel(x, y, Color.BLUE); // cropped away
        photo.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(dir, "new.png")));
        // Expected: transparent outside the frame at x 5 and at the corner (22,22), a white border
        // at x 20, and the red photo from x 24 inward.
        Bitmap icon = AppMain.getAppGalleryIcon(160, 16, 2);
        assertEquals(0, icon.getPixel(5, 80));
        assertEquals(0, icon.getPixel(22, 22));
        assertEquals(Color.WHITE, icon.getPixel(20, 80));
        assertEquals(Color.RED, icon.getPixel(24, 80));
        assertEquals(Color.RED, icon.getPixel(80, 80));
    }
}
