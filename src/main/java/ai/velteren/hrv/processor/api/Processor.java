/*
 * Contract for a frame-processing pipeline stage: callers feed bitmap frames with the preview size
 * through process or processIdle, drive the lifecycle with start, stop and close, and get stop,
 * warning and error callbacks through the listener.
 */
package ai.velteren.hrv.processor.api;

import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.processor.BitmapImageData;
import ai.velteren.hrv.processor.ProcessResult;

import android.util.Size;

import androidx.annotation.NonNull;

/**
 * Processor is a pipeline module for vital signs measurement.
 * It accepts image frames.
 */
public interface Processor {
    @NonNull ProcessResult process(@NonNull BitmapImageData bitmapImageData, Size previewSize);
    @NonNull ProcessResult processIdle(@NonNull BitmapImageData bitmapImageData, Size previewSize);

    void start() throws HealthMonitorException;
    void stop(boolean makeReport);
    void close();

    void setListener(HealthMonitorProcessorListener listener);


    /**
     * In VitalSignsProcessor, stop acts only in PROCESSING, passes through STOPPING and ends in
     * IDLE.
     */
    enum ProcessorState {
        IDLE,
        PROCESSING,
        STOPPING,
        CLOSED
    }

    interface HealthMonitorProcessorListener {
        void onProcessorStopped();
        void onProcessorWarning(WarningData warningData);
        void onProcessorError(ErrorData errorData);
    }
}
