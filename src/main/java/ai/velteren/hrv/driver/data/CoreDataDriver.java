/*
 * Pushes session metadata from Java into the native core through private static native methods.
 * Each native method has a public static wrapper that forwards its arguments unchanged, except the
 * frame size wrapper, which reorders width and height for portrait orientations first.
 * initMetadata sends the values that stay fixed for the whole application session: SDK type, OS
 * type, application start time and the four SDK version parts. Per-recording values such as the
 * movie start time are sent by other callers through the public wrappers.
 */
package ai.velteren.hrv.driver.data;

import ai.velteren.hrv.BuildConfig;
import ai.velteren.hrv.api.HealthMonitorSessionMode;
import ai.velteren.hrv.imagemanipulation.DeviceOrientation;

import android.util.Size;

import java.util.Date;

/**
 * Data for the HealthMonitor <- JNI -> Core connection
 */
public abstract class CoreDataDriver {

    public static void commonMetadataApplicationStartInMillisecsSinceEpoch(long timeSinceEpochMs) {
        common_metadata_application_start_in_millisecs_since_epoch(timeSinceEpochMs);
    }

    public static void commonMetadataCameraFpsMinMax(int minFps, int maxFps) {
        common_metadata_camera_fps_min_max(minFps, maxFps);
    }

    public static void commonMetadataCameraLocation(HealthMonitorSessionMode healthMonitorSessionMode) {
        common_metadata_camera_location(healthMonitorSessionMode);
    }

    public static void commonMetadataDiffFromNistInSeconds(double diffFromNist) {
        common_metadata_diff_from_nist_in_seconds(diffFromNist);
    }

    public static void commonMetadataFrameSize(Size size, DeviceOrientation deviceOrientation) {
        // The core receives orientation-normalized dimensions. For either portrait orientation,
        // width and height are swapped, so a 640x480 buffer in PORTRAIT is sent as width 480,
        // height 640. Any other orientation passes through unchanged.
        Size normalizedSize = size;
        if ((deviceOrientation == DeviceOrientation.PORTRAIT) || (deviceOrientation == DeviceOrientation.PORTRAIT_UPSIDE_DOWN)) {
            normalizedSize = new Size(size.getHeight(), size.getWidth());
        }
        common_metadata_frame_size(normalizedSize.getWidth(), normalizedSize.getHeight());
    }

    public static void commonMetadataMovieStartInMillisecsSinceEpoch(long timeSinceEpochMs) {
        common_metadata_movie_start_in_millisecs_since_epoch(timeSinceEpochMs);
    }

    public static void commonMetadataOsType() {
        common_metadata_os_type();
    }

    public static void commonMetadataSdkType() {
        common_metadata_sdk_type();
    }

    public static void commonMetadataSdkVersion(String major, String minor, String patch, String build) {
        common_metadata_sdk_version(major, minor, patch, build);
    }

    public static void commonMetadataSessionMode(HealthMonitorSessionMode healthMonitorSessionMode) {
        common_metadata_session_mode(healthMonitorSessionMode);
    }

    /**
     * JNI binds these declarations by class and method name, so their exact spelling and static
     * signatures must match the native side.
     */
    private native static void common_metadata_application_start_in_millisecs_since_epoch(long timeSinceEpochMs);

    private native static void common_metadata_camera_fps_min_max(int minFps, int maxFps);

    private native static void common_metadata_camera_location(HealthMonitorSessionMode healthMonitorSessionMode);

    private native static void common_metadata_diff_from_nist_in_seconds(double diffFromNist);

    private native static void common_metadata_frame_size(int width, int height);

    private native static void common_metadata_movie_start_in_millisecs_since_epoch(long timeSinceEpochMs);

    private native static void common_metadata_os_type();

    private native static void common_metadata_sdk_type();

    private native static void common_metadata_sdk_version(String major, String minor, String patch, String build);

    private native static void common_metadata_session_mode(HealthMonitorSessionMode sessionMode);

    /**
     * Fill in metadata data that are relevant throughout the entire application session
     */
    public static void initMetadata() {
        // split takes a regular expression, so the dot is escaped with a backslash. An unescaped
        // dot would match every character and leave no tokens.
        final char leadingVersionDelimiter = '.';
        final String[] versionTokens = BuildConfig.VELTEREN_FULL_SDK_VERSION.split("\\" + leadingVersionDelimiter);

        commonMetadataSdkType();
        commonMetadataOsType();
        commonMetadataApplicationStartInMillisecsSinceEpoch(new Date().getTime());
        commonMetadataSdkVersion(versionTokens[0], versionTokens[1], versionTokens[2], versionTokens[3]);
    }
}
