/*
 * Extends the public session with one hook so a manager can register for its state changes.
 */
package ai.velteren.hrv.session.api;

import ai.velteren.hrv.api.HealthMonitorSession;

/**
 * A session whose state changes also reach the manager that tracks it.
 */
public interface ManagedSession extends HealthMonitorSession {
    void setManagedSessionListener(ManagerSessionListener listener);
}
