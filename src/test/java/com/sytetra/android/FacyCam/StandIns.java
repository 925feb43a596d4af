package com.sytetra.android.FacyCam;

import com.facebook.FacebookSignIn;
import com.sytetra.android.FacyCam.testing.CameraStandIn;

/**
 * Sets up the stand-ins for a run of the start: the back and front cameras with the picture they
 * take (-Dcamera.picture=JPEG), the Facebook account that accepts a sign-in (-Dfb.account=NAME,
 * none declines) and test ads instead of no-fill (-Dads.fill=true).
 */
final class StandIns {
    private StandIns() {
    }

    static void install() {
        CameraStandIn.install();
        CameraStandIn.setPictureFile(System.getProperty("camera.picture"));
        FacebookSignIn.setAccount(System.getProperty("fb.account"));
        boolean fill = Boolean.getBoolean("ads.fill");
        asin.acos.AdConfig.setFill(fill);
        com.facebook.ads.AdSettings.setFill(fill);
        com.google.android.gms.ads.AdRequest.setFill(fill);
    }
}
