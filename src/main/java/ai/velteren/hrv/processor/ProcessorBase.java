/*
 * Provides the state machine and frame routing shared by processors built around an SdkDriver. The
 * state is read and written under one lock. process runs the driver only in PROCESSING and
 * otherwise falls to processIdle, which also runs the driver when idle processing is enabled and
 * the state is not CLOSED, and otherwise returns an empty result. start refuses the CLOSED and
 * PROCESSING states, close sets CLOSED once and closes the dispatcher, and stop here does nothing,
 * so subclasses supply it.
 */
package ai.velteren.hrv.processor;

import ai.velteren.hrv.camera.CapturedImageMetadata;
import ai.velteren.hrv.dispatcher.processor.ProcessorMessageDispatcher;
import ai.velteren.hrv.driver.vitalsigns.SdkDriver;
import ai.velteren.hrv.processor.api.Processor;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.annotation.NonNull;

abstract class ProcessorBase implements Processor {

    protected final SdkDriver driver;
    protected final ProcessorMessageDispatcher dispatcher;
    private final boolean processIdleEnabled;
    /**
     * Each get or set holds the lock on its own, so a check followed by a set, as in start and
     * close, spans two separate lock holds.
     */
    private final Object stateLock = new Object();
    protected HealthMonitorProcessorListener listener;
    private ProcessorState state;

    ProcessorBase(@NonNull SdkDriver driver,
                  @NonNull ProcessorMessageDispatcher dispatcher,
                  boolean processIdleEnabled,
                  boolean calculateLandmarks) {
        this.driver = driver;
        this.dispatcher = dispatcher;
        this.processIdleEnabled = processIdleEnabled;
        setState(ProcessorState.IDLE);
    }

    /**
     * Passes the metadata as its toString text, or null when the frame has none.
     */
    private ProcessResult processFrame(@NonNull BitmapImageData bitmapImageData) {
        Bitmap bitmap = bitmapImageData.getImage();
        double timestamp = bitmapImageData.getTimestamp();
        CapturedImageMetadata imageMetadata = bitmapImageData.getImageMetadata();
        return driver.process(bitmap,
                timestamp,
                imageMetadata != null ? imageMetadata.toString() : null);
    }

    protected ProcessorState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    protected void setState(ProcessorState state) {
        synchronized (stateLock) {
            this.state = state;
        }
    }

    @Override
    public void close() {
        // Makes close idempotent, so the dispatcher is closed at most once through this path.
        if (getState() == ProcessorState.CLOSED) {
            return;
        }

        setState(ProcessorState.CLOSED);
        if (dispatcher != null) {
            dispatcher.close();
        }
    }

    @Override
    public ProcessResult process(@NonNull BitmapImageData bitmapImageData, Size previewSize) {

        if (getState() == ProcessorState.PROCESSING) {
            return processFrame(bitmapImageData);
        }

        return processIdle(bitmapImageData, previewSize);
    }

    @Override
    public ProcessResult processIdle(@NonNull BitmapImageData bitmapImageData, Size previewSize) {
        if (getState() != ProcessorState.CLOSED) {
            // When idle processing is disabled, the result carries no ROI, so callers must handle
            // null arrays.
            return processIdleEnabled ? processFrame(bitmapImageData) : new ProcessResult(null, null, null);
        }
        return new ProcessResult(null, null, null);
    }

    @Override
    public void setListener(HealthMonitorProcessorListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() throws IllegalStateException {
        if (getState() == ProcessorState.CLOSED) {
            throw new IllegalStateException("Processor was already closed");
        }
        if (getState() == ProcessorState.PROCESSING) {
            throw new IllegalStateException("Processor already processing");
        }
        setState(ProcessorState.PROCESSING);
    }

    @Override
    public void stop(boolean sendResult) {
    }
}
