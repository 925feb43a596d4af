/*
 * Keeps one Facebook session for the whole app in static fields: the signed-in user name,
 * persisted in PrefSave, and the listener of the screen that set it last. init restores a saved
 * name and leaves the check until the first setAuthListener, which drops an expired session.
 * Sign-in needs an Activity as context, and the host screen must forward onActivityResult here to
 * save the name. Posts check connectivity and sign-in first, then report failures through onError
 * and, for app shares, onUnlockResult as well.
 */
package com.sytetra.android.FacyCam.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.FacebookSignIn;
import com.sytetra.android.FacyCam.libapi.AppUtil;
import com.sytetra.android.FacyCam.libapi.Log;
import com.sytetra.android.FacyCam.libapi.PrefSave;

/**
 * Facebook sign-in and wall posts for every screen: one session, reported to the listener of the
 * screen that resumed last. Sign-in answers through onActivityResult with request code 64206.
 */
public class FbMgr {
    private static final String userKey = "Fb_User_Name";
    private static FbMgr instance = null;
    /**
     * Sign-in starts only when this is an Activity; setContext lets each screen put itself here.
     */
    private static Context context = null;
    private static AuthListener authListener = null;
    /**
     * null means signed out. isSignedIn tests only this field, not whether the session is still
     * valid.
     */
    private static String userName = null;
    private static boolean release = true;
    /**
     * init sets this when a saved name exists. The first setAuthListener clears it, so the check
     * runs only once.
     */
    private static boolean sessionToCheck = false;

    /** Each screen overrides the callbacks it uses. */
    public abstract static class AuthListener {
        public abstract void onLoginSuccess(String userName);

        public abstract void onLoginFailed(String errorMsg);

        public void onLoginStatus(boolean isLogin, String userName) {
        }

        /** isPost: the error came from a share or post. */
        public void onError(boolean isPost, String msg) {
        }

        /** The result of sharing the app, which unlocks a shared feature. */
        public void onUnlockResult(boolean success, String msg) {
        }
    }

    public static FbMgr getInstance() {
        if (instance == null) {
            instance = new FbMgr();
        }
        return instance;
    }

    /**
     * Restores the saved session; it is checked when the first screen sets its listener. A
     * non-release build shows the sign-in results.
     */
    public static void init(Context ctx, boolean releaseBuild) {
        context = ctx;
        release = releaseBuild;
        String saved = PrefSave.getStr(userKey);
        if (saved != null && saved.length() > 0) {
            userName = saved;
            sessionToCheck = true;
        }
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Replaces any earlier listener; only the screen that set it last gets callbacks.
     */
    public static void setAuthListener(AuthListener listener) {
        authListener = listener;
        if (sessionToCheck) {
            sessionToCheck = false;
            // An expired session is signed out, and the listener gets false with a message in
            // place of the name. The listener must not be null while a check is pending.
            boolean valid = FacebookSignIn.hasSession(userName);
            if (!valid) {
                signOut();
            }
            listener.onLoginStatus(valid, valid ? userName : "Facebook session expired");
        }
    }

    public static boolean isSignedIn() {
        return userName != null;
    }

    public static String getUserName() {
        return userName;
    }

    /** Reports the status when signed in, else starts the sign-in. */
    public static void signIn() {
        if (isSignedIn()) {
            if (authListener != null) {
                authListener.onLoginStatus(true, userName);
            }
        } else {
            startAuthor();
        }
    }

    public static void startAuthor() {
        if (!AppUtil.hasInternet()) {
            loginFailed("No Internet connection");
        } else if (!(context instanceof Activity)) {
            loginFailed("No screen to sign in from");
        } else {
            ((Activity) context).startActivityForResult(FacebookSignIn.getSignInIntent(context), 64206);
        }
    }

    public static void signOut() {
        userName = null;
        // Writes an empty string, which init treats the same as no saved name.
        PrefSave.setStr(userKey, "");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the screen and are ignored here.
        if (requestCode != 64206) {
            return;
        }
        String name = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            name = data.getStringExtra(FacebookSignIn.EXTRA_USER_NAME);
        }
        // A failed result and a result without the name extra both count as failure; only an
        // explicit cancel gets the cancel message.
        if (name == null) {
            loginFailed(resultCode == Activity.RESULT_CANCELED ? "Login cancelled" : "No user name");
            return;
        }
        userName = name;
        PrefSave.setStr(userKey, name);
        showResult("Signed in: " + name);
        if (authListener != null) {
            authListener.onLoginSuccess(name);
        }
    }

    /** Shares the app link; the result goes to onUnlockResult (and a failure to onError too). */
    public static void shareOnWall(String msg, String url) {
        String error = checkPost();
        // postLink runs only when checkPost passed, so error keeps the first reason.
        if (error == null && !FacebookSignIn.postLink(userName, msg, url)) {
            error = "Facebook share failed";
        }
        if (error != null) {
            postFailed(error);
        }
        // Fires on success and on failure alike; on failure it comes after onError.
        if (authListener != null) {
            authListener.onUnlockResult(error == null, error == null ? "Shared on Facebook" : error);
        }
    }

    public static void postPhotoToWall(String path, String caption) {
        String error = checkPost();
        if (error == null && !FacebookSignIn.postPhoto(userName, path, caption)) {
            error = "Facebook post failed";
        }
        if (error != null) {
            postFailed(error);
        } else if (context != null) {
            Toast.makeText(context, "Photo posted to Facebook", Toast.LENGTH_SHORT).show();
        }
    }

    /** Why a post cannot go out now, or null. */
    private static String checkPost() {
        if (!AppUtil.hasInternet()) {
            return "No Internet connection";
        }
        return isSignedIn() ? null : "Please login Facebook!";
    }

    private static void postFailed(String error) {
        showResult(error);
        if (authListener != null) {
            authListener.onError(true, error);
        }
    }

    private static void loginFailed(String error) {
        showResult(error);
        if (authListener != null) {
            authListener.onLoginFailed(error);
        }
    }

    private static void showResult(String msg) {
        Log.d("FbMgr", "# " + msg);
        // Release builds only log the message.
        if (!release) {
            Log.showMsg(msg);
        }
    }
}
