/*
 * Action that opens the URL held in the "link" query parameter of its Uri, reports OPEN_LINK as
 * its type, and passes c()'s outcome together with its parameter map to the inherited a(Map, a).
 */
package com.facebook.ads.internal.a;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Map;

class i extends h {
    private static final String e = i.class.getSimpleName();

    private final Map<String, String> g_3;
    private final Uri f;

    i (Context context, com.facebook.ads.internal.o.c config, String id, Uri uri, Map<String, String> params, l listener) {
        super(context, config, id, listener);

        this.f = uri;
        this.g_3 = params;
    }

    @Override
    public com.facebook.ads.internal.l.a.a_2 a () {
        return com.facebook.ads.internal.l.a.a_2.OPEN_LINK;
    }

    @Override
    void f () {
        // A null result means the link opened, and CANNOT_OPEN means it did not.
        a result = c();
        a(this.g_3, result);
    }

    @Override
    @Nullable
    public a c () {
        try {
            // Any exception thrown while parsing or opening the link is caught below and returned
            // as CANNOT_OPEN.
            com.facebook.ads.internal.s.c.g.a(new com.facebook.ads.internal.s.c.g(), this.a_3,
                    Uri.parse(this.f.getQueryParameter("link")), this.c);
            return null;
        } catch (Exception e) {
            Log.d(i.e, "Failed to open link url: " + this.f.toString(), e);
            return a.CANNOT_OPEN;
        }
    }
}
