/*
 * Decides which vital signs the device camera can support by averaging frame colour over a run of
 * frames and testing the mean red, green and blue against thresholds. start clears the
 * accumulators and enters PROCESSING. Each process call then runs the driver, restarts the run
 * when no ROI is found, skips 45 warm-up frames and folds each later frame's mean RGB into a
 * running average. Once the frame count passes maxFrames it builds the enabled-vital-signs result
 * and calls stop(true), which sends the result to the dispatcher and the native layer, returns to
 * IDLE and notifies the listener.
 */
package ai.velteren.hrv.processor;

import ai.velteren.hrv.NativeAdapter;
import ai.velteren.hrv.Utils;
import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.camera.CapturedImageMetadata;
import ai.velteren.hrv.dispatcher.processor.DeviceEvaluationProcessorMessageDispatcher;
import ai.velteren.hrv.driver.vitalsigns.SdkDriver;
import ai.velteren.hrv.imagemanipulation.DeviceOrientation;
import ai.velteren.hrv.processor.api.Processor;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.annotation.NonNull;

class DeviceEvaluationProcessor extends ProcessorBase {

    private final DeviceEvaluationProcessorMessageDispatcher evaluationDispatcher;
    private final int maxFrames;
    private final int maxRedValue;
    private final int minBlueValue;
    private int frameCount;
    private int sampleCount;
    private int[] meanRgbAccumulator;
    private HealthMonitorEnabledVitalSigns enabledVitalSigns;

    DeviceEvaluationProcessor(@NonNull SdkDriver driver,
                              @NonNull DeviceEvaluationProcessorMessageDispatcher dispatcher,
                              boolean processIdleEnabled,
                              int evaluationFramesFactor,
                              int evaluationMaxRedValue,
                              int evaluationMinBlueValue) {
        super(driver, dispatcher, processIdleEnabled, false);
        evaluationDispatcher = dispatcher;
        // A factor of 2, which is also used when the factor is negative, gives 2*30+45 = 105.
        // Frames 46 to 105 are then averaged (60 samples), and frame 106 triggers the evaluation.
        maxFrames = (evaluationFramesFactor < 0 ? 2 : evaluationFramesFactor) * 30 + 45;
        // Only negative values fall back to the defaults of 240 for the red cap and 10 for the
        // blue floor; zero is kept as given.
        maxRedValue = evaluationMaxRedValue < 0 ? 240 : evaluationMaxRedValue;
        minBlueValue = evaluationMinBlueValue < 0 ? 10 : evaluationMinBlueValue;
        setState(Processor.ProcessorState.IDLE);
    }

    /**
     * Runs on start and whenever the ROI is lost, so the counted frames must come in one unbroken
     * run with an ROI.
     */
    private void resetAccumulators() {
        frameCount = 0;
        sampleCount = 0;
        meanRgbAccumulator = new int[3];
    }

    @Override
    public ProcessResult process(@NonNull BitmapImageData bitmapImageData, Size previewSize) {

        // Outside PROCESSING the frame goes to the base idle handling, and nothing is accumulated.
        if (getState() != Processor.ProcessorState.PROCESSING) {
            return processIdle(bitmapImageData, previewSize);
        }

        Bitmap bitmap = bitmapImageData.getImage();
        double timestamp = bitmapImageData.getTimestamp();
        CapturedImageMetadata imageMetadata = bitmapImageData.getImageMetadata();
        ProcessResult processResult = driver.process(bitmap,
                timestamp,
                imageMetadata != null ? imageMetadata.toString() : null);

        // validate ROI is available, or reset state
        if (Utils.resolveRoi(processResult.getRoi(), bitmap.getWidth(), bitmap.getHeight(), DeviceOrientation.PORTRAIT) == null) {
            resetAccumulators();
            return processResult;
        }

        frameCount++;

        int warmUpFrames = 45;
        if (frameCount <= warmUpFrames) {
            return processResult;
        }

        if (frameCount > maxFrames) {
            // Red passes when the mean red is below the cap yet above both green and blue. Blue
            // also needs the mean blue above the floor. Only the third flag takes passBlue, the
            // seventh is always false and the rest take passRed.
            boolean passRed = meanRgbAccumulator[0] < maxRedValue && meanRgbAccumulator[0] > meanRgbAccumulator[1] && meanRgbAccumulator[0] > meanRgbAccumulator[2];
            boolean passBlue = meanRgbAccumulator[2] > minBlueValue && passRed;
            enabledVitalSigns = new HealthMonitorEnabledVitalSigns(passRed,
                    passRed, passBlue, passRed, passRed, passRed,
                    false,
                    passRed, passRed, passRed, passRed, passRed,
                    passRed, passRed,
                    passRed, passRed, passRed, passRed,
                    passRed, passRed);
            stop(true);
            return processResult;
        }

        int[] mean = NativeAdapter.meanRgb(bitmap);
        sampleCount++;

        // Incremental mean in integer arithmetic: with an old value of 200, n = 2 and x = 203, the
        // result is (200+203)/2 = 201. The fraction is truncated at every step.
        meanRgbAccumulator[0] = ((sampleCount - 1) * meanRgbAccumulator[0] + mean[0]) / sampleCount;
        meanRgbAccumulator[1] = ((sampleCount - 1) * meanRgbAccumulator[1] + mean[1]) / sampleCount;
        meanRgbAccumulator[2] = ((sampleCount - 1) * meanRgbAccumulator[2] + mean[2]) / sampleCount;

        return processResult;
    }

    @Override
    public void start() throws IllegalStateException {
        resetAccumulators();
        // stop(true) called before evaluation finishes sends this default-constructed value.
        enabledVitalSigns = new HealthMonitorEnabledVitalSigns();
        setState(Processor.ProcessorState.PROCESSING);
    }

    @Override
    public void stop(boolean sendResult) throws IllegalStateException {
        // Acts only from PROCESSING, so repeated calls are no-ops. The listener is called without
        // a null check, so setListener must have been called first.
        if (getState() != Processor.ProcessorState.PROCESSING) {
            return;
        }
        setState(Processor.ProcessorState.STOPPING);

        if (sendResult) {
            evaluationDispatcher.onDeviceEvaluationInfo(enabledVitalSigns);
            NativeAdapter.setHardwareEnabledVitalSigns(driver.getAlgoType(), enabledVitalSigns);

        }
        setState(Processor.ProcessorState.IDLE);
        listener.onProcessorStopped();
    }
}
