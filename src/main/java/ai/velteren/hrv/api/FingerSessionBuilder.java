package ai.velteren.hrv.api;

import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;

/**
 * Builder for finger sessions. Unlike the face builder, only build() declares
 * HealthMonitorException, and there are no rotation or orientation setters.
 */
public interface FingerSessionBuilder {

    /**
     * Builds a session with given parameters
     *
     * @return built session
     * @throws HealthMonitorException thrown if a specified session have failed to create
     */
    HealthMonitorSession build() throws HealthMonitorException;

    /**
     * Attach a listener to receive AlertData results
     *
     * @param listener handles calculated HealthMonitor AlertData
     * @return builder for chaining this context
     */
    FingerSessionBuilder withAlertsListener(AlertsListener listener);

    /**
     * Sets whether detection stays on for the incoming frames.
     */
    FingerSessionBuilder withDetectionAlwaysOn(boolean isDetectionAlwaysOn);

    /**
     * The callback for preview
     *
     * @param listener receive image results
     * @return builder for chaining this context
     */
    @SuppressWarnings("deprecation")
    FingerSessionBuilder withImageListener(ImageListener listener);

    /**
     * Attach a listener to receive newly formed vitals reading
     *
     * @param listener session listener
     * @return builder for chaining this context
     */
    FingerSessionBuilder withListener(HealthMonitorFingerSessionListener listener);

    /**
     * Handle states changes of the session
     *
     * @param listener session state changes listener
     * @return builder for chaining this context
     */
    FingerSessionBuilder withSessionStateListener(HealthMonitorSession.StateListener listener);

    /**
     * Attach a listener to receive newly formed VitalSigns
     *
     * @param listener handles calculated VitalSigns
     * @return builder for chaining this context
     */
    FingerSessionBuilder withVitalSignsListener(VitalSignsListener listener);
}
