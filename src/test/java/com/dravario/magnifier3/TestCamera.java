/*
 * Replaces Robolectric's camera shadow for MainActivityTest, which installs it through @Config.
 * Tests set the static jpeg and failOpen fields, and MainActivityTest.resetCamera puts them back
 * afterwards. open throws while failOpen is set and otherwise uses the normal shadow. takePicture
 * passes the set bytes straight to the JPEG callback.
 */
package com.dravario.magnifier3;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera, but takePicture hands over the bytes a test sets, and opening can fail. */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {
    static byte[] jpeg = new byte[0];
    static boolean failOpen;

    /**
     * The real Camera the shadow stands behind; it is passed to the callback as the camera that
     * took the picture.
     */
    @RealObject private Camera realCamera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (failOpen) {
            throw new RuntimeException("camera in use");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpegCallback) {
        // The shutter and raw callbacks are ignored, and the JPEG callback runs at once inside
        // takePicture, so a capture's result is visible right after the click.
        jpegCallback.onPictureTaken(jpeg, realCamera);
    }
}
