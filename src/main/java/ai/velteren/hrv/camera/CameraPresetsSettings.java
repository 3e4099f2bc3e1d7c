/*
 * Immutable set of capture presets that CameraImpl applies to its repeating request; CameraFactory
 * also uses fps to pick a camera. A null field leaves the template value alone. Focus distance and
 * zoom are stored as Double and returned as Float for the camera2 keys.
 */
package ai.velteren.hrv.camera;

import android.hardware.camera2.params.RggbChannelVector;

public class CameraPresetsSettings {

    private final int fps;
    private final RggbChannelVector colorGains;
    private final Integer sensitivity;
    private final Integer aeMode;
    private final Long exposureTime;
    private final Integer afMode;
    private final Double focusDistance;
    private final Double zoom;

    /**
     * Only fps is required. exposureTime is in microseconds, since CameraImpl multiplies it by
     * 1000 for the nanosecond key. sensitivity and focusDistance take effect only when aeMode or
     * afMode is the matching OFF mode.
     */
    public CameraPresetsSettings(int fps, RggbChannelVector colorGains, Integer sensitivity,
                                 Integer aeMode, Long exposureTime, Integer afMode, Double focusDistance,
                                 Double zoom) {
        this.fps = fps;
        this.colorGains = colorGains;
        this.sensitivity = sensitivity;
        this.aeMode = aeMode;
        this.exposureTime = exposureTime;
        this.afMode = afMode;
        this.focusDistance = focusDistance;
        this.zoom = zoom;
    }

    Integer getAeMode() {
        return aeMode;
    }

    Long getExposureTime() {
        return exposureTime;
    }

    Float getFocusDistance() {
        return (focusDistance == null) ? null : focusDistance.floatValue();
    }

    Integer getAfMode() {
        return afMode;
    }

    int getFps() {
        return fps;
    }

    Integer getSensitivity() {
        return sensitivity;
    }

    RggbChannelVector getColorGains() {
        return colorGains;
    }

    Float getZoom() {
        return (zoom == null) ? null : zoom.floatValue();
    }
}
