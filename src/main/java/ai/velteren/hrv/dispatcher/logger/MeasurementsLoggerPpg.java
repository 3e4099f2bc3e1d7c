/*
 * Supplies "ppg" as the tag MeasurementsLogger puts in its CSV file names.
 */
package ai.velteren.hrv.dispatcher.logger;

public final class MeasurementsLoggerPpg extends MeasurementsLogger {
    public MeasurementsLoggerPpg() {
        super();
    }

    @Override
    String getLogTag() {
        return "ppg";
    }
}
