/*
 * Wraps an Integer stress index as a vital sign of type STRESS_INDEX.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignStressIndex extends VitalSignBase<Integer> {
    public VitalSignStressIndex(Integer stressIndex) {
        super(VitalSignTypes.STRESS_INDEX, stressIndex);
    }
}
