/*
 * Callbacks run at once inside takePicture, whereas Android posts them later to the opening
 * thread's looper. raw is never called, and a null jpeg throws here, though Android allows null.
 */
package device;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the device's camera, a Robolectric shadow of android.hardware.Camera. Robolectric's
 * own camera delivers an empty JPEG, so this one delivers a photo: the JPEG file that the system
 * property camera.photo names. Without that property the device has no camera, and open(int)
 * throws as Camera.open does on such a device; it throws too while an earlier camera is held and
 * not released. As on a device, a picture is taken only from a running preview, which it stops.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    public static final String PHOTO = "camera.photo";

    private static Camera held;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (System.getProperty(PHOTO) == null
                || held != null && !((ShadowCamera) Shadow.extract(held)).isReleased()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        held = ShadowCamera.open(cameraId);
        return held;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        camera.stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        try {
            jpeg.onPictureTaken(Files.readAllBytes(Paths.get(System.getProperty(PHOTO))), camera);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
