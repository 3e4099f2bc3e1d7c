/*
 * Maps the engine's integer stress level to a constant by its declaration position, so reordering
 * the constants changes the mapping.
 */
package ai.velteren.hrv.api;

/**
 * Stress level of a report. The ordinal is the level the native engine reports.
 */
public enum HealthMonitorStressLevel {
    UNKNOWN,
    LOW,
    NORMAL,
    MILD,
    HIGH,
    VERY_HIGH;

    /**
     * Maps by declaration index. A negative or out-of-range index gives UNKNOWN.
     */
    public static HealthMonitorStressLevel fromInt(int index) {
        // For example, 3 gives MILD, while 6 or -1 throws ArrayIndexOutOfBoundsException, a
        // subclass of the exception caught here.
        try {
            return values()[index];
        } catch (IndexOutOfBoundsException ignored) {
        }
        return HealthMonitorStressLevel.UNKNOWN;
    }
}
