/*
 * Base for actions that keep a context, a config and an id for subclasses, which supply b() and
 * the deprecated a() type; c() returns null unless overridden.
 */
package com.facebook.ads.internal.a;

import android.content.Context;
import android.support.annotation.Nullable;

public abstract class b {
    protected final Context a_3;
    protected final com.facebook.ads.internal.o.c b;
    protected final String c;

    public b (Context context, com.facebook.ads.internal.o.c config, String id) {
        this.a_3 = context;
        this.b = config;
        this.c = id;
    }

    @Nullable
    public a c () {
        return null;
    }

    public abstract void b ();

    @Deprecated
    public abstract com.facebook.ads.internal.l.a.a_2 a ();
}
