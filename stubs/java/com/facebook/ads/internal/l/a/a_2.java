// Stand-in for the Audience Network SDK: no network; the kinds of ad action.
package com.facebook.ads.internal.l.a;

public enum a_2 {
    OPEN_LINK
}
