/*
 * Wraps an Integer oxygen saturation as a vital sign of type OXYGEN_SATURATION.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignOxygenSaturation extends VitalSignBase<Integer> {
    public VitalSignOxygenSaturation(Integer oxygenSaturation) {
        super(VitalSignTypes.OXYGEN_SATURATION, oxygenSaturation);
    }
}
