package ai.velteren.hrv.api;

/**
 * Deprecated. Status arrives as a plain Object, so receivers must check its type before casting.
 */
@Deprecated
public interface HealthMonitorSessionListener {

    /**
     * The Status is returned via the callback onHealthMonitorMessage()
     */
    @Deprecated
    void onHealthMonitorMessage(int type, Object status);

    /**
     * All errors are returned via the callback onHealthMonitorError
     */
    @Deprecated
    void onHealthMonitorError(int errorType);
}
