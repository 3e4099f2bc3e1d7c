/*
 * Gives the measurement path to an RRILogger when measuring starts and passes each report's R-R
 * interval list to it. Both calls then forward unchanged to the wrapped dispatchers. Because the
 * path is set at start, the logger knows its folder before any report arrives.
 */
package ai.velteren.hrv.dispatcher.logger;

import ai.velteren.hrv.api.HealthMonitorReport;
import ai.velteren.hrv.dispatcher.processor.VitalSignsProcessorMessageDispatcher;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;

public class RRILoggerDecorator extends MessageDispatcherDecorator {

    private final RRILogger rriLogger;

    public RRILoggerDecorator(RRILogger rriLogger,
                              VitalSignsProcessorMessageDispatcher processorDispatcher,
                              SessionMessageDispatcher sessionDispatcher) {
        super(processorDispatcher, sessionDispatcher);
        this.rriLogger = rriLogger;
    }

    @Override
    public void onMeasuringStart(String path) {
        rriLogger.setPath(path);
        super.onMeasuringStart(path);
    }

    @Override
    public void onReport(HealthMonitorReport report) {
        // Called for every report; RRILoggerImpl ignores a null list.
        rriLogger.log(report.getRRI());
        super.onReport(report);
    }
}
