/*
 * Drives a native vital-signs session over JNI. The Builder collects the settings, and the private
 * constructor opens a native session and keeps its handle. start, process, pollResultMessageQueue
 * and finish then pass that handle back to native code. When the operation mode logs or records,
 * start first creates a time-stamped output subfolder and writes movie-start metadata through
 * CoreDataDriver.
 */
package ai.velteren.hrv.driver.vitalsigns;

import ai.velteren.hrv.NativeAdapter;
import ai.velteren.hrv.api.HealthMonitorCodes;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;
import ai.velteren.hrv.driver.data.CoreDataDriver;
import ai.velteren.hrv.internal.CoreCodes;
import ai.velteren.hrv.processor.AlgoMessage;
import ai.velteren.hrv.processor.ProcessResult;
import ai.velteren.hrv.session.SessionRuntimeConfigurations;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * JNI facial video processor driver
 */
public class VitalSignsSdkDriver implements SdkDriver {

    private final int algoType;

    /**
     * Opaque native session handle returned by init_with_path_and_fps; it stays fixed for the
     * instance's lifetime.
     */
    private final long handle;
    private final boolean quality;
    /**
     * Bitmask of enabled vital signs, handed to start_hrv when the session starts. It is 0 when
     * the builder never sets it.
     */
    private final int enabledVitalSigns;

    private final SdkDriverOperationMode operationMode;

    /**
     * Only the Builder calls this constructor. The native session is opened with a fixed rate of
     * 30 fps and the mode bits from operationMode.
     */
    private VitalSignsSdkDriver(Context context, String modelsPath, int algoType, SdkDriverOperationMode operationMode,
                                int enabledVitalSigns, final String outputFolder,
                                final boolean shouldResizeImage, final String metadataTitles, final boolean quality
    ) {
        this.enabledVitalSigns = enabledVitalSigns;
        this.algoType = algoType;
        this.operationMode = operationMode;
        this.quality = quality;

        // Initialize session
        handle = init_with_path_and_fps(context, modelsPath, operationMode.getMode(), 30, algoType, outputFolder, shouldResizeImage, metadataTitles);
        // A zero handle means native initialization failed, so construction aborts with an
        // initialization error and no instance is created.
        if (handle == 0) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_INTERNAL_ERROR_1);
        }
    }

    private void createOutputSubFolder() throws HealthMonitorException {
        // Create outputs subfolder based on the current date
        Date now = new Date();
        // Locale.US keeps the folder name's digits and separators independent of the device
        // locale. The pattern has one-second resolution, so two calls within the same second
        // produce the same name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        String date = formatter.format(now);
        boolean result = create_outputs_sub_folder(date);
        // A false result from native folder creation becomes an initialization exception carrying
        // the recorder folder code.
        if (!result) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, CoreCodes.RECORDER_CODE_CANNOT_CREATE_FOLDER_ERROR);
        }
    }

    private native boolean create_outputs_sub_folder(String date);

    private native VitalSignsResults finish_measuring(long handle, int reportTypes, boolean applyStatisticsQuality);

    private native String get_current_output_folder();

    private native long init_with_path_and_fps(Object androidContext, String path, int mode, int fps, int algoType, String outputFolder, boolean shouldResizeImage, String metadataTitles);

    private native AlgoMessage poll_result_message_queue(long handle);

    private native ProcessResult process(long handle, Bitmap bitmap, double timestamp, String startPercentVideoStamp);

    /**
     * The builder's quality flag decides whether native code applies statistics quality to the
     * final results. If the handle is zero, null is returned without calling native code.
     */
    @Override
    public VitalSignsResults finish(int reportTypes) {
        return handle == 0 ? null : finish_measuring(handle, reportTypes, quality);
    }

    /**
     * Unlike the other native calls, this one takes no handle; the folder is resolved on the
     * native side.
     */
    @Override
    public String getSessionFolder() {
        return get_current_output_folder();
    }

    @Override
    public int getAlgoType() {
        return algoType;
    }

    @Override
    public boolean isMeasuring() {
        return operationMode.isMeasuring();
    }

    /**
     * Returns null when the handle is zero. Otherwise native code decides what comes back, and the
     * interface documents null as an empty queue.
     */
    @Override
    public AlgoMessage pollResultMessageQueue() {
        return handle == 0 ? null : poll_result_message_queue(handle);
    }

    /**
     * Delegates to the private native overload of the same name, which is distinguished by its
     * leading long handle parameter.
     */
    @Override
    public ProcessResult process(Bitmap bitmap, double timestamp, String startPercentVideoStamp) {
        return handle == 0 ? null : process(handle, bitmap, timestamp, startPercentVideoStamp);
    }

    @Override
    public void start() throws HealthMonitorException {
        // The output subfolder must exist before native measuring starts, and it is only needed
        // when a logging flag or the recording flag is set. Plain measuring skips both steps.
        if (operationMode.isLogging() || operationMode.isRecording()) {
            createOutputSubFolder();
            writeMovieStartMetadata();
        }
        // Any nonzero return from the native start counts as failure. If folder creation failed
        // above, this call is never reached.
        if (start_hrv(handle, enabledVitalSigns) != 0) {
            throw new HealthMonitorException(AlertDomains.INITIALIZATION, HealthMonitorCodes.INITIALIZATION_CODE_INTERNAL_ERROR_1);
        }
    }

    private native int start_hrv(long handle, int enabledVitalSigns);

    /**
     * Stamps the movie start with the current wall-clock time. A NIST time difference is sent only
     * when the runtime configuration holds one; a null difference leaves that metadata unset.
     */
    private void writeMovieStartMetadata() {
        long startTimeSinceEpochMS = new Date().getTime();
        SessionRuntimeConfigurations configurations = NativeAdapter.resolveSessionRuntimeConfigurations();

        CoreDataDriver.commonMetadataMovieStartInMillisecsSinceEpoch(startTimeSinceEpochMS);
        if (configurations.getNistTimeDiff() != null) {
            CoreDataDriver.commonMetadataDiffFromNistInSeconds(configurations.getNistTimeDiff());
        }
    }

    /**
     * Builder for VitalSignsSdkDriver
     */
    public static class Builder {

        private final Context context;

        private final String path;
        private final int algoType;

        private int enabledVitalSigns;
        private SdkDriverOperationMode operationMode;

        private boolean imageResize;
        private String metadataTitles;
        private String outputFolder;
        private boolean quality;

        /**
         * Defaults: the operation mode is measuring only, enabled vital signs is 0, image resize
         * and quality are false, and the output folder and metadata titles are null.
         */
        public Builder(@NonNull Context context, @NonNull String path, int algoType) {
            this.context = context;
            this.operationMode = new SdkDriverOperationMode(SdkDriverOperationMode.MODE_MEASURING);

            this.path = path;
            this.algoType = algoType;
        }

        /**
         * Build with the current builder configuration
         *
         * @return built frame processor
         */
        public VitalSignsSdkDriver build() {
            // Each build call opens a new native session. It throws the unchecked
            // HealthMonitorException when native initialization returns a zero handle.
            return new VitalSignsSdkDriver(context, path, algoType, operationMode, enabledVitalSigns,
                    outputFolder, imageResize, metadataTitles, quality);
        }

        /**
         * Set enabled vital signs
         *
         * @param enabledVitalSigns enabled vital signs
         * @return builder
         */
        public Builder withEnabledVitalSigns(int enabledVitalSigns) {
            this.enabledVitalSigns = enabledVitalSigns;
            return this;
        }

        /**
         * Set if the image should be resized
         *
         * @param imageResize if the image should be resized
         * @return builder
         */
        public Builder withImageResize(boolean imageResize) {
            this.imageResize = imageResize;
            return this;
        }

        /**
         * Set the metadata titles
         *
         * @param metadataTitles the metadata titles
         * @return builder
         */
        public Builder withMetadataTitles(String metadataTitles) {
            this.metadataTitles = metadataTitles;
            return this;
        }

        /**
         * Set the operation mode
         *
         * @param mode the operation mode
         * @return builder
         */
        public Builder withOperationMode(SdkDriverOperationMode mode) {
            this.operationMode = mode;
            return this;
        }

        /**
         * Set the output folder
         *
         * @param outputFolder the output folder
         * @return builder
         */
        public Builder withOutputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        /**
         * Set quality flag on the session
         *
         * @param quality quality flag value
         * @return builder
         */
        public Builder withQuality(boolean quality) {
            this.quality = quality;
            return this;
        }
    }
}
