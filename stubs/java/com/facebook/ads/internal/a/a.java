// Stand-in for the Audience Network SDK: no network; why an ad action failed.
package com.facebook.ads.internal.a;

public enum a {
    CANNOT_OPEN
}
