/*
 * Passes each dispatcher callback straight to one of two wrapped dispatchers, so subclasses can
 * override only the calls they observe and call super to keep the chain going. Image frames and
 * session errors and warnings go to sessionDispatcher. Every other callback goes to
 * processorDispatcher, including close, detection events, vitals, reports, final results and
 * processor alerts. Nothing is changed or filtered on the way. Decorators can wrap one another by
 * passing one decorator as both dispatchers of the next, since each class implements both
 * interfaces.
 */
package ai.velteren.hrv.dispatcher.logger;

import ai.velteren.hrv.api.BloodPressureValue;
import ai.velteren.hrv.api.HealthMonitorReport;
import ai.velteren.hrv.api.v4.alerts.ErrorData;
import ai.velteren.hrv.api.v4.alerts.WarningData;
import ai.velteren.hrv.api.v4.imagedata.ImageData;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;
import ai.velteren.hrv.dispatcher.processor.VitalSignsProcessorMessageDispatcher;
import ai.velteren.hrv.session.api.SessionMessageDispatcher;

import android.graphics.RectF;

public class MessageDispatcherDecorator implements VitalSignsProcessorMessageDispatcher, SessionMessageDispatcher {

    /**
     * Receives every callback except image frames and session alerts.
     */
    private final VitalSignsProcessorMessageDispatcher processorDispatcher;
    /**
     * Receives only onImageAvailable, onSessionError and onSessionWarning.
     */
    private final SessionMessageDispatcher sessionDispatcher;

    public MessageDispatcherDecorator(VitalSignsProcessorMessageDispatcher processorDispatcher,
                                      SessionMessageDispatcher sessionDispatcher) {
        this.processorDispatcher = processorDispatcher;
        this.sessionDispatcher = sessionDispatcher;
    }

    /**
     * Only processorDispatcher is closed here; sessionDispatcher is not closed by this class.
     */
    @Override
    public void close() {
        processorDispatcher.close();
    }

    @Override
    public void onBloodPressure(BloodPressureValue bloodPressureValue) {
        processorDispatcher.onBloodPressure(bloodPressureValue);
    }

    @Override
    public void onBreathingRate(Double breathingRateValue) {
        processorDispatcher.onBreathingRate(breathingRateValue);
    }

    @Override
    public void onFaceDetected(RectF rect) {
        processorDispatcher.onFaceDetected(rect);
    }

    @Override
    public void onFaceUndetected() {
        processorDispatcher.onFaceUndetected();
    }

    @Override
    public void onFinalResults(VitalSignsResults vitalSignsResults) {
        processorDispatcher.onFinalResults(vitalSignsResults);
    }

    @Override
    public void onFingerDetected() {
        processorDispatcher.onFingerDetected();
    }

    @Override
    public void onFingerUndetected() {
        processorDispatcher.onFingerUndetected();
    }

    @Override
    public void onHeartRate(Double heartRateValue) {
        processorDispatcher.onHeartRate(heartRateValue);
    }

    @Override
    public void onImageAvailable(ImageData imageData) {
        sessionDispatcher.onImageAvailable(imageData);
    }

    @Override
    public void onMeasuringStart(String path) {
        processorDispatcher.onMeasuringStart(path);
    }

    @Override
    public void onOxygenSaturation(Double oxygenSaturationValue) {
        processorDispatcher.onOxygenSaturation(oxygenSaturationValue);
    }

    @Override
    public void onProcessorError(ErrorData data) {
        processorDispatcher.onProcessorError(data);
    }

    @Override
    public void onProcessorWarning(WarningData data) {
        processorDispatcher.onProcessorWarning(data);
    }

    @Override
    public void onReport(HealthMonitorReport report) {
        processorDispatcher.onReport(report);
    }

    @Override
    public void onSessionError(ErrorData error) {
        sessionDispatcher.onSessionError(error);
    }

    @Override
    public void onSessionWarning(WarningData data) {
        sessionDispatcher.onSessionWarning(data);
    }
}
