/*
 * Holds the license state that the driver returns: status, whether measuring is allowed, the
 * enabled vital signs, offline measurement counters, and whether a server round trip is needed,
 * with its URL, method flag and body. CryptlexLicenseManager keeps posting requestMessage to
 * serverUrl while shouldGoToServer is true, and reads the other fields through its getters. There
 * are no setters, so every value is fixed once the object is built.
 */
package ai.velteren.hrv.license;

import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;

public class CryptlexTokenData {

    private int status;

    private boolean measuringAllowed;

    private HealthMonitorEnabledVitalSigns enabledVitalSigns;

    /**
     * Drives the loop in CryptlexLicenseManager.refreshLicense; each true value causes one more
     * server round trip.
     */
    private boolean goToServer;

    private String serverUrl;

    /**
     * Passed straight to WebRestServer.sendPostMessage as its method flag.
     */
    private boolean patch;

    /**
     * Must parse as a JSON object, otherwise the round trip is reported as error 2024.
     */
    private String requestMessage;

    /**
     * Zero makes CryptlexLicenseManager.getMeasurementsInfo return null.
     */
    private long offlineMeasurements;

    private long remainingOfflineMeasurements;

    private long measurementsSecondsEnd;

    public CryptlexTokenData() {
        // The other fields default to false, zero or null, so this state never asks for the server
        // and never allows measuring.
        this.status = 2017;
    }

    public CryptlexTokenData(int status, boolean measuringAllowed, HealthMonitorEnabledVitalSigns enabledVitalSigns,
                             boolean goToServer, String serverUrl, boolean patch, String requestMessage,
                             long offlineMeasurements, long remainingOfflineMeasurements, long measurementsSecondsEnd) {
        this.status = status;
        this.measuringAllowed = measuringAllowed;
        this.enabledVitalSigns = enabledVitalSigns;
        this.goToServer = goToServer;
        this.serverUrl = serverUrl;
        this.patch = patch;
        this.requestMessage = requestMessage;
        this.offlineMeasurements = offlineMeasurements;
        this.remainingOfflineMeasurements = remainingOfflineMeasurements;
        this.measurementsSecondsEnd = measurementsSecondsEnd;
    }

    public HealthMonitorEnabledVitalSigns getEnabledVitalSigns() {
        return enabledVitalSigns;
    }

    public long getMeasurementsSecondsEnd() {
        return measurementsSecondsEnd;
    }

    public long getOfflineMeasurements() {
        return offlineMeasurements;
    }

    public long getRemainingOfflineMeasurements() {
        return remainingOfflineMeasurements;
    }

    public String getRequestMessage() {
        return requestMessage;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getStatus() {
        return status;
    }

    public boolean isMeasuringAllowed() {
        return measuringAllowed;
    }

    public boolean isPatch() {
        return patch;
    }

    public boolean shouldGoToServer() {
        return goToServer;
    }
}
