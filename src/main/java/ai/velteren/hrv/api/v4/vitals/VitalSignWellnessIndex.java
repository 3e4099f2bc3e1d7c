/*
 * Wraps an Integer wellness index as a vital sign of type WELLNESS_INDEX.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignWellnessIndex extends VitalSignBase<Integer> {
    public VitalSignWellnessIndex(Integer wellnessIndex) {
        super(VitalSignTypes.WELLNESS_INDEX, wellnessIndex);
    }
}
