/*
 * start builds the starting intent from system properties, installs StandIns, and then loops run,
 * settle and show for each step. Screens live on two parallel deques, stack for the activities and
 * controllers for their Robolectric controllers. open and settle push and pop them together, so
 * their tops always match. settle is the only place screens change: it turns started intents into
 * screens, answers permission prompts and pops finished screens. asked and answers carry each
 * result request from the screen that asked to the screen that answers it. The static touch is
 * also used by GalleryTest to send multi-finger gestures.
 */
package com.sytetra.android.FacyCam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start: runs one activity of the app under Robolectric through the real manifest, resources
 * and stand-ins. It does only the host's and the user's part: the starting intent, Allow (or with
 * -Dpermissions=deny, Deny) on each permission prompt, the connection (none with -Doffline=true),
 * taps and the back key (leaving a screen pauses it, coming back resumes it);
 * after each step it prints what the screen shows (each visible view's id and text) and saves a
 * PNG of the window under target/start/.
 * <pre>
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dactivity=AppMain [-Daction=A]
 *     [-Ddata=URI] [-Dtype=MIME] [-Dextras=Key=value;Key2=value2] [-Dsteps=STEP,STEP,...]
 * </pre>
 * Extras that are whole numbers are put as int. Steps: tap:ID, tap:ID#N (the Nth clickable view
 * inside ID), long:ID, long:ID#N (item N of a list or grid), item:ID#N (a tap on item N),
 * touch:ID#ACTION/FX/FY[/FX2/FY2] (a touch at fractions of the view's size), back, key:NAME
 * (e.g. VOLUME_UP), wait:MS, pick:PATH (answers a picker with the file), cancelpick (cancels it), open:NAME (starts the
 * app's activity NAME by an explicit intent). A finished screen's result goes only to the screen that
 * asked for it. The photos the run saved are copied to
 * target/start/DCIM. StandIns lists the stand-ins' options.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The top is the screen on show; each entry pairs with the controller at the same depth in
     * controllers.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();
    /**
     * Drives the lifecycle: pause and stop when a screen is covered, restart and resume when it is
     * uncovered, destroy when it is popped.
     */
    private final Deque<ActivityController<? extends Activity>> controllers = new ArrayDeque<>();
    /** The requests for a result not yet answered, with the screen that asked. */
    private final java.util.Map<ShadowActivity.IntentForResult, Activity> asked = new java.util.LinkedHashMap<>();
    /** The app's screens started for a result, with the request they answer when they finish. */
    private final java.util.Map<Activity, ShadowActivity.IntentForResult> answers = new java.util.HashMap<>();
    /**
     * The permission request last answered, compared by identity, because Robolectric keeps
     * reporting the latest request.
     */
    private Object lastPrompt;
    /**
     * Toast text already printed; show prints a toast only when it differs.
     */
    private String lastToast;
    /**
     * Numbers the PNGs in step order, starting at 00.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "AppMain");
        // A bare name is taken from the app's package, so AppMain becomes
        // com.sytetra.android.FacyCam.AppMain; a dotted name is used as is.
        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name
                : "com.sytetra.android.FacyCam." + name).asSubclass(Activity.class);
        // Installed before the starting activity is built, so its setup already sees the
        // configured camera, account, ads and photos.
        StandIns.install();
        // With no active network info, the app finds no connection.
        if (Boolean.getBoolean("offline"))
            shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (System.getProperty("action") != null) intent.setAction(System.getProperty("action"));
        String data = System.getProperty("data"), type = System.getProperty("type");
        // Both together need setDataAndType, since setData clears a type and setType clears data.
        if (data != null && type != null) intent.setDataAndType(Uri.parse(data), type);
        else if (data != null) intent.setData(Uri.parse(data));
        else if (type != null) intent.setType(type);
        // Entries without '=' or with an empty key (eq <= 0) are skipped.
        for (String kv : System.getProperty("extras", "").split(";")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String v = kv.substring(eq + 1);
            // At most nine digits always fit an int, so parseInt can't overflow: Count=12 becomes
            // int 12, while Id=1234567890 (ten digits) or Id=12a stays a String.
            if (v.matches("-?\\d{1,9}")) intent.putExtra(kv.substring(0, eq), Integer.parseInt(v));
            else intent.putExtra(kv.substring(0, eq), v);
        }
        open(cls, intent);
        settle();
        show("start " + cls.getSimpleName());
        // An unset property gives one empty entry, which is skipped, so the run then shows only
        // the first screen.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            run(step.trim());
            settle();
            show(step);
        }
        // Runs after the last step, so photos the app saved under DCIM are kept.
        keepFiles(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), new File("target/start/DCIM"));
    }

    private void run(String step) {
        // arg is everything after the first colon: tap:btOK gives btOK, and
        // touch:vMain#down/0.5/0.5 gives vMain#down/0.5/0.5.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        // tap:ID#N taps clickable number N (counting from 0) in drawing order.
        if (step.startsWith("tap:") && arg.contains("#")) clickables(find(arg.substring(0, arg.indexOf('#'))), new java.util.ArrayList<>())
                .get(Integer.parseInt(arg.substring(arg.indexOf('#') + 1))).performClick();
        else if (step.startsWith("tap:")) find(arg).performClick();
        else if (step.startsWith("touch:")) touch(find(arg.substring(0, arg.indexOf('#'))), arg.substring(arg.indexOf('#') + 1).split("/"));
        else if (step.startsWith("long:") && arg.contains("#")) {
            AdapterView<?> list = (AdapterView<?>) find(arg.substring(0, arg.indexOf('#')));
            int pos = Integer.parseInt(arg.substring(arg.indexOf('#') + 1));
            // AdapterView children are only the visible rows, so item pos is child pos − first
            // visible position; for example, item 12 with 10 first visible is child 2.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos - list.getFirstVisiblePosition()),
                    pos, list.getItemIdAtPosition(pos));
        } else if (step.startsWith("long:")) find(arg).performLongClick();
        else if (step.startsWith("open:")) stack.peek().startActivity(new Intent().setClassName(stack.peek(), "com.sytetra.android.FacyCam." + arg));
        else if (step.startsWith("item:")) {
            // item:ID#N on an AdapterView performs an item click on row N, using the same
            // visible-child offset as long:.
            View found = find(arg.substring(0, arg.indexOf('#')));
            int pos = Integer.parseInt(arg.substring(arg.indexOf('#') + 1));
            if (!(found instanceof AdapterView)) {
                // a list that is no AdapterView (a scroller holding one row of item views): tap item N
                while (((ViewGroup) found).getChildCount() == 1) found = ((ViewGroup) found).getChildAt(0);
                ((ViewGroup) found).getChildAt(pos).performClick();
                return;
            }
            AdapterView<?> list = (AdapterView<?>) found;
            View cell = list.getChildAt(pos - list.getFirstVisiblePosition());
            list.performItemClick(cell, pos, list.getItemIdAtPosition(pos));
        } else if (step.equals("back") || step.startsWith("key:")) {
            // key:VOLUME_UP maps to KEYCODE_VOLUME_UP through keyCodeFromString.
            int code = step.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.keyCodeFromString("KEYCODE_" + arg);
            Dialog dialog = topDialog();
            // A showing dialog takes Back first, as its window sits above the activity; any other
            // key goes to the activity.
            if (dialog != null && code == KeyEvent.KEYCODE_BACK) dialog.onBackPressed();
            else {
                // A full press, down then up, since key handlers may act on either.
                stack.peek().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                stack.peek().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
        } else if (step.startsWith("wait:")) {
            // Runs the looper for MS of looper time in 50 ms slices.
            idle(Long.parseLong(arg));
        } else if (step.startsWith("pick:") || step.equals("cancelpick")) {
            ShadowActivity.IntentForResult pending = null;
            // The last matching entry wins; asked keeps insertion order, so it is the top screen's
            // latest request.
            for (java.util.Map.Entry<ShadowActivity.IntentForResult, Activity> e : asked.entrySet())
                if (e.getValue() == stack.peek()) pending = e.getKey();
            // Removed so the answered request is not matched again by a later pick or started
            // screen.
            asked.remove(pending);
            if (step.equals("cancelpick")) shadowOf(stack.peek()).receiveResult(pending.intent, Activity.RESULT_CANCELED, null);
            else shadowOf(stack.peek()).receiveResult(pending.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg))));
        } else {
            // An unknown step name stops the run here.
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The clickable views inside v, in drawing order (e.g. the items of a row built in code). */
    private static java.util.List<View> clickables(View v, java.util.List<View> found) {
        // Descent stops at a clickable view, so clickables nested inside one are not counted
        // separately.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            if (c.isClickable()) found.add(c);
            else clickables(c, found);
        }
        return found;
    }

    /** Copies the files the run left on the device's storage (e.g. saved photos) out of the temp dir. */
    private static void keepFiles(File from, File to) throws java.io.IOException {
        File[] files = from.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Subfolders map to subfolders of to. to is created only when a file is copied, so
            // empty folders are not recreated, and the isDirectory check covers an existing
            // folder, for which mkdirs returns false. Existing copies are overwritten.
            if (f.isDirectory()) keepFiles(f, new File(to, f.getName()));
            else if (to.mkdirs() || to.isDirectory()) java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** One touch event (down, move, up, pdown, pup) at fractions of the view's size, one or two fingers. */
    private void touch(View v, String[] a) {
        int[] loc = new int[2];
        // Window coordinates are the view's offset plus fractions of its size: a view at (0, 200)
        // sized 1080×1000 given 0.5/0.25 gets (540, 450).
        v.getLocationInWindow(loc);
        float[] xy = new float[a.length - 1];
        for (int i = 0; i < xy.length; i += 2) {
            xy[i] = loc[0] + Float.parseFloat(a[1 + i]) * v.getWidth();
            xy[i + 1] = loc[1] + Float.parseFloat(a[2 + i]) * v.getHeight();
        }
        // The words sit at MotionEvent's action codes (DOWN 0, UP 1, MOVE 2, POINTER_DOWN 5,
        // POINTER_UP 6); the blanks fill 3 and 4.
        int action = java.util.Arrays.asList("down", "up", "move", "", "", "pdown", "pup").indexOf(a[0]);
        // Pointer actions are sent for pointer index 1: pdown becomes 5 | 1 << 8 = 261, the second
        // finger going down.
        if (action >= 5) action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(stack.peek(), action, xy);
    }

    /** Sends a touch with one pointer per x, y pair (window coordinates) through the activity's window. */
    static void touch(Activity activity, int action, float... xy) {
        // Pointer ids run 0 to n−1 in pair order; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = android.os.SystemClock.uptimeMillis();
        // Meta state, buttons, device, edge flags, source and flags stay 0 and precisions 1; only
        // the action and the positions carry information.
        MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatch is synchronous, so the event can be recycled right after.
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Runs the main looper (and what background tasks post to it), answers prompts, follows screens. */
    private void settle() {
        // At most 20 rounds of 100 ms (2 s of looper time) per step; a chain of screen changes
        // longer than that continues in the next step's settle.
        for (int round = 0; round < 20; round++) {
            idle(100);
            Activity top = stack.peek();
            // Drains every request for a result. Permission requests are left out because the
            // prompt branch below answers them.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(top).getNextStartedActivityForResult()) != null; )
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) asked.put(r, top);
            ShadowActivity.PermissionsRequest prompt = shadowOf(top).getLastRequestedPermission();
            // Answered only when the request is a new object, so each prompt is answered once.
            if (prompt != null && prompt != lastPrompt) {
                lastPrompt = prompt;
                boolean deny = "deny".equals(System.getProperty("permissions"));
                System.out.println("  (permission prompt: " + (deny ? "Deny " : "Allow ") + String.join(", ", prompt.requestedPermissions) + ")");
                if (deny) shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(prompt.requestedPermissions);
                else shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
                int[] granted = new int[prompt.requestedPermissions.length];
                java.util.Arrays.fill(granted, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
                // Delivered directly, with one result per permission, all granted or all denied.
                top.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, granted);
                // The permission controller has answered: the activity may ask again.
                ReflectionHelpers.setField(Activity.class, top, "mHasCurrentPermissionsRequest", false);
            }
            Intent next = shadowOf(top).peekNextStartedActivity();
            // Only the app's own activities are opened here; other intents are consumed below and
            // logged.
            if (next != null && ownActivity(next) != null) {
                shadowOf(top).getNextStartedActivity();
                // A screen already finishing is left as it is and is popped when it returns to the
                // top.
                if (!top.isFinishing()) controllers.peek().pause().stop();
                open(ownActivity(next), next);
                // filterEquals compares action, data, type, class and categories but not extras;
                // the matching request from the old top becomes the new screen's answer.
                for (ShadowActivity.IntentForResult r : asked.keySet())
                    if (asked.get(r) == top && r.intent.filterEquals(next)) answers.put(stack.peek(), r);
                // Removing it from asked keeps pick from answering a request a screen now owns;
                // with no match, answers.get is null and nothing is removed.
                asked.remove(answers.get(stack.peek()));
                System.out.println("  (opens " + next.getComponent().getShortClassName() + ")");
            } else if (next != null) {
                shadowOf(top).getNextStartedActivity();
                // Permission intents are left out of the log, since the prompt branch handles
                // them.
                if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()))
                    System.out.println("  (hands on to the system: " + next + ")");
            }
            // Checked every round, so a screen that finishes during its own setup is popped in the
            // same settle.
            if (stack.peek().isFinishing()) {
                Activity done = stack.pop();
                // Full teardown of the finished screen: pause, stop, then destroy.
                controllers.pop().pause().stop().destroy();
                System.out.println("  (" + done.getClass().getSimpleName() + " finished)");
                // Nothing is left below: the app has ended, and show reports it.
                if (stack.isEmpty()) return;
                ShadowActivity.IntentForResult answered = answers.remove(done);
                // The result is delivered before the screen below restarts and resumes, the order
                // the platform uses.
                if (answered != null) shadowOf(stack.peek()).receiveResult(answered.intent,
                        shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                // A covered screen that finished meanwhile isn't resumed; the next round pops it.
                if (!stack.peek().isFinishing()) controllers.peek().restart().resume();
            }
        }
    }

    private void open(Class<? extends Activity> cls, Intent intent) {
        // setup runs create, start, postCreate and resume and makes the window visible; both
        // deques then get the new screen.
        controllers.push(Robolectric.buildActivity(cls, intent).setup());
        stack.push(controllers.peek().get());
    }

    private static Class<? extends Activity> ownActivity(Intent intent) {
        // Null for an intent with no component, another package's component or a class not on the
        // classpath; settle hands those on to the system.
        ComponentName c = intent.getComponent();
        if (c == null || !c.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) return null;
        try {
            return Class.forName(c.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void idle(long ms) {
        // Rounded up to whole 50 ms slices: wait:120 runs three slices, 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // A short real sleep per slice lets background threads finish and post their
                // results for the next slice.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Dialog topDialog() {
        Dialog top = null;
        // The last dialog in the list that is still showing is taken as the top one.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    private View find(String idName) {
        Activity top = stack.peek();
        // Resolves the id name against the app's own resources.
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        Dialog dialog = topDialog();
        // A showing dialog is searched first, since its views cover the screen.
        View v = dialog != null ? dialog.findViewById(id) : null;
        // Next comes the match on screen, so among views sharing an id (pages of a pager) the
        // visible one is chosen; any match is the last resort.
        if (v == null) v = shown(top.getWindow().getDecorView(), id);
        if (v == null) v = top.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName + " on the screen");
        return v;
    }

    /** The view with that id that shows on screen (e.g. the grid of a pager's current page), or null. */
    private static View shown(View v, int id) {
        // getGlobalVisibleRect is false when no part of the view is on screen; the search is depth
        // first and the first hit wins.
        if (v.getId() == id && v.getGlobalVisibleRect(new Rect())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private void show(String step) throws Exception {
        // The app has ended: only a toast left behind is worth reporting.
        if (stack.isEmpty()) {
            System.out.println("== " + step + ": the app has ended");
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
            return;
        }
        Activity top = stack.peek();
        System.out.println("== " + step + ": " + top.getClass().getSimpleName());
        View root = top.getWindow().getDecorView();
        print(root, "  ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
        // At least 1×1, since createBitmap rejects a zero width or height, which the window can
        // have before layout.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap png = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        // Black fills the areas the window leaves transparent.
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        // Dialogs have their own windows, so each showing one is printed and drawn centered over
        // the activity's picture.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("  dialog:");
            View dv = d.getWindow().getDecorView();
            print(dv, "    ");
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/start");
        dir.mkdirs();
        // Named by step number and screen, for example 03-AppMain.png.
        File file = new File(dir, String.format("%02d-%s.png", shot++, top.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  png: " + file.getPath());
    }

    private static void print(View v, String indent) {
        // A view that is not visible hides its whole subtree, so nothing below it is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        // Ids above 0x7f000000 fall in the app's resource range and have entry names; other views
        // print only their text.
        if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println(indent + v.getResources().getResourceEntryName(v.getId())
                    + " (" + v.getClass().getSimpleName() + ")" + text);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getWidth() > 0) {
            System.out.println(indent + "\"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children print at the same indent, giving a flat list in drawing order.
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
