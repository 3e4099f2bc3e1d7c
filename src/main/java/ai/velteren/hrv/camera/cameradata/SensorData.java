/*
 * Holds a sensor frame duration from the frame's metadata, under the SENSOR key; may be null.
 */
package ai.velteren.hrv.camera.cameradata;

public class SensorData extends CameraParameter {

    private final Long frameDuration;

    public SensorData(Long frameDuration) {
        this.frameDuration = frameDuration;
    }

    public Long getFrameDuration() {
        return frameDuration;
    }
}
