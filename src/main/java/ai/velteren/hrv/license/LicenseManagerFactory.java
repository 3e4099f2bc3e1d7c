/*
 * Builds a CryptlexLicenseManager with a new CryptlexLicenseDriver on each call. Construction
 * throws HealthMonitorException when the driver rejects the server data.
 */
package ai.velteren.hrv.license;

import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.LicenseData;
import ai.velteren.hrv.driver.license.CryptlexLicenseDriver;
import ai.velteren.hrv.license.api.LicenseManager;

import android.content.Context;

public class LicenseManagerFactory {
    public static LicenseManager createLicenseManager(LicenseData data, Context context) throws HealthMonitorException {
        return new CryptlexLicenseManager(new CryptlexLicenseDriver(), data, context);
    }

    /**
     * The listener is told whether measuring is allowed after each init or update task finishes.
     */
    public static LicenseManager createLicenseManager(LicenseData data, Context context, LicenseManager.LicenseManagerListener listener) throws HealthMonitorException {
        return new CryptlexLicenseManager(new CryptlexLicenseDriver(), data, context,listener);
    }
}
