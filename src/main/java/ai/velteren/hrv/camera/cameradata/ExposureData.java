/*
 * Holds an exposure mode and duration, filled from the auto-exposure mode and sensor exposure
 * time; either may be null.
 */
package ai.velteren.hrv.camera.cameradata;

public class ExposureData extends CameraParameter {

    private final Integer mode;
    private final Long duration;

    public ExposureData(Integer mode, Long duration) {
        this.mode = mode;
        this.duration = duration;
    }

    public Long getDuration() {
        return duration;
    }

    public Integer getMode() {
        return mode;
    }
}
