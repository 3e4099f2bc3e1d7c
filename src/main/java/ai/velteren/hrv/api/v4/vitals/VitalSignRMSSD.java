/*
 * Wraps an Integer RMSSD as a vital sign of type RMSSD.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignRMSSD extends VitalSignBase<Integer> {
    public VitalSignRMSSD(Integer rmssd) {
        super(VitalSignTypes.RMSSD, rmssd);
    }
}
