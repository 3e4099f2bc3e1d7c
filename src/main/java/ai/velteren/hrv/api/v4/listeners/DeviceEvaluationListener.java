/*
 * Deprecated callback interface whose single method receives a HealthMonitorEnabledVitalSigns
 * value.
 */
package ai.velteren.hrv.api.v4.listeners;

import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;

@Deprecated
public interface DeviceEvaluationListener {
    void onEvaluationResult(HealthMonitorEnabledVitalSigns enabledVitalSigns);
}
