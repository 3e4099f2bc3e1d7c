/*
 * Wraps a Double PRQ score as a vital sign of type PRQ.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignPRQ extends VitalSignBase<Double> {
    public VitalSignPRQ(Double prq) {
        super(VitalSignTypes.PRQ, prq);
    }
}
