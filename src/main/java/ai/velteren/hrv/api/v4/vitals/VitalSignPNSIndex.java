/*
 * Wraps a Double PNS index as a vital sign of type PNS_INDEX.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignPNSIndex extends VitalSignBase<Double> {
    public VitalSignPNSIndex(Double pnsIndex) {
        super(VitalSignTypes.PNS_INDEX, pnsIndex);
    }
}
