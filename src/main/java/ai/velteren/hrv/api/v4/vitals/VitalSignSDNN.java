/*
 * Wraps an Integer SDNN value as a vital sign of type SDNN.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignSDNN extends VitalSignBase<Integer> {
    public VitalSignSDNN(Integer sdnn) {
        super(VitalSignTypes.SDNN, sdnn);
    }
}
