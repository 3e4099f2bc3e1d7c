/*
 * Supplies "rppg" as the tag MeasurementsLogger puts in its CSV file names.
 */
package ai.velteren.hrv.dispatcher.logger;

public final class MeasurementsLoggerRppg extends MeasurementsLogger {
    public MeasurementsLoggerRppg() {
        super();
    }

    @Override
    String getLogTag() {
        return "rppg";
    }
}
