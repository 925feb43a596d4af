// Stand-in for the phone's camera hardware under Robolectric: a back and a front camera, and a named JPEG file as the picture taken.
package com.sytetra.android.FacyCam.testing;

import android.hardware.Camera;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * install() registers the cameras. With PictureCamera as a shadow (@Config(shadows =
 * CameraStandIn.PictureCamera.class)) takePicture delivers the bytes of the file set by
 * setPictureFile as the JPEG.
 */
public class CameraStandIn {
    public static final int BACK = 0;
    public static final int FRONT = 1;

    private static String pictureFile = null;

    /** Back camera: flash off/on/auto, shutter sound can be muted. Front camera: no flash, shutter sound fixed. */
    public static void install() {
        ShadowCamera.clearCameraInfo();
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90, true, "off", "on", "auto");
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, false, "off");
    }

    /** The JPEG file whose bytes the next pictures are; null gives empty pictures. */
    public static void setPictureFile(String path) {
        pictureFile = path;
    }

    private static void addCamera(int id, int facing, int orientation, boolean canMute, String... flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        info.canDisableShutterSound = canMute;
        ShadowCamera.addCameraInfo(id, info);

        // The shadow keeps one Parameters object per camera id: set it up once here.
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        ShadowCamera.ShadowParameters sp = Shadows.shadowOf(p);
        sp.setSupportedFlashModes(flashModes);
        p.setFlashMode("off");
        sp.initSupportedPreviewSizes();
        sp.addSupportedPreviewSize(640, 480);
        sp.addSupportedPreviewSize(1280, 720);
        p.setPreviewSize(640, 480);
        camera.setParameters(p);
        camera.release();
    }

    static byte[] readPicture() {
        if (pictureFile == null) {
            return new byte[0];
        }
        try {
            return Files.readAllBytes(Paths.get(pictureFile));
        }
        catch (IOException e) {
            throw new IllegalStateException("Cannot read the picture file " + pictureFile, e);
        }
    }

    /** ShadowCamera whose takePicture hands over the picture file (raw data: null, as most devices). */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        @RealObject
        private Camera realCamera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            byte[] data = readPicture();
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, realCamera);
            }
        }
    }
}
