/*
 * Declares the license operations a driver must provide. The token-producing calls return Object
 * so each implementation can narrow the type, while setLicenseServerData returns an int status.
 */
package ai.velteren.hrv.driver.license;

import android.content.Context;

public interface LicenseDriver {

    Object initLicense();

    Object onLicenseServerError(int statusCode);

    int setLicenseServerData(Context context, String licenseServerAddress,
                             String apiKey, String productScopeId, String deviceScopeId, String deviceScopeAttributes,
                             String osName, String osVersion, String appVersion);

    Object onLicenseServerToken(String token);

    Object updateLicense();
}
