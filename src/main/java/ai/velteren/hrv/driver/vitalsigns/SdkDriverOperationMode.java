package ai.velteren.hrv.driver.vitalsigns;

/**
 * A parameter capabilities definition for communication between the HealthMonitor and the Data NDK Layers
 */
public class SdkDriverOperationMode {

    /**
     * Flags
     */
    public static final int MODE_MEASURING = 1 << 0;
    /**
     * Each flag is a distinct bit, so modes combine with OR. For example, MODE_MEASURING |
     * MODE_RECORDING = 1 | 4 = 5. A new flag needs an unused bit.
     */
    public static final int MODE_LOG_SIGNAL = 1 << 1;
    public static final int MODE_RECORDING = 1 << 2;
    public static final int MODE_LOG_PERFORMANCE = 1 << 3;
    public static final int MODE_RGB_TEST = 1 << 4;
    public static final int MODE_VIDEO_TEST = 1 << 5;
    public static final int MODE_LOG_ROI = 1 << 6;
    public static final int MODE_LOG_VITAL_SIGNS_SIGNAL = 1 << 7;
    public static final int MODE_LOG_REPORT = 1 << 8;

    /**
     * The whole mask is fixed at construction and passed to the native layer as-is.
     */
    private final int mode;

    public SdkDriverOperationMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Is this session a logging session?
     */
    public boolean isLogging() {
        // Only the five LOG flags count here. Recording, RGB test and video test sessions are not
        // logging sessions.
        return isLoggingPerformance() || isLoggingReport() || isLoggingRoi() || isLoggingSignal() || isLoggingVitalSignsSignal();
    }

    /**
     * Is this session a logging performance session
     */
    public boolean isLoggingPerformance() {
        // The "> 0" tests hold because every flag is below bit 31. A flag at 1 << 31 would make
        // the AND negative and always test false.
        return (mode & MODE_LOG_PERFORMANCE) > 0;
    }

    /**
     * Is this session a logging report session
     */
    public boolean isLoggingReport() {
        return (mode & MODE_LOG_REPORT) > 0;
    }

    /**
     * Is this session a logging roi session
     */
    public boolean isLoggingRoi() {
        return (mode & MODE_LOG_ROI) > 0;
    }

    /**
     * Is this session a logging signal session
     */
    public boolean isLoggingSignal() {
        return (mode & MODE_LOG_SIGNAL) > 0;
    }

    /**
     * Is this session when logging the vitals signs
     */
    public boolean isLoggingVitalSignsSignal() {
        return (mode & MODE_LOG_VITAL_SIGNS_SIGNAL) > 0;
    }

    /**
     * Is this session a regular measuring session
     */
    public boolean isMeasuring() {
        return (mode & MODE_MEASURING) > 0;
    }

    /**
     * Is this session a recording session
     */
    public boolean isRecording() {
        return (mode & MODE_RECORDING) > 0;
    }

    /**
     * Is this session an RGB test session
     */
    public boolean isRgbTest() {
        return (mode & MODE_RGB_TEST) > 0;
    }

    /**
     * Is this session a video test session
     */
    public boolean isVideoTest() {
        return (mode & MODE_VIDEO_TEST) > 0;
    }
}
