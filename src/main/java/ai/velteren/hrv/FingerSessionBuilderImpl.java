/*
 * Gathers the options for a finger measurement session and creates it through
 * SessionFactory.createFingerSession when build() is called. HealthMonitorManager creates this
 * builder after reserving a session slot, and the builder reports back through
 * SessionBuilderListener. A conflicting listener combination, or a factory HealthMonitorException,
 * returns the slot. A successful build registers the session, and the manager frees the slot when
 * that session terminates. The combined finger listener cannot be mixed with the image,
 * vital-signs or alerts listeners.
 */
package ai.velteren.hrv;

import ai.velteren.hrv.api.FingerSessionBuilder;
import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorFingerSessionListener;
import ai.velteren.hrv.api.HealthMonitorSession;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.api.v4.listeners.AlertsListener;
import ai.velteren.hrv.api.v4.listeners.ImageListener;
import ai.velteren.hrv.api.v4.listeners.VitalSignsListener;
import ai.velteren.hrv.internal.SessionBuilderListener;
import ai.velteren.hrv.session.SessionFactory;
import ai.velteren.hrv.session.api.ManagedLicensedSession;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for a Finger HealthMonitorSession object.
 */
class FingerSessionBuilderImpl implements FingerSessionBuilder {
    private final Context context;
    /**
     * Kept in call order and replayed onto the session by build(), with nulls and duplicates
     * passed through as given.
     */
    private final List<HealthMonitorSession.StateListener> stateListeners;
    private final long processingTime;
    private final SessionBuilderListener builderListener;
    private HealthMonitorFingerSessionListener fingerSessionListener;
    private boolean detectionAlwaysOn;
    private VitalSignsListener vitalSignsListener;
    private ImageListener imageListener;
    private AlertsListener alertsListener;
    /**
     * Set on the first listener conflict and never reset. It both keeps the slot from being
     * returned twice and makes every later build() throw.
     */
    private boolean refused;

    /**
     * Constructor.
     *
     * @param context         context.
     * @param processingTime  processing time passed on to the session factory.
     * @param builderListener builder listener.
     */
    public FingerSessionBuilderImpl(Context context, long processingTime, SessionBuilderListener builderListener) {
        this.context = context;
        stateListeners = new ArrayList<>();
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
        if (fingerSessionListener != null && (imageListener != null || vitalSignsListener != null || alertsListener != null)) {
            // Example: withListener(l) followed by withVitalSignsListener(v) notifies and throws.
            // A later withImageListener(i) throws again but skips the notification.
            if (!refused && builderListener != null) {
                builderListener.onSessionBuildFailure();
            }
            refused = true;
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_SESSION_LISTENERS_MISMATCH);
        }
    }

    @Override
    public HealthMonitorSession build() throws HealthMonitorException {
        // This early exit is outside the try, so the catch's onSessionBuildFailure does not run
        // again for a builder that was already refused.
        if (refused) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_SESSION_LISTENERS_MISMATCH);
        }
        try {
            HealthMonitorSession session = SessionFactory.createFingerSession(context, fingerSessionListener,
                    detectionAlwaysOn, processingTime, vitalSignsListener, imageListener, alertsListener);
            // State listeners are added only after the factory has returned a session.
            for (HealthMonitorSession.StateListener listener : stateListeners) {
                session.addStateListener(listener);
            }
            if (builderListener != null) {
                // On success the manager attaches its session listener and adds the session to its
                // list. The slot stays held until that session reaches TERMINATED.
                builderListener.onSessionBuildSuccess((ManagedLicensedSession) session);
            }
            return session;
        } catch (HealthMonitorException fe) {
            // The failure callback runs only for HealthMonitorException; other exception types
            // pass through without it.
            if (builderListener != null) {
                // notify building failure
                builderListener.onSessionBuildFailure();
            }
            throw fe;
        }
    }

    @Override
    public FingerSessionBuilder withAlertsListener(AlertsListener listener) {
        this.alertsListener = listener;
        checkListenerConflict();
        return this;
    }

    @Override
    public FingerSessionBuilder withDetectionAlwaysOn(boolean detectionAlwaysOn) {
        // Stored as given, false if never set, and forwarded to the factory together with
        // processingTime.
        this.detectionAlwaysOn = detectionAlwaysOn;
        return this;
    }

    @Override
    public FingerSessionBuilder withImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        checkListenerConflict();
        return this;
    }

    @Override
    public FingerSessionBuilder withListener(HealthMonitorFingerSessionListener listener) {
        // Each of the four listener setters stores its value first and checks afterwards, so a
        // rejected listener remains stored on the refused builder.
        fingerSessionListener = listener;
        checkListenerConflict();
        return this;
    }

    @Override
    public FingerSessionBuilder withSessionStateListener(HealthMonitorSession.StateListener stateListener) {
        this.stateListeners.add(stateListener);
        return this;
    }

    @Override
    public FingerSessionBuilder withVitalSignsListener(VitalSignsListener listener) {
        this.vitalSignsListener = listener;
        checkListenerConflict();
        return this;
    }
}
