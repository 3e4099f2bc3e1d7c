/*
 * Holds a light reading from the frame's metadata, stored under the LUMINANCE key; may be null.
 */
package ai.velteren.hrv.camera.cameradata;

public class LuminanceData extends CameraParameter {

    private final Float luminance;

    public LuminanceData(Float luminance) {
        this.luminance = luminance;
    }

    public Float getLuminance() {
        return luminance;
    }
}
