package ai.velteren.hrv.api;

import android.graphics.Bitmap;

/**
 * Deprecated listener for device evaluation. Both callbacks are deprecated too.
 */
@SuppressWarnings("unused")
@Deprecated
public interface HealthMonitorDeviceEvaluationSessionListener {

    /**
     * This callback will be called whenever a new Image is received
     *
     * @param image bitmap of the new image
     * @param validFinger whether the image holds a valid region of interest
     */
    @Deprecated
    void onNewImage(Bitmap image, boolean validFinger);

    /**
     * notify clients of Device Evaluation
     *
     * @param enabledVitalSigns device evaluation to be used
     */
    @Deprecated
    void onDeviceEvaluationResult(HealthMonitorEnabledVitalSigns enabledVitalSigns);
}
