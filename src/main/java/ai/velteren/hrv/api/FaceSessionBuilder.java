package ai.velteren.hrv.api;

import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;
import ai.velteren.hrv.imagemanipulation.DeviceOrientation;
import ai.velteren.hrv.imagemanipulation.ImageRotation;

/**
 * Builder for face sessions. Image rotation and device orientation are set separately. The
 * listener setters and build() are declared to throw HealthMonitorException, which is unchecked,
 * so callers are not forced to catch it. Each setter returns the builder, so calls can be chained
 * before a single build().
 */
public interface FaceSessionBuilder {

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
    FaceSessionBuilder withAlertsListener(AlertsListener listener) throws HealthMonitorException;

    /**
     * Whether a face should always be detected on the incoming frames
     *
     * @param isDetectionAlwaysOn whether detection stays on
     * @return builder for chaining this context
     */
    FaceSessionBuilder withDetectionAlwaysOn(boolean isDetectionAlwaysOn);

    /**
     * Set the device's orientation.
     *
     * @param deviceOrientation orientation of the device
     * @return builder for chaining this context
     */
    FaceSessionBuilder withDeviceOrientation(DeviceOrientation deviceOrientation);

    /**
     * The callback that should be called whenever a new image is received
     *
     * @param listener which receives Image information.
     * @return builder for chaining this context
     */
    @SuppressWarnings("deprecation")
    FaceSessionBuilder withImageListener(ImageListener listener) throws HealthMonitorException;

    /**
     * Set the rotation to apply to incoming images.
     *
     * @param imageRotation value that represents the required rotation.
     * @return builder for chaining this context
     */
    FaceSessionBuilder withImageRotation(ImageRotation imageRotation);

    /**
     * Attach a listener to receive newly formed vitals reading
     *
     * @param listener session listener
     * @return builder for chaining this context
     */
    FaceSessionBuilder withListener(HealthMonitorFaceSessionListener listener) throws HealthMonitorException;

    /**
     * Handle state changes in the session
     *
     * @param listener session state changes listener
     * @return builder for chaining this context
     */
    FaceSessionBuilder withStateListener(HealthMonitorSession.StateListener listener);

    /**
     * Attach a listener to receive newly formed VitalSigns.
     *
     * @param listener handles calculated VitalSigns.
     * @return builder for chaining this context.
     */
    FaceSessionBuilder withVitalSignsListener(VitalSignsListener listener) throws HealthMonitorException;
}
