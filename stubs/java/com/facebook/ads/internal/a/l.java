// Stand-in for the Audience Network SDK: no network; told how an ad action ended.
package com.facebook.ads.internal.a;

import java.util.Map;

public interface l {
    /** result is null when the action succeeded. */
    void a(Map<String, String> params, a result);
}
