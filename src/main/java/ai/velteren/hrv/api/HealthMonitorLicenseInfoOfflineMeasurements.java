/*
 * Holds a license's offline measurement quota as three immutable longs, set once in the
 * constructor and read back through getters; nothing checks that the remaining count stays within
 * the total.
 */
package ai.velteren.hrv.api;

/**
 * Offline measurement quota of the license: the total, the remaining count and the end of the
 * period in seconds since the epoch.
 */
public class HealthMonitorLicenseInfoOfflineMeasurements {
    private final long offlineMeasurements;
    private final long remainingMeasurements;
    /**
     * Seconds, not milliseconds, since the epoch, so multiply by 1000 before comparing it with
     * System.currentTimeMillis().
     */
    private final long measurementEndTimestampInSeconds;

    public HealthMonitorLicenseInfoOfflineMeasurements(long offlineMeasurements, long remainingMeasurements, long measurementEndTimestampInSeconds) {
        this.offlineMeasurements = offlineMeasurements;
        this.remainingMeasurements = remainingMeasurements;
        this.measurementEndTimestampInSeconds = measurementEndTimestampInSeconds;
    }

    public long getOfflineMeasurements() {
        return offlineMeasurements;
    }

    public long getRemainingMeasurements() {
        return remainingMeasurements;
    }

    public long getMeasurementEndTimestampInSeconds() {
        return measurementEndTimestampInSeconds;
    }
}
