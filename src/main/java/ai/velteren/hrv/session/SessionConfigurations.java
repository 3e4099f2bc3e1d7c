/*
 * Carries the settings for one session, fixed at construction and read back through getters; there
 * are no setters. Either the full constructor supplies every value or the defaults apply. By
 * default the numeric settings are -1, power-save mode is not allowed, and errors stop the
 * session.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.driver.vitalsigns.SdkDriverOperationMode;

public class SessionConfigurations {

    /**
     * This is the only final field. The other fields are non-final, yet nothing in the class
     * writes them after a constructor.
     */
    private final SdkDriverOperationMode operationMode;
    private boolean logResults;
    private int processingTime = -1;
    private int minimumBatteryLevel = -1;
    private String recordingSubject = "";
    private boolean allowPowerSaveMode = false;
    private boolean stopSessionOnError = true;
    private int ppgEvaluationFramesFactor = -1;
    private int ppgEvaluationMaxRedValue = -1;
    private int ppgEvaluationMinBlueValue = -1;
    private boolean developerSession;
    private boolean exposeQuality;

    /**
     * Builds the operation mode from 1 and keeps every field initializer, so logResults,
     * developerSession and exposeQuality stay false.
     */
    public SessionConfigurations() {
        this.operationMode = new SdkDriverOperationMode(1);
    }

    /**
     * Stores each argument as given, with no range or null checks. A null operationMode or
     * recordingSubject reaches its getter unchanged, and -1 is treated like any other value here.
     */
    public SessionConfigurations(SdkDriverOperationMode operationMode, boolean logResults, int processingTime, int minimumBatteryLevel, String recordingSubject, boolean allowPowerSaveMode, boolean stopSessionOnError, int ppgEvaluationFramesFactor, int ppgEvaluationMaxRedValue, int ppgEvaluationMinBlueValue, boolean developerSession, boolean exposeQuality) {
        this.operationMode = operationMode;
        this.logResults = logResults;
        this.processingTime = processingTime;
        this.minimumBatteryLevel = minimumBatteryLevel;
        this.recordingSubject = recordingSubject;
        this.allowPowerSaveMode = allowPowerSaveMode;
        this.stopSessionOnError = stopSessionOnError;
        this.ppgEvaluationFramesFactor = ppgEvaluationFramesFactor;
        this.ppgEvaluationMaxRedValue = ppgEvaluationMaxRedValue;
        this.ppgEvaluationMinBlueValue = ppgEvaluationMinBlueValue;
        this.developerSession = developerSession;
        this.exposeQuality = exposeQuality;
    }

    public int getMinimumBatteryLevel() {
        return minimumBatteryLevel;
    }

    public SdkDriverOperationMode getOperationMode() {
        return operationMode;
    }

    public int getPpgEvaluationFramesFactor() {
        return ppgEvaluationFramesFactor;
    }

    public int getPpgEvaluationMaxRedValue() {
        return ppgEvaluationMaxRedValue;
    }

    public int getPpgEvaluationMinBlueValue() {
        return ppgEvaluationMinBlueValue;
    }

    public int getProcessingTime() {
        return processingTime;
    }

    public String getRecordingSubject() {
        return recordingSubject;
    }

    public boolean isAllowPowerSaveMode() {
        return allowPowerSaveMode;
    }

    public boolean isDeveloperSession() {
        return developerSession;
    }

    public boolean isExposeQuality() {
        return exposeQuality;
    }

    public boolean isLogResults() {
        return logResults;
    }

    public boolean isStopSessionOnError() {
        return stopSessionOnError;
    }
}
