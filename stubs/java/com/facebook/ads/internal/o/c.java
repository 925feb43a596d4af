// Stand-in for the Audience Network SDK: no network; the ad settings an action carries (none are read).
package com.facebook.ads.internal.o;

public class c {
}
