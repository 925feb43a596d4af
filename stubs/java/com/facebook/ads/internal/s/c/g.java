// Stand-in for the Audience Network SDK: no network; opens an ad's link.
package com.facebook.ads.internal.s.c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class g {
    /** Starts an ACTION_VIEW intent for uri; throws when nothing can open it. */
    public static void a(g opener, Context context, Uri uri, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
