/*
 * Wraps a BloodPressureValue as a vital sign tagged with the BLOOD_PRESSURE code, 64 in
 * VitalSignTypes.
 */
package ai.velteren.hrv.api.v4.vitals;

import ai.velteren.hrv.api.BloodPressureValue;

public class VitalSignBloodPressure extends VitalSignBase<BloodPressureValue> {
    public VitalSignBloodPressure(BloodPressureValue bloodPressureValue) {
        super(VitalSignTypes.BLOOD_PRESSURE, bloodPressureValue);
    }
}
