package ai.velteren.hrv.camera.cameradata;

import android.util.Pair;

/**
 * All four values, including the focus range pair, may be null. The pair is kept as an array of
 * its two values, which, unlike Pair, is Serializable.
 */
public class LensData extends CameraParameter {

    private final Float aperture;
    private final Float focalLength;
    private final Float focusDistance;
    private final Float[] focusRange;

    public LensData(Float aperture, Float focalLength, Float focusDistance, Pair<Float, Float> focusRange) {
        this.aperture = aperture;
        this.focalLength = focalLength;
        this.focusDistance = focusDistance;
        this.focusRange = focusRange == null ? null : new Float[]{focusRange.first, focusRange.second};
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
        return focusRange == null ? null : new Pair<>(focusRange[0], focusRange[1]);
    }
}
