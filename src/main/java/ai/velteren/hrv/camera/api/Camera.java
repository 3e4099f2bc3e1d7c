/*
 * Defines the camera contract: open, close and reset drive it through the INIT, OPENED and CLOSED
 * states, and a listener set with setListener receives each frame with its capture data, error
 * codes, state changes and preview size changes.
 */
package ai.velteren.hrv.camera.api;

import ai.velteren.hrv.camera.CapturedImageData;

import android.media.Image;
import android.util.Size;

public interface Camera {

    enum CameraState {
        INIT,
        OPENED,
        CLOSED
    }

    enum CameraFacing {
        FRONT,
        BACK
    }

    void open();

    void close();

    void reset();

    int getCameraOffset();

    CameraState getState();

    void setListener(HealthMonitorCameraListener listener);

    Size getImageSize();

    void setFlashState(boolean enabled);

    void resetTime();

    interface HealthMonitorCameraListener {

        void onImageAvailable(Image image, CapturedImageData capturedImageData);

        void onCameraError(int errorCode);

        void onCameraStateChange(CameraState newState);

        void onPreviewSizeChanged(Size previewSize);
    }
}
