// Stand-in for the Audience Network SDK: no network; an ad action that reports its result to a listener.
package com.facebook.ads.internal.a;

import android.content.Context;

import java.util.Map;

abstract class h extends b {
    private final l d;

    h(Context context, com.facebook.ads.internal.o.c config, String id, l listener) {
        super(context, config, id);
        this.d = listener;
    }

    /** Runs the action. */
    @Override
    public void b() {
        f();
    }

    abstract void f();

    /** Hands the action's params and result (null on success) to the listener. */
    protected void a(Map<String, String> params, a result) {
        if (d != null) {
            d.a(params, result);
        }
    }
}
