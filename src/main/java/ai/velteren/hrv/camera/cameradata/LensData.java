package ai.velteren.hrv.camera.cameradata;

import android.util.Pair;

/**
 * All four values, including the focus range pair, may be null and are stored as given.
 */
public class LensData extends CameraParameter {

    private final Float aperture;
    private final Float focalLength;
    private final Float focusDistance;
    private final Pair<Float, Float> focusRange;

    public LensData(Float aperture, Float focalLength, Float focusDistance, Pair<Float, Float> focusRange) {
        this.aperture = aperture;
        this.focalLength = focalLength;
        this.focusDistance = focusDistance;
        this.focusRange = focusRange;
    }

    public Float getAperture() {
        return aperture;
    }

    public Float getFocalLength() {
        return focalLength;
    }

    public Float getFocusDistance() {
        return focusDistance;
    }

    public Pair<Float, Float> getFocusRange() {
        return focusRange;
    }
}
