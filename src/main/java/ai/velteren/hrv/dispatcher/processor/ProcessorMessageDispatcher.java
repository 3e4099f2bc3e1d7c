package ai.velteren.hrv.dispatcher.processor;

import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;

/**
 * General processor dispatcher interface
 */
public interface ProcessorMessageDispatcher {

    /**
     * onProcessorError dispatcher: notifies about an error
     *
     * @param errorData error data
     */
    void onProcessorError(ErrorData errorData);

    /**
     * onProcessorWarning dispatcher: notifies about a warning
     *
     * @param warningData warning data
     */
    void onProcessorWarning(WarningData warningData);

    /**
     * Closes the dispatcher
     */
    void close();
}
