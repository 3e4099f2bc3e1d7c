/*
 * Receives the session along with each new state, so one listener can serve several sessions.
 */
package ai.velteren.hrv.session.api;

import ai.velteren.hrv.api.HealthMonitorSession;

public interface ManagerSessionListener {
    void onStateChange(ManagedSession session, HealthMonitorSession.SessionState sessionState);
}
