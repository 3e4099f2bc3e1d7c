/*
 * Three callbacks, one for each kind of report, each taking its own data type from the alerts and
 * imagedata packages.
 */
package ai.velteren.hrv.session.api;

import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.api.v4.imagedata.ImageData;

/**
 * Receives what a session itself reports: processed frames, errors and warnings.
 */
public interface SessionMessageDispatcher {
    void onImageAvailable(ImageData imageData);

    void onSessionError(ErrorData error);

    void onSessionWarning(WarningData warning);
}
