package ai.velteren.hrv.license.api;

import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.api.HealthMonitorLicenseInfoOfflineMeasurements;

/**
 * The license status is exposed as an int, while status updates reach listeners as a boolean.
 */
public interface LicenseManager {
    interface LicenseManagerListener {
        void onStatusUpdate(boolean newStatus);
    }

    /**
     * Get the health monitor license status.
     */
    int getLicenseStatus();

    /**
     * Get the health monitor list of the enabled vital signs.
     *
     * @return HealthMonitorEnabledVitalSigns the list which contained in the license
     */
    HealthMonitorEnabledVitalSigns getEnabledVitalSignsInfo();

    /**
     * Get the offline measurements info.
     */
    HealthMonitorLicenseInfoOfflineMeasurements getMeasurementsInfo();

    /**
     * init the license status
     */
    void initLicense();

    /**
     * update the license
     */
    void updateLicense();
}
