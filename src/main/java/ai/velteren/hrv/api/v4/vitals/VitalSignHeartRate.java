/*
 * Wraps an Integer heart rate as a vital sign of type HEART_RATE.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignHeartRate extends VitalSignBase<Integer> {
    public VitalSignHeartRate(Integer heartRate) {
        super(VitalSignTypes.HEART_RATE, heartRate);
    }
}
