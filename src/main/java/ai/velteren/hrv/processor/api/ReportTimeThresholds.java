package ai.velteren.hrv.processor.api;

import ai.velteren.hrv.api.v4.vitals.VitalSignType;

/**
 * Defines minimum session duration for reporting Vital Signs
 */
public interface ReportTimeThresholds {
    /**
     * In seconds. A type is reported only when the session lasts longer than this.
     */
    long getThreshold(@VitalSignType int vitalSignType);
}
