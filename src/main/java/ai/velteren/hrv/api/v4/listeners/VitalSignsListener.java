package ai.velteren.hrv.api.v4.listeners;

import ai.velteren.hrv.api.v4.vitals.VitalSign;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;

/**
 * Represents the results of the measurement.
 */
public interface VitalSignsListener {


    /**
     * onVitalSign will be called with data signs which represent data from the current measurement data
     *
     * @param vitalSign VitalSign represents a single result of the currently running measurement data
     */
    void onVitalSign(VitalSign vitalSign);

    /**
     * onFinalResults will be called with the results of the measurement data
     *
     * @param vitalSignsResults Represents the results of the measurement data that was running
     */
    void onFinalResults(VitalSignsResults vitalSignsResults);
}
