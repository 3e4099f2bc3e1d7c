/*
 * Wraps a HealthMonitorStressLevel enum value as a vital sign tagged with the STRESS_LEVEL code,
 * 16 in VitalSignTypes.
 */
package ai.velteren.hrv.api.v4.vitals;

import ai.velteren.hrv.api.HealthMonitorStressLevel;

public class VitalSignStressLevel extends VitalSignBase<HealthMonitorStressLevel> {
    public VitalSignStressLevel(HealthMonitorStressLevel healthMonitorStressLevel) {
        super(VitalSignTypes.STRESS_LEVEL, healthMonitorStressLevel);
    }
}
