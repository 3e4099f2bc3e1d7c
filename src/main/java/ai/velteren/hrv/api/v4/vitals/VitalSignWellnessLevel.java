/*
 * Wraps a WellnessLevel enum value as a vital sign of type WELLNESS_LEVEL.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignWellnessLevel extends VitalSignBase<WellnessLevel> {
    public VitalSignWellnessLevel(WellnessLevel wellnessLevel) {
        super(VitalSignTypes.WELLNESS_LEVEL, wellnessLevel);
    }
}
