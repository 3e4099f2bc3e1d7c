package ai.velteren.hrv.api;

/**
 * Measures the intervals between R's and provides
 * the value in milliseconds.
 * We detect these intervals from a set of
 * consecutive frames and attach a timestamp for
 * better charting.
 *
 */
public class RRIValue {
    private final double timestamp;
    /**
     * Stored as whole milliseconds, and the constructor does the conversion.
     */
    private final int interval;

    public RRIValue(double timestamp, double interval) {
        this.timestamp = timestamp;
        // The input is in seconds. Math.round rounds half up, so 0.8125 s gives 812.5 and becomes
        // 813 ms. The timestamp is kept unscaled.
        this.interval = (int) Math.round(interval * 1000); // interval in milliseconds
    }

    /**
     * The R-R Intervals (RRI) are given in milliseconds.
     *
     * @return RRI value in milliseconds.
     */
    public int getInterval() {
        return interval;
    }

    /**
     * The time the RRI was computed.
     *
     * @return Timestamp
     */
    public double getTimestamp() {
        return timestamp;
    }
}
