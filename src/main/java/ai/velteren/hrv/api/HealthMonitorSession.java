package ai.velteren.hrv.api;

/**
 * Represents an end to end measurement session.
 *
 */
public interface HealthMonitorSession {
    /**
     * Start session.
     *
     * @throws HealthMonitorException if session fails to start
     */
    void start() throws IllegalStateException, HealthMonitorException;

    /**
     * Stop session.
     */
    void stop() throws IllegalStateException;

    /**
     *
     * Terminate session.
     */
    void terminate() throws IllegalStateException;

    /**
     * Add state listener.
     * Make sure to call "removeStateListener"
     *
     * @param sessionStateListener listener
     */
    void addStateListener(StateListener sessionStateListener);

    /**
     * Unregister state listener.
     *
     * @param sessionStateListener listener
     */
    void removeStateListener(StateListener sessionStateListener);

    /**
     * Declaration order is not lifecycle order: ACTIVE is declared before STARTING although it
     * follows it, so compare states by value, not by ordinal.
     * start declares the checked HealthMonitorException, and
     * the IllegalStateException listed on each method is unchecked.
     */
    SessionState getState();

    /**
     * Describes the status of a HealthMonitorSession
     */
    enum SessionState {
        /**
         *  The id that identifies a session is yet to be received.
         */
        INIT,
        /**
         * The session is no longer starting and can accept data streaming.
         */
        ACTIVE,
        /**
         *  The session id has been received and is starting.
         */
        STARTING,
        /**
         * The session is measuring.
         */
        MEASURING,
        /**
         *  The session is stopping.
         */
        STOPPING,
        /**
         *  The session is terminating.
         */
        TERMINATING,
        /**
         * The session has terminated.
         */
        TERMINATED
    }

    /**
     * Reports the state of {@link HealthMonitorSession} after transition
     *
     */
    interface StateListener {
        /**
         * Callback invoked when the state of {@link HealthMonitorSession} changes.
         *
         * @param session  the {@link HealthMonitorSession} that changed
         * @param sessionState the new state
         */
        void onStateChange(HealthMonitorSession session, SessionState sessionState);
    }
}
