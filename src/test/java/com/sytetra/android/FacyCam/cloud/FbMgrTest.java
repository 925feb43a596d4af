/*
 * Robolectric tests of FbMgr's sign-in, wall posting and session restore, with every AuthListener
 * callback recorded as a string in calls and the whole ordered list compared at the end. FbMgr
 * keeps its context, listener and session statically, so setUp re-initialises prefs and FbMgr,
 * signs out, clears FacebookSignIn.posts and binds a fresh activity and listener before each test.
 * Sign-in runs as an activity started for result, and the test feeds that activity's result back
 * through FbMgr.onActivityResult by hand.
 */
package com.sytetra.android.FacyCam.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;

import com.facebook.FacebookSignIn;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.PrefSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FbMgrTest {
    private final List<String> calls = new ArrayList<>();
    private final FbMgr.AuthListener listener = new FbMgr.AuthListener() {
        public void onLoginSuccess(String name) { calls.add("success " + name); }
        public void onLoginFailed(String msg) { calls.add("failed " + msg); }
        public void onLoginStatus(boolean in, String name) { calls.add("status " + in + " " + name); }
        // The post flag is dropped, so an error entry carries only its message.
        public void onError(boolean post, String msg) { calls.add("error " + msg); }
        public void onUnlockResult(boolean done, String msg) { calls.add("unlock " + done + " " + msg); }
    };
    private Application app;
    private Activity screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrefSave.init(app);
        AppUtil.init(app);
        FbMgr.init(app, true);
        FbMgr.signOut();
        FacebookSignIn.posts.clear();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        FbMgr.setContext(screen);
        FbMgr.setAuthListener(listener);
    }

    @Test
    public void withoutConnectionNothingStarts() {
        // A null active network makes the device look offline. signIn then reports only
        // onLoginFailed, shareOnWall reports both onError and onUnlockResult(false), and no
        // activity is started.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FbMgr.signIn();
        FbMgr.shareOnWall("msg", "http://localhost/app");
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("failed No Internet connection", "error No Internet connection",
                "unlock false No Internet connection"), calls);
    }

    @Test
    public void postsNeedASignedInSessionThatStillHolds() throws Exception {
        File photo = File.createTempFile("photo", ".jpg", app.getCacheDir());
        // Posting before sign-in only reports the login error and records no post, which is why
        // posts.get(0) below already holds Anna's photo.
        FbMgr.postPhotoToWall(photo.getPath(), "caption");
        FacebookSignIn.setAccount("Anna");
        FbMgr.signIn();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // Running FacebookSignIn with the requested intent produces the result code and intent
        // that onActivityResult consumes.
        Activity service = Robolectric.buildActivity(FacebookSignIn.class, asked.intent).setup().get();
        FbMgr.onActivityResult(asked.requestCode, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        FbMgr.postPhotoToWall(photo.getPath(), "caption");
        FbMgr.shareOnWall("msg", "http://localhost/app");
        // Signing in again while the session holds adds only a status entry with the account name.
        FbMgr.signIn();
        assertEquals(Arrays.asList("error Please login Facebook!", "success Anna", "unlock true Shared on Facebook",
                "status true Anna"), calls);
        assertEquals(Arrays.asList("photo", "Anna", photo.getPath(), "caption"), Arrays.asList(FacebookSignIn.posts.get(0)));

        calls.clear();
        FacebookSignIn.setAccount("Bob");
        FbMgr.init(app, true); // the next start of the app restores Anna's session, which no longer holds
        assertTrue(FbMgr.isSignedIn());
        // isSignedIn is still true right after init because it reads the restored session. Setting
        // a listener checks that session against the current account, now Bob, reports the expiry
        // and clears the sign-in.
        FbMgr.setAuthListener(listener);
        assertFalse(FbMgr.isSignedIn());
        assertEquals(Arrays.asList("status false Facebook session expired"), calls);
    }
}
