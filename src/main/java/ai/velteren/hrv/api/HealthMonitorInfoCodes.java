package ai.velteren.hrv.api;

/**
 * Info codes sit in the 51000 range, so a new code must not reuse these values.
 */
public class HealthMonitorInfoCodes {
    public static final int HEALTH_MONITOR_INFO_LICENSE_ENABLED_VITAL_SIGNS = 51001; // Sent to inform the end user about the products license.
    public static final int HEALTH_MONITOR_INFO_MEASUREMENT_COUNTING = 51000;        // Sent before each tick onMeasurement
}
