/*
 * Wraps an Integer breathing rate as a vital sign of type BREATHING_RATE.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignBreathingRate extends VitalSignBase<Integer> {
    public VitalSignBreathingRate(Integer breathingRate) {
        super(VitalSignTypes.BREATHING_RATE, breathingRate);
    }
}
