/*
 * Runs one vital-signs measurement session on an SDK driver and turns the driver's polled result
 * messages into dispatcher and listener callbacks. A worker thread is started at construction only
 * if the driver is already measuring. It loops until the processor state becomes CLOSED,
 * forwarding errors, warnings and live heart rate, breathing rate, oxygen saturation and blood
 * pressure values. start records the start time and starts the driver. stop moves finishing to a
 * separate handler thread, which asks the driver for final results limited to the types whose time
 * thresholds the session length passed, and optionally builds and dispatches a report.
 */
package ai.velteren.hrv.processor;

import ai.velteren.hrv.Utils;
import ai.velteren.hrv.api.BloodPressureValue;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorReport;
import ai.velteren.hrv.api.v4.alerts.AlertDomains;
import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.api.v4.vitals.VitalSignBloodPressure;
import ai.velteren.hrv.api.v4.vitals.VitalSignBreathingRate;
import ai.velteren.hrv.api.v4.vitals.VitalSignHeartRate;
import ai.velteren.hrv.api.v4.vitals.VitalSignLFHF;
import ai.velteren.hrv.api.v4.vitals.VitalSignMeanRRI;
import ai.velteren.hrv.api.v4.vitals.VitalSignOxygenSaturation;
import ai.velteren.hrv.api.v4.vitals.VitalSignPNSIndex;
import ai.velteren.hrv.api.v4.vitals.VitalSignPNSZone;
import ai.velteren.hrv.api.v4.vitals.VitalSignPRQ;
import ai.velteren.hrv.api.v4.vitals.VitalSignRMSSD;
import ai.velteren.hrv.api.v4.vitals.VitalSignRRI;
import ai.velteren.hrv.api.v4.vitals.VitalSignSD1;
import ai.velteren.hrv.api.v4.vitals.VitalSignSD2;
import ai.velteren.hrv.api.v4.vitals.VitalSignSDNN;
import ai.velteren.hrv.api.v4.vitals.VitalSignSNSIndex;
import ai.velteren.hrv.api.v4.vitals.VitalSignSNSZone;
import ai.velteren.hrv.api.v4.vitals.VitalSignStressIndex;
import ai.velteren.hrv.api.v4.vitals.VitalSignStressLevel;
import ai.velteren.hrv.api.v4.vitals.VitalSignType;
import ai.velteren.hrv.api.v4.vitals.VitalSignTypes;
import ai.velteren.hrv.api.v4.vitals.VitalSignWellnessIndex;
import ai.velteren.hrv.api.v4.vitals.VitalSignWellnessLevel;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;
import ai.velteren.hrv.dispatcher.processor.VitalSignsProcessorMessageDispatcher;
import ai.velteren.hrv.driver.vitalsigns.SdkDriver;
import ai.velteren.hrv.processor.api.Processor;
import ai.velteren.hrv.processor.api.ReportTimeThresholds;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import java.util.ArrayList;

class VitalSignsProcessor extends ProcessorBase {
    private final ReportTimeThresholds reportThresholds;
    /**
     * Same object as the dispatcher given to the base constructor, kept under its vital-signs type
     * so callbacks such as onHeartRate and onReport need no casts.
     */
    protected final VitalSignsProcessorMessageDispatcher vitalSignsDispatcher;
    /**
     * Stays null when the driver was not measuring at construction; close drops the reference
     * without joining the thread.
     */
    private Thread workerThread;
    /**
     * Integer.MAX_VALUE has every bit but the sign bit set, so every positive type flag passes the
     * mask test in selectReportTypes.
     */
    private final int requestedTypes;
    private long startTimeSeconds;
    /**
     * Reset to 0 by start and set on the finishing thread just before the driver is finished; only
     * that finish step reads it.
     */
    private long stopTimeSeconds;

    VitalSignsProcessor(@NonNull SdkDriver algoDriver,
                        @NonNull VitalSignsProcessorMessageDispatcher messageDispatcher,
                        @NonNull ReportTimeThresholds reportThresholds,
                        boolean processIdleEnabled,
                        boolean calculateLandmarks) {
        super(algoDriver, messageDispatcher, processIdleEnabled, calculateLandmarks);

        this.vitalSignsDispatcher = messageDispatcher;
        this.reportThresholds = reportThresholds;
        requestedTypes = Integer.MAX_VALUE;
        // Messages are forwarded only if the driver reports that it is measuring at this moment.
        if (algoDriver.isMeasuring()) startResultThread();
        setState(Processor.ProcessorState.IDLE);
    }

    private void startResultThread() {
        workerThread = new Thread() {
            @Override
            public void run() {
                // A null poll result skips straight to the next iteration, so the loop re-checks
                // the state and polls again.
                while (VitalSignsProcessor.this.getState() != Processor.ProcessorState.CLOSED) {
                    AlgoMessage message = driver.pollResultMessageQueue();
                    if (message == null) continue;

                    // Each value is cast to the type its message kind carries: Integer codes for
                    // errors and warnings, Double for the three rates, BloodPressureValue for
                    // blood pressure. Other message types are ignored.
                    switch (message.getType()) {
                        case AlgoMessage.MESSAGE_ERROR:
                            reportError((Integer) message.getValue());
                            break;

                        case AlgoMessage.MESSAGE_WARNING:
                            reportWarning((Integer) message.getValue());
                            break;

                        case AlgoMessage.MESSAGE_HEART_RATE:
                            vitalSignsDispatcher.onHeartRate((Double) message.getValue());
                            break;

                        case AlgoMessage.MESSAGE_BREATHING_RATE:
                            vitalSignsDispatcher.onBreathingRate((Double) message.getValue());
                            break;

                        case AlgoMessage.MESSAGE_OXYGEN_SATURATION:
                            vitalSignsDispatcher.onOxygenSaturation((Double) message.getValue());
                            break;

                        case AlgoMessage.MESSAGE_BLOOD_PRESSURE:
                            vitalSignsDispatcher.onBloodPressure((BloodPressureValue) message.getValue());
                            break;

                        default:
                            break;
                    }
                }
            }
        };
        workerThread.start();
    }

    @Override
    public void close() {
        // Stops without a report first; stop does nothing unless the processor is PROCESSING.
        stop(false);
        workerThread = null;
        super.close();
    }

    @Override
    public void start() throws HealthMonitorException {
        // The start time is taken before the driver starts, so the interval used by
        // selectReportTypes includes driver startup time.
        startTimeSeconds = System.currentTimeMillis() / 1000;
        stopTimeSeconds = 0;
        driver.start();
        vitalSignsDispatcher.onMeasuringStart(driver.getSessionFolder());
        super.start();
    }

    @Override
    public void stop(boolean makeReport) throws IllegalStateException {
        // Only a PROCESSING processor is stopped; a call while STOPPING, IDLE or CLOSED returns at
        // once, so a second call cannot start another finish.
        if (getState() != Processor.ProcessorState.PROCESSING) return;
        // Set before the finishing work is posted, so a caller checking the state right after stop
        // sees STOPPING.
        setState(Processor.ProcessorState.STOPPING);
        // finishing runs on its own thread so the caller is not blocked; the thread ends after it
        HandlerThread finishingThread = new HandlerThread("FinishProcessingThread");
        finishingThread.start();
        new Handler(finishingThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Must be recorded before selectReportTypes runs, because the type selection uses
                // it.
                stopTimeSeconds = System.currentTimeMillis() / 1000;
                // The driver is finished even when no report is wanted; its results are then
                // dropped.
                VitalSignsResults results = driver.finish(selectReportTypes());
                if (makeReport) {
                    vitalSignsDispatcher.onReport(buildReport(results));
                    vitalSignsDispatcher.onFinalResults(results);
                }
                // The state returns to IDLE and the listener hears of the stop only after any
                // results have been dispatched.
                setState(Processor.ProcessorState.IDLE);
                if (listener != null) listener.onProcessorStopped();
                // quitSafely ends the looper after this task, so the thread ends with it.
                finishingThread.quitSafely();
            }
        });
    }

    /**
     * Looks up each vital sign in the final results and flattens it into the report's positional
     * arguments. A missing result becomes null, with two exceptions. The four enum-valued signs
     * (stress level, PNS zone, SNS zone, wellness level) become their ordinal, or 0 when missing,
     * so a missing value and the first enum constant both give 0. A missing RRI list becomes an
     * empty list.
     */
    private HealthMonitorReport buildReport(VitalSignsResults results) {
        VitalSignHeartRate hr = (VitalSignHeartRate) results.getResult(VitalSignTypes.HEART_RATE);
        VitalSignBreathingRate br = (VitalSignBreathingRate) results.getResult(VitalSignTypes.BREATHING_RATE);
        VitalSignOxygenSaturation spo2 = (VitalSignOxygenSaturation) results.getResult(VitalSignTypes.OXYGEN_SATURATION);
        VitalSignSDNN sdnn = (VitalSignSDNN) results.getResult(VitalSignTypes.SDNN);
        VitalSignStressLevel stressLevel = (VitalSignStressLevel) results.getResult(VitalSignTypes.STRESS_LEVEL);
        VitalSignStressIndex stressIndex = (VitalSignStressIndex) results.getResult(VitalSignTypes.STRESS_INDEX);
        VitalSignBloodPressure bp = (VitalSignBloodPressure) results.getResult(VitalSignTypes.BLOOD_PRESSURE);
        VitalSignMeanRRI meanRri = (VitalSignMeanRRI) results.getResult(VitalSignTypes.MEAN_RRI);  //Can be null
        VitalSignPRQ prq = (VitalSignPRQ) results.getResult(VitalSignTypes.PRQ); //Can be null
        VitalSignRMSSD rmssd = (VitalSignRMSSD) results.getResult(VitalSignTypes.RMSSD);
        VitalSignSD1 sd1 = (VitalSignSD1) results.getResult(VitalSignTypes.SD1);
        VitalSignSD2 sd2 = (VitalSignSD2) results.getResult(VitalSignTypes.SD2);
        VitalSignPNSIndex pnsIndex = (VitalSignPNSIndex) results.getResult(VitalSignTypes.PNS_INDEX);
        VitalSignPNSZone pnsZone = (VitalSignPNSZone) results.getResult(VitalSignTypes.PNS_ZONE);
        VitalSignSNSIndex snsIndex = (VitalSignSNSIndex) results.getResult(VitalSignTypes.SNS_INDEX);
        VitalSignSNSZone snsZone = (VitalSignSNSZone) results.getResult(VitalSignTypes.SNS_ZONE);
        VitalSignWellnessIndex wellnessIndex = (VitalSignWellnessIndex) results.getResult(VitalSignTypes.WELLNESS_INDEX);
        VitalSignWellnessLevel wellnessLevel = (VitalSignWellnessLevel) results.getResult(VitalSignTypes.WELLNESS_LEVEL);
        VitalSignRRI rri = (VitalSignRRI) results.getResult(VitalSignTypes.RRI);
        VitalSignLFHF lfhf = (VitalSignLFHF) results.getResult(VitalSignTypes.LFHF);

        // Arguments are positional, with oxygen saturation before breathing rate; moving a line
        // here changes which report field a value fills.
        return new HealthMonitorReport(
                hr != null ? Utils.integerToDouble(hr.getValue()) : null,
                spo2 != null ? Utils.integerToDouble(spo2.getValue()) : null,
                br != null ? Utils.integerToDouble(br.getValue()) : null,
                sdnn != null ? Utils.integerToDouble(sdnn.getValue()) : null,
                stressLevel != null && stressLevel.getValue() != null ? stressLevel.getValue().ordinal() : 0,
                rri != null ? (rri.getValue() == null ? new ArrayList<>() : rri.getValue()) : new ArrayList<>(),
                stressIndex != null ? Utils.integerToDouble(stressIndex.getValue()) : null,
                bp != null ? bp.getValue() : null,
                meanRri != null ? meanRri.getValue() : null,
                rmssd != null ? rmssd.getValue() : null,
                sd1 != null ? sd1.getValue() : null,
                sd2 != null ? sd2.getValue() : null,
                prq != null ? prq.getValue() : null,

                pnsIndex != null ? pnsIndex.getValue() : null,
                pnsZone != null && pnsZone.getValue() != null ? pnsZone.getValue().ordinal() : 0,
                snsIndex != null ? snsIndex.getValue() : null,
                snsZone != null && snsZone.getValue() != null ? snsZone.getValue().ordinal() : 0,
                wellnessIndex != null ? wellnessIndex.getValue() : null,
                wellnessLevel != null && wellnessLevel.getValue() != null ? wellnessLevel.getValue().ordinal() : 0,
                lfhf != null ? lfhf.getValue() : null
        );
    }

    /**
     * A null code is dropped. The error is tagged with the MEASUREMENT domain and goes to the
     * dispatcher first, then to the listener if one is set.
     */
    private void reportError(Integer errorCode) {
        if (errorCode == null) return;

        ErrorData errorData = new ErrorData(AlertDomains.MEASUREMENT, errorCode);
        vitalSignsDispatcher.onProcessorError(errorData);
        if (listener != null) listener.onProcessorError(errorData);
    }

    /**
     * Mirrors reportError for warnings: null codes are dropped and the dispatcher is told before
     * the listener.
     */
    private void reportWarning(Integer warningCode) {
        if (warningCode == null) return;

        WarningData warningData = new WarningData(AlertDomains.MEASUREMENT, warningCode);
        vitalSignsDispatcher.onProcessorWarning(warningData);
        if (listener != null) listener.onProcessorWarning(warningData);
    }

    /**
     * Builds the bit mask passed to driver.finish. A type is included when it is in requestedTypes
     * and its threshold is strictly less than the session length in whole seconds. For example,
     * with start 100 and stop 130 the interval is 30, so a type with threshold 29 is included and
     * one with 30 is not.
     */
    private int selectReportTypes() {
        // Both times come from truncating division by 1000, so the interval can differ from the
        // real duration by up to one second.
        long totalIntervalInSec = stopTimeSeconds - startTimeSeconds;
        int types = 0;


        for (@VitalSignType int type : VitalSignTypes.all()) {
            boolean thresholdOk = reportThresholds.getThreshold(type) < totalIntervalInSec;
            if ((requestedTypes & type) > 0 && thresholdOk) {
                types |= type;
            }
        }

        return types;
    }
}
