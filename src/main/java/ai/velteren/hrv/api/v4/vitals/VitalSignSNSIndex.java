/*
 * Wraps a Double SNS index as a vital sign of type SNS_INDEX.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignSNSIndex extends VitalSignBase<Double> {
    public VitalSignSNSIndex(Double snsIndex) {
        super(VitalSignTypes.SNS_INDEX, snsIndex);
    }
}
