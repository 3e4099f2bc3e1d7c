package ai.velteren.hrv;

import ai.velteren.hrv.api.DeviceEvaluationSessionBuilder;
import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorDeviceEvaluationSessionListener;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.api.v4.listeners.DeviceEvaluationListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.internal.SessionBuilderListener;
import ai.velteren.hrv.session.SessionFactory;
import ai.velteren.hrv.session.api.ManagedSession;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for a Finger Evaluation HealthMonitorSession object.
 */
class FingerEvaluationSessionBuilderImpl implements DeviceEvaluationSessionBuilder {
    /**
     * There is no processing time here, but this builder still holds the slot the manager reserved
     * when it was created.
     */
    private final Context context;
    private final List<HealthMonitorSession.StateListener> stateListeners;
    private final SessionBuilderListener builderListener;
    private HealthMonitorDeviceEvaluationSessionListener evaluationSessionListener;
    private DeviceEvaluationListener deviceEvaluationListener;
    private ImageListener imageListener;
    private boolean refused;

    /**
     * Constructor.
     *
     * @param context         context.
     * @param builderListener builder listener.
     */
    public FingerEvaluationSessionBuilderImpl(Context context, SessionBuilderListener builderListener) {
        this.context = context;
        this.stateListeners = new ArrayList<>();
        this.builderListener = builderListener;
    }

    /**
     * Check if both the session listener and one of the separate listeners were set.
     *
     * @throws HealthMonitorException if both were set.
     */
    private void checkListenerConflict() throws HealthMonitorException {
        // The setters for the combined, image and device-evaluation listeners call this after
        // storing their value. Whichever call completes a conflicting pair throws and gives back,
        // once, the slot the manager reserved for this builder; build() then refuses too.
        if (evaluationSessionListener != null &&
                (imageListener != null ||
                        deviceEvaluationListener != null)) {
            if (!refused && builderListener != null) {
                builderListener.onSessionBuildFailure();
            }
            refused = true;
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_SESSION_LISTENERS_MISMATCH);
        }
    }

    @Override
    public HealthMonitorSession build() throws HealthMonitorException {
        if (refused) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_SESSION_LISTENERS_MISMATCH);
        }
        try {
            // Both literals are fixed here and cannot be configured through this builder, unlike
            // the detection flag and processing time of the face and finger builders.
            HealthMonitorSession session = SessionFactory.createFingerDeviceEvaluationSession(context,
                    evaluationSessionListener, false, 10L, deviceEvaluationListener, imageListener);
            // State listeners are attached only once the session exists, in the order they were
            // added.
            for (HealthMonitorSession.StateListener listener : stateListeners) {
                session.addStateListener(listener);
            }
            if (builderListener != null) {
                // Only ManagedSession is required here, whereas the face and finger builders cast
                // to ManagedLicensedSession.
                builderListener.onSessionBuildSuccess((ManagedSession) session);
            }
            return session;
        } catch (HealthMonitorException fe) {
            // The manager gives back the reserved slot here, and the exception is still rethrown.
            if (builderListener != null) {
                // notify building failure
                builderListener.onSessionBuildFailure();
            }
            throw fe;
        }
    }

    @Override
    public DeviceEvaluationSessionBuilder withDeviceEvaluationListener(DeviceEvaluationListener evaluationListener) {
        this.deviceEvaluationListener = evaluationListener;
        checkListenerConflict();
        return this;
    }

    @Override
    public DeviceEvaluationSessionBuilder withImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        checkListenerConflict();
        return this;
    }

    @Override
    public DeviceEvaluationSessionBuilder withListener(HealthMonitorDeviceEvaluationSessionListener evaluationSessionListener) {
        this.evaluationSessionListener = evaluationSessionListener;
        checkListenerConflict();
        return this;
    }

    @Override
    public DeviceEvaluationSessionBuilder withSessionStateListener(HealthMonitorSession.StateListener stateListener) {
        this.stateListeners.add(stateListener);
        return this;
    }
}
