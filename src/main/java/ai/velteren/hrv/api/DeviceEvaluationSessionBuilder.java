package ai.velteren.hrv.api;

import ai.velteren.hrv.api.v4.listeners.DeviceEvaluationListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;

/**
 * Deprecated builder for device evaluation sessions. Each with* method returns the builder for
 * chaining, and build() may throw HealthMonitorException if the session cannot be created.
 */
@Deprecated
public interface DeviceEvaluationSessionBuilder {

    /**
     * Attach a listener to receive calculated Device Evaluation
     *
     * @param listener device evaluation session listener
     * @return builder for chaining this context
     */
    DeviceEvaluationSessionBuilder withDeviceEvaluationListener(DeviceEvaluationListener listener);

    /**
     * The callback for preview
     *
     * @param listener receive image results
     * @return builder for chaining this context
     */
    DeviceEvaluationSessionBuilder withImageListener(ImageListener listener);

    /**
     * attach a listener to receive newly formed device evaluation window
     *
     * @param listener session listener
     * @return builder for chaining this context
     */
    DeviceEvaluationSessionBuilder withListener(HealthMonitorDeviceEvaluationSessionListener listener);

    /**
     * Registers the listener for HealthMonitorSession state changes.
     */
    DeviceEvaluationSessionBuilder withSessionStateListener(HealthMonitorSession.StateListener listener);

    /**
     * Builds a session with given parameters
     *
     * @return built session
     * @throws HealthMonitorException thrown if a specified session have failed to create
     */
    HealthMonitorSession build() throws HealthMonitorException;
}
