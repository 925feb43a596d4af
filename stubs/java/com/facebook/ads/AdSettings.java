// Stand-in for the Audience Network SDK: no network; ad settings: loads answer no-fill unless a test called setFill(true).
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    static final Set<String> testDevices = new HashSet<>();
    static boolean fill = false;

    public static void addTestDevice(String deviceHash) {
        // Never read here, so only fill decides a load, unlike the SDK's test devices.
        testDevices.add(deviceHash);
    }

    /** Test hook: true makes later loads answer with a test ad. */
    public static void setFill(boolean fill) {
        AdSettings.fill = fill;
    }
}
