/*
 * Called by Start before the first activity is built. Each setting is read from a system property,
 * and the camera picture, the sign-in account and the ad fill are set even when their property is
 * unset.
 */
package com.sytetra.android.FacyCam;

import android.os.Environment;

import com.facebook.FacebookSignIn;
import com.sytetra.android.FacyCam.testing.CameraStandIn;
import com.sytetra.android.FacyCam.testing.MediaStoreStandIn;

import java.io.File;
import java.io.IOException;

/**
 * Sets up the stand-ins for a run of the start: the back and front cameras with the picture they
 * take (-Dcamera.picture=JPEG), the Facebook account that accepts a sign-in (-Dfb.account=NAME,
 * none declines), test ads instead of no-fill (-Dads.fill=true), the media store and the photos on
 * the device (-Dphotos=DIR: each folder of DIR, e.g. DCIM, copied to that public folder, its images registered).
 */
final class StandIns {
    private StandIns() {
    }

    static void install() throws IOException {
        CameraStandIn.install();
        // An unset property passes null as the picture file.
        CameraStandIn.setPictureFile(System.getProperty("camera.picture"));
        FacebookSignIn.setAccount(System.getProperty("fb.account"));
        // Boolean.getBoolean is true only for the text "true", ignoring case; the same flag goes
        // to all three ad libraries.
        boolean fill = Boolean.getBoolean("ads.fill");
        asin.acos.AdConfig.setFill(fill);
        com.facebook.ads.AdSettings.setFill(fill);
        com.google.android.gms.ads.AdRequest.setFill(fill);
        MediaStoreStandIn.install();
        // listFiles gives null when the path names no directory, and the guard then places
        // nothing.
        File[] photos = new File(System.getProperty("photos", "")).listFiles();
        for (File top : photos != null ? photos : new File[0])
            MediaStoreStandIn.placePhotos(top, Environment.getExternalStoragePublicDirectory(top.getName()));
    }
}
