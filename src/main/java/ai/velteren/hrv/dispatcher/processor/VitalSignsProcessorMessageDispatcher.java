package ai.velteren.hrv.dispatcher.processor;

import ai.velteren.hrv.api.BloodPressureValue;
import ai.velteren.hrv.api.HealthMonitorReport;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;

import android.graphics.RectF;

/**
 * VitalSigns session dispatcher interface
 */
public interface VitalSignsProcessorMessageDispatcher extends ProcessorMessageDispatcher {

    /**
     * onMeasuringStart dispatcher: to be called after measurement start
     *
     * @param path the session's output folder
     */
    void onMeasuringStart(String path);

    /**
     * onFinalResults dispatcher: to be called with the final vital signs results
     *
     * @param vitalSigns vital signs final result
     */
    void onFinalResults(VitalSignsResults vitalSigns);

    /**
     * onHeartRate dispatcher
     *
     * @param heartRate heart rate value
     */
    void onHeartRate(Double heartRate);

    /**
     * onBreathingRate dispatcher
     *
     * @param breathingRate breathing rate value
     */
    void onBreathingRate(Double breathingRate);

    /**
     * onOxygenSaturation dispatcher
     *
     * @param oxygenSaturation oxygen saturation value
     */
    void onOxygenSaturation(Double oxygenSaturation);

    /**
     * onBloodPressure dispatcher
     *
     * @param bloodPressure blood pressure systolic / diastolic  value
     */
    void onBloodPressure(BloodPressureValue bloodPressure);

    /**
     * onFaceDetected dispatcher: to be called after face detection result
     *
     * @param faceRectangle rectangle of the face
     */
    void onFaceDetected(RectF faceRectangle);

    /**
     * onFaceUndetected dispatcher: to be called after failed face detection
     */
    void onFaceUndetected();

    /**
     * onFingerDetected dispatcher: to be called after finger detection success
     */
    void onFingerDetected();

    /**
     * onFingerUndetected dispatcher: to be called after failed finger detection
     */
    void onFingerUndetected();

    /**
     * onReport dispatcher
     *
     * @param healthMonitorReport the report
     */
    void onReport(HealthMonitorReport healthMonitorReport);
}
