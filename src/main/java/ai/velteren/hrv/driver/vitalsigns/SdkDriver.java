package ai.velteren.hrv.driver.vitalsigns;

import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;
import ai.velteren.hrv.processor.AlgoMessage;
import ai.velteren.hrv.processor.ProcessResult;

import android.graphics.Bitmap;

/**
 * Api for the facial video processor
 */
public interface SdkDriver {

    /**
     * Finishes the current measuring
     *
     * @param reportTypes bitmask of the vital sign types to report
     * @return the calculated vital signs values
     */
    VitalSignsResults finish(int reportTypes);

    /**
     * Gets the algorithm type
     *
     * @return the algorithm type
     */
    int getAlgoType();

    /**
     * Gets the current session folder
     *
     * @return current session folder
     */
    String getSessionFolder();

    /**
     * Checks if the session is a measuring session
     *
     * @return session is measuring state
     */
    boolean isMeasuring();

    /**
     * Polls the result message queue
     *
     * @return next message in queue, or null
     */
    AlgoMessage pollResultMessageQueue();

    /**
     * Process a captured frame
     *
     * @param bitmap                 the captured frame
     * @param frameTimestamp         the frame timestamp
     * @param startPercentVideoStamp a video timestamp string
     * @return the processing result
     */
    ProcessResult process(Bitmap bitmap, double frameTimestamp, String startPercentVideoStamp);

    /**
     * Starts a new measuring session
     *
     * @throws HealthMonitorException if starting the measuring fails
     */
    void start() throws HealthMonitorException;
}
