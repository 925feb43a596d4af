/*
 * Wraps the legacy android.hardware.Camera to open the back or front camera, with a fallback to
 * the other side, and choose the largest preview size. It turns the display to match the screen
 * rotation and passes the open camera to the TexImage before the preview starts. The camera field
 * and cameraId stay in step between startCamera and stopCamera. A Handler restarts the preview
 * after a picture, and stopCamera removes any pending restart. switchCamera is stop, flip, start.
 */
package com.sytetra.android.FacyCam;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;

import com.texfilter.TexImage;

import java.util.List;

/**
 * Opens the back or front camera, sets its preview up for the activity's orientation and hands
 * its frames to the TexImage.
 */
public class CameraHelper {
    public Camera camera = null;

    private final Activity activity;
    private final TexImage texImage;
    private final Handler handler = new Handler();
    private boolean useFront = false;
    /**
     * The index for Camera.open and getCameraInfo; it is -1 until a camera has been found.
     */
    private int cameraId = -1;
    private int displayOrientation = 0;

    public CameraHelper(Activity activity, TexImage texImage) {
        this.activity = activity;
        this.texImage = texImage;
    }

    public static boolean hasFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    public static boolean hasBackCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK) >= 0;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first camera index with the requested facing, so on devices with several
        // back cameras only the lowest index is ever used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the chosen camera (the other one when it is missing) and starts its preview. */
    public void startCamera() {
        // This does nothing while a camera is open, so a camera must be stopped before it can be
        // reopened with another facing.
        if (camera != null) {
            return;
        }
        int facing = useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraId = findCamera(facing);
        // When the wanted side is missing, useFront is flipped so that isFrontCamera reports the
        // camera that was actually opened.
        if (cameraId < 0) {
            useFront = !useFront;
            cameraId = findCamera(useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        if (cameraId < 0) {
            return;
        }
        camera = Camera.open(cameraId);

        Camera.Parameters p = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = p.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // This keeps the size with the largest pixel area; for example 1920x1080 (2073600)
                // wins over 1280x960 (1228800) whatever order they are listed in.
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        if (best != null) {
            p.setPreviewSize(best.width, best.height);
        }
        camera.setParameters(p);

        // The display turns by the camera's mounting angle less the screen's rotation; the front
        // camera's preview is mirrored, so it turns the other way.
        int[] degrees = { 0, 90, 180, 270 };
        // getRotation gives a Surface.ROTATION_ constant of 0 to 3, which is mapped here to
        // degrees.
        int rotation = degrees[activity.getWindowManager().getDefaultDisplay().getRotation() % 4];
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the mirrored front camera, mounting 270 with rotation 0 gives (360 - 270) % 360
            // = 90, and mounting 270 with rotation 90 gives (360 - 0) % 360 = 0.
            displayOrientation = (360 - (info.orientation + rotation) % 360) % 360;
        }
        else {
            // For the back camera, mounting 90 with rotation 0 gives 90, and mounting 90 with
            // rotation 270 gives (90 - 270 + 360) % 360 = 180.
            displayOrientation = (info.orientation - rotation + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);

        // The TexImage gets the camera after its parameters and orientation are set and before the
        // preview starts.
        texImage.setUpCamera(camera);
        camera.startPreview();
    }

    public void stopCamera() {
        // Any pending resumePreview is dropped first, so it cannot start a preview on a released
        // camera.
        handler.removeCallbacksAndMessages(null);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        stopCamera();
        useFront = !useFront;
        startCamera();
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isFrontCamera() {
        // This reports false while no camera is open, even if the front side is chosen for the
        // next start.
        return camera != null && useFront;
    }

    /** True when the camera in use can turn its flash on. */
    public boolean hasFlash() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON);
    }

    public boolean canMuteShutter() {
        if (camera == null) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.canDisableShutterSound;
    }

    /** Throws when the camera refuses the change. */
    public void setShutterSound(boolean enabled) {
        if (!camera.enableShutterSound(enabled)) {
            throw new IllegalStateException("Shutter sound cannot be changed");
        }
    }

    /** Width over height of the preview as shown on screen, or -1 without a camera. */
    public double getAspectRatio() {
        if (camera == null) {
            return -1;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // At 90 or 270 degrees the preview is shown on its side, so the axes swap: 1920x1080 at 90
        // gives 1080 / 1920 = 0.5625.
        if (displayOrientation % 180 != 0) {
            return (double) size.height / size.width;
        }
        return (double) size.width / size.height;
    }

    /** Starts the preview again after the given delay (it stops when a picture is taken). */
    public void resumePreview(int ms) {
        // The runnable checks for the camera again, because stopCamera may have released it before
        // the delay ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.startPreview();
                }
            }
        }, ms);
    }
}
