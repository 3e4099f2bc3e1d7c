/*
 * Holds, with no setters, a frame rotation, the device orientation it came with, and whether that
 * orientation is one of the allowed ones.
 */
package ai.velteren.hrv.imagemanipulation;

public class ImageRotationInfo {

    private final int rotation;

    private final DeviceOrientation orientation;

    /**
     * Set by the rotation helpers to whether the allowed orientation list contains the
     * orientation.
     */
    private final boolean valid;

    public ImageRotationInfo(int rotation, DeviceOrientation orientation, boolean valid) {
        this.rotation = rotation;
        this.orientation = orientation;
        this.valid = valid;
    }

    public DeviceOrientation getDeviceOrientation() {
        return orientation;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isValid() {
        return valid;
    }

}
