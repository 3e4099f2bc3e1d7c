/*
 * Reports the outcome of a session build: failure carries nothing, and success hands over the
 * built session.
 */
package ai.velteren.hrv.internal;

import ai.velteren.hrv.session.api.ManagedSession;

/**
 * Tells the manager whether a session builder produced a session.
 */
public interface SessionBuilderListener {
    void onSessionBuildFailure();

    void onSessionBuildSuccess(ManagedSession session);
}
