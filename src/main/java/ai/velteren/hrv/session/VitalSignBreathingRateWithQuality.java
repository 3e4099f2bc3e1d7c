/*
 * A breathing-rate vital sign that also carries a quality value; both the value and the quality
 * may be null.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.api.v4.vitals.VitalSignBreathingRate;

public class VitalSignBreathingRateWithQuality extends VitalSignBreathingRate {
    private final Double quality;

    public VitalSignBreathingRateWithQuality(Integer value, Double quality) {
        super(value);
        this.quality = quality;
    }

    public Double getQuality() {
        return quality;
    }
}
