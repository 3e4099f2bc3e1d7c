package ai.velteren.hrv.api.v4.listeners;

import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;

/**
 * The AlertsListener keeps users up to date with different alerts raised during a measurement,
 * and can appear either as warning or error
 */
public interface AlertsListener {
    /**
     * onWarning will be called when a warning is raised
     *
     * @param warningData the data of the warning raised
     */
    void onWarning(WarningData warningData);

    /**
     * onError will be called when an error is raised
     *
     * @param errorData the data of the error raised
     */
    void onError(ErrorData errorData);
}
