/*
 * Wraps a Double LFHF ratio as a vital sign of type LFHF.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignLFHF extends VitalSignBase<Double> {
    public VitalSignLFHF(Double lfhf) {
        super(VitalSignTypes.LFHF, lfhf);
    }
}
