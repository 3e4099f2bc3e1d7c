package ai.velteren.hrv.dispatcher.processor;

import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;

/**
 * Device evaluation session dispatcher interface
 */
public interface DeviceEvaluationProcessorMessageDispatcher extends ProcessorMessageDispatcher, SessionMessageDispatcher {

    /**
     * onDeviceEvaluationInfo dispatcher
     * @param enabledVitalSigns enabled vital signs
     */
    void onDeviceEvaluationInfo(HealthMonitorEnabledVitalSigns enabledVitalSigns);
}
