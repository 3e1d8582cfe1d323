package app.scan;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera device, remembering the camera last opened so that a test can hand it
 * preview frames.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    /**
     * Static, so it keeps the last camera across tests until the next open replaces it.
     */
    public static Camera opened;

    @Implementation
    protected static Camera open(int cameraId) {
        // Delegates to ShadowCamera, so the camera returned is still Robolectric's shadowed
        // device.
        opened = ShadowCamera.open(cameraId);
        return opened;
    }
}
