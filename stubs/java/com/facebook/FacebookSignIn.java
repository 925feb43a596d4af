// Stand-in for the Facebook sign-in and sharing service: answers on this machine, nothing leaves it.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in screen answers at once: OK with the account a run or test set, CANCELED when none
 * is set. Wall posts are kept in {@link #posts}.
 */
public class FacebookSignIn extends Activity {
    public static final String EXTRA_USER_NAME = "user_name";
    /** Each post: {"link", user, message, url} or {"photo", user, path, caption}. */
    public static final List<String[]> posts = new ArrayList<>();
    private static String account = null;

    /** The account that signs in; null declines every sign-in. Set by a run or test only. */
    public static void setAccount(String userName) {
        account = userName;
    }

    public static Intent getSignInIntent(Context context) {
        return new Intent(context, FacebookSignIn.class);
    }

    public static int getResultCode() {
        return account != null ? RESULT_OK : RESULT_CANCELED;
    }

    public static Intent getResultData() {
        Intent data = new Intent();
        if (account != null) {
            data.putExtra(EXTRA_USER_NAME, account);
        }
        return data;
    }

    /** A session holds while its user is still the account. */
    public static boolean hasSession(String userName) {
        return userName != null && userName.equals(account);
    }

    public static synchronized boolean postLink(String userName, String message, String url) {
        if (!hasSession(userName)) {
            return false;
        }
        posts.add(new String[]{"link", userName, message, url});
        return true;
    }

    public static synchronized boolean postPhoto(String userName, String path, String caption) {
        if (!hasSession(userName) || path == null || !new File(path).isFile()) {
            return false;
        }
        posts.add(new String[]{"photo", userName, path, caption});
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(getResultCode(), getResultData());
        finish();
    }
}
