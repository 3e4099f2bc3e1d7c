/*
 * Wraps an Integer SD2 value as a vital sign of type SD2.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignSD2 extends VitalSignBase<Integer> {
    public VitalSignSD2(Integer sd2) {
        super(VitalSignTypes.SD2, sd2);
    }
}
