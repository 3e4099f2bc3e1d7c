package ai.velteren.hrv.api;

import android.graphics.Bitmap;

/**
 * Deprecated. Each image comes with a flag saying whether a finger covers the camera.
 */
@Deprecated
public interface HealthMonitorFingerSessionListener extends HealthMonitorSessionListener {
    /**
     * This method is triggered each time an image is ready to be consumed
     *
     * @param img   The image to display
     * @param validFinger Whether finger in front of camera
     */
    @Deprecated
    void onNewImage(Bitmap img, boolean validFinger);
}
