package ai.velteren.hrv.imagemanipulation;

import android.graphics.Bitmap;

/**
 * Gives the current frame rotation and rotates a bitmap by the device tilt, until released.
 */
public interface DeviceRotationHelper {
    ImageRotationInfo getRotationInfo();
    Bitmap undoRotation(Bitmap bitmap);
    void release();
}
