/*
 * Collects the settings for a face measurement session and creates it through
 * SessionFactory.createFaceSession when build() is called. HealthMonitorManager reserves a session
 * slot before creating this builder and passes in its SessionBuilderListener. A refused listener
 * combination, or a HealthMonitorException from the factory, gives that slot back through
 * onSessionBuildFailure. A successful build instead registers the session with the manager, which
 * frees the slot when the session terminates. The combined face listener cannot be used with the
 * image, vital-signs or alerts listeners, and device orientation cannot be used with image
 * rotation; the setters enforce both rules by throwing.
 */
package ai.velteren.hrv;

import ai.velteren.hrv.api.FaceSessionBuilder;
import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorFaceSessionListener;
import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;
import ai.velteren.hrv.imagemanipulation.DeviceOrientation;
import ai.velteren.hrv.imagemanipulation.ImageRotation;
import ai.velteren.hrv.internal.SessionBuilderListener;
import ai.velteren.hrv.session.SessionFactory;
import ai.velteren.hrv.session.api.ManagedLicensedSession;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for a HealthMonitorSession object.
 */
class FaceSessionBuilderImpl implements FaceSessionBuilder {
    private final Context context;
    private final List<HealthMonitorSession.StateListener> stateListeners;
    private final long processingTime;
    private final SessionBuilderListener builderListener;
    private HealthMonitorFaceSessionListener faceSessionListener;
    private boolean detectionAlwaysOn;
    /**
     * At most one of deviceOrientation and imageRotation holds a non-null value, because each
     * setter checks the other before storing its own.
     */
    private DeviceOrientation deviceOrientation;
    private ImageRotation imageRotation;
    private VitalSignsListener vitalSignsListener;
    private ImageListener imageListener;
    private AlertsListener alertsListener;
    /**
     * Set to true on the first listener conflict and never cleared. Setting the clashing listener
     * back to null afterwards still leaves build() refusing.
     */
    private boolean refused;

    /**
     * Constructor.
     *
     * @param context         context.
     * @param processingTime  processing time passed on to the session factory.
     * @param builderListener builder listener.
     */
    public FaceSessionBuilderImpl(Context context, long processingTime, SessionBuilderListener builderListener) {
        this.context = context;
        this.stateListeners = new ArrayList<>();
        this.processingTime = processingTime;
        this.builderListener = builderListener;
    }

    /**
     * Check if both the session listener and one of the separate listeners were set.
     *
     * @throws HealthMonitorException if both were set.
     */
    private void checkListenerConflict() throws HealthMonitorException {
        // The setters for the combined, image, vital-signs and alerts listeners call this after
        // storing their value. Whichever call completes a conflicting pair throws and gives back,
        // once, the slot the manager reserved for this builder; build() then refuses too.
        if (faceSessionListener != null &&
                (imageListener != null ||
                        vitalSignsListener != null ||
                        alertsListener != null)) {
            // The refused guard stops the manager's counter from being decremented twice for one
            // reservation. For example, after withListener then withImageListener, a later
            // withAlertsListener throws again but skips the callback.
            if (!refused && builderListener != null) {
                builderListener.onSessionBuildFailure();
            }
            refused = true;
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_SESSION_LISTENERS_MISMATCH);
        }
    }

    @Override
    public HealthMonitorSession build() throws HealthMonitorException {
        // This exit sits outside the try, so the catch below does not give back a second time a
        // slot already returned by checkListenerConflict.
        if (refused) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_SESSION_LISTENERS_MISMATCH);
        }
        try {
            HealthMonitorSession session = SessionFactory.createFaceSession(context, faceSessionListener,
                    detectionAlwaysOn, processingTime, deviceOrientation, imageRotation,
                    vitalSignsListener, imageListener, alertsListener);
            for (HealthMonitorSession.StateListener listener : stateListeners) {
                session.addStateListener(listener);
            }
            if (builderListener != null) {
                // The cast expects the factory to return a ManagedLicensedSession. The manager
                // then attaches its session listener and tracks the session, and keeps the slot
                // until the session reports TERMINATED.
                builderListener.onSessionBuildSuccess((ManagedLicensedSession) session);
            }
            return session;
        } catch (HealthMonitorException fe) {
            // Only HealthMonitorException returns the slot here; the same exception is rethrown
            // unchanged.
            if (builderListener != null) {
                // notify building failure
                builderListener.onSessionBuildFailure();
            }
            throw fe;
        }
    }

    @Override
    public FaceSessionBuilder withAlertsListener(AlertsListener alertsListener) {
        this.alertsListener = alertsListener;
        checkListenerConflict();
        return this;
    }

    @Override
    public FaceSessionBuilder withDetectionAlwaysOn(boolean detectionAlwaysOn) {
        this.detectionAlwaysOn = detectionAlwaysOn;
        return this;
    }

    @Override
    public FaceSessionBuilder withDeviceOrientation(DeviceOrientation deviceOrientation) {
        // Checked before storing, so a rejected call leaves deviceOrientation as it was. Unlike
        // the listener check, it neither sets refused nor returns the slot.
        if (imageRotation != null) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_ROTATION_AND_ORIENTATION_MISMATCH);
        }
        this.deviceOrientation = deviceOrientation;
        return this;
    }

    @Override
    public FaceSessionBuilder withListener(HealthMonitorFaceSessionListener faceSessionListener) {
        this.faceSessionListener = faceSessionListener;
        checkListenerConflict();
        return this;
    }

    @Override
    public FaceSessionBuilder withStateListener(HealthMonitorSession.StateListener stateListener) {
        stateListeners.add(stateListener);
        return this;
    }

    @Override
    public FaceSessionBuilder withVitalSignsListener(VitalSignsListener vitalSignsListener) {
        this.vitalSignsListener = vitalSignsListener;
        checkListenerConflict();
        return this;
    }

    @Override
    public FaceSessionBuilder withImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        checkListenerConflict();
        return this;
    }

    @Override
    public FaceSessionBuilder withImageRotation(ImageRotation imageRotation) {
        // Mirrors withDeviceOrientation: whichever of the two is set second throws, unless the
        // first one was given null.
        if (deviceOrientation != null) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_ROTATION_AND_ORIENTATION_MISMATCH);
        }
        this.imageRotation = imageRotation;
        return this;
    }
}
