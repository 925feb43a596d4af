/*
 * Robolectric tests of AppOptions, the settings screen, reached the way a user does: open grants
 * storage, starts AppMain, signs any account out and taps Options. Toggle rows must store 0 or 5
 * in the FacyCam preferences and show that value. The Facebook row signs in, shares and signs out
 * through FacebookSignIn. The remaining rows open their dialog, pages, store entry, mail chooser
 * and reset.
 */
package com.sytetra.android.FacyCam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSignIn;
import com.sweetcam.beautycam.sweetcamcoder.cameraeditor.R;
import com.sytetra.android.FacyCam.cloud.FbMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppOptionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file that the settings are expected to be written to.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FacyCam", 0);

    /** Settings opened from the home screen's Options button by a new user. */
    private AppOptions open() {
        // Points the app's server at a local address before AppMain starts.
        System.setProperty("facycam.server", "http://localhost:9/");
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        AppMain main = Robolectric.buildActivity(AppMain.class).setup().get();
        FbMgr.signOut(); // whoever signed in in an earlier test
        main.findViewById(R.id.btOptions).performClick();
        return Robolectric.buildActivity(AppOptions.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean on(Activity a, int id) {
        // A row counts as on when its background was inflated from btn_checkon.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.btn_checkon;
    }

    @Test
    public void togglesStoreFiveOrZeroAndShowIt() {
        AppOptions options = open();
        int[] ids = {R.id.btUseHome, R.id.btRtPreview, R.id.btCamTimer, R.id.btCamGrid};
        String[] keys = {"App_Show_Homepage", "Camera_Live_Preview", "Camera_Timer_Repeat", "Camera_Grid_Lines"};
        // The value each row's first tap stores: 0 for rows that start on, 5 for rows that start
        // off.
        int[] firstTap = {0, 0, 5, 5};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(firstTap[i] == 0, on(options, ids[i]));
            options.findViewById(ids[i]).performClick();
            assertEquals(firstTap[i], prefs.getInt(keys[i], -1));
        }
        // A fresh AppOptions must read the stored values back, so a row whose first tap stored 5
        // now shows on. The second tap stores 5 minus the value, so Camera_Timer_Repeat goes 5 and
        // then 0.
        AppOptions reopened = Robolectric.buildActivity(AppOptions.class).setup().get();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(firstTap[i] > 0, on(reopened, ids[i]));
            reopened.findViewById(ids[i]).performClick();
            assertEquals(5 - firstTap[i], prefs.getInt(keys[i], -1));
        }
    }

    /** Taps Login and hands back the sign-in screen's answer. */
    private void login(AppOptions options) {
        options.findViewById(R.id.btFacebook).performClick();
        // The Login tap is expected to start the sign-in screen for a result with request code
        // 64206.
        ShadowActivity.IntentForResult asked = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(64206, asked.requestCode);
        Activity signIn = Robolectric.buildActivity(FacebookSignIn.class, asked.intent).setup().get();
        // The sign-in activity's result code and intent are fed back as the options screen's
        // activity result, completing the round trip.
        shadowOf(options).receiveResult(asked.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    @Test
    public void facebookRowSignsInSharesAndSignsOut() {
        AppOptions options = open();
        // posts and the account are static on FacebookSignIn, so they are reset before use.
        FacebookSignIn.posts.clear();
        FacebookSignIn.setAccount("Anna");
        login(options);
        assertEquals("Welcome Anna", ShadowToast.getTextOfLatestToast());
        assertEquals("Anna", text(options, R.id.tvFacebook));
        assertEquals("Logout", text(options, R.id.btFacebook));
        options.findViewById(R.id.btFbShare).performClick();
        // Index 3 of the first post holds the shared link, which is the app's Play Store page.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), FacebookSignIn.posts.get(0)[3]);

        // A second tap on the same button, now labelled Logout, signs out and hides the share
        // button.
        options.findViewById(R.id.btFacebook).performClick();
        assertFalse(FbMgr.isSignedIn());
        assertEquals("Facebook", text(options, R.id.tvFacebook));
        assertEquals(View.GONE, options.findViewById(R.id.btFbShare).getVisibility());

        // A null account makes the sign-in screen fail.
        FacebookSignIn.setAccount(null);
        login(options);
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Login", text(options, R.id.btFacebook));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        while (shadowOf(options).getNextStartedActivityForResult() != null) continue;
        options.findViewById(R.id.btFacebook).performClick();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(options).getNextStartedActivityForResult());
    }

    @Test
    public void rowsOpenTheirDialogPagesAndApps() {
        AppOptions options = open();
        options.findViewById(R.id.vAbout).performClick();
        // The About row opens a dialog whose Close button dismisses it.
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.btClose).performClick();
        assertFalse(about.isShowing());

        int[] rows = {R.id.vHelp, R.id.vRateUs, R.id.vContact, R.id.vLegal, R.id.vPrivacy};
        Intent[] opened = new Intent[rows.length];
        for (int i = 0; i < rows.length; i++) {
            options.findViewById(rows[i]).performClick();
            opened[i] = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Uri.parse("https://www.developer.example/help/"), opened[0].getData());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), opened[1].getData());
        // Contact opens a chooser wrapping an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) opened[2].getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("LegalNotices", opened[3].getStringExtra("WebUrl"));
        assertEquals("PrivacyPolicy", opened[4].getStringExtra("WebUrl"));

        prefs.edit().putInt("Shared_Bestie", 1).commit();
        // goldVersion is static, so it is false only around the Reset tap and is put back to true
        // before the asserts.
        AppMain.goldVersion = false;
        options.findViewById(R.id.vReset).performClick();
        AppMain.goldVersion = true;
        assertEquals(0, prefs.getInt("Shared_Bestie", -1));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isFinishing());
    }
}
