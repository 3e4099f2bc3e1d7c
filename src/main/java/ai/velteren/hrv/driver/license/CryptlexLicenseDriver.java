/*
 * Implements LicenseDriver by passing each call straight to a matching private static native
 * method and returning its result unchanged. The Object results of the interface are narrowed here
 * to CryptlexTokenData.
 */
package ai.velteren.hrv.driver.license;

import ai.velteren.hrv.license.CryptlexTokenData;

import android.content.Context;

/**
 * Cryptlex license driver
 */
public class CryptlexLicenseDriver implements LicenseDriver {

    private native static CryptlexTokenData init_license();

    private native static CryptlexTokenData on_license_server_error(int statusCode);

    /**
     * Unlike the other native calls, this one returns an int status rather than token data. The
     * Context and the server, key, scope, OS and app strings are handed over as given.
     */
    private native static int set_license_server_data(Context context, String licenseServerAddress,
                           String apiKey, String productScopeId, String deviceScopeId, String deviceScopeAttributes,
                           String osName, String osVersion, String appVersion);

    private native static CryptlexTokenData on_license_server_token(String token);

    private native static CryptlexTokenData update_license();

    @Override
    public CryptlexTokenData initLicense() {
        return init_license();
    }

    @Override
    public CryptlexTokenData onLicenseServerError(int statusCode) {
        return on_license_server_error(statusCode);
    }

    @Override
    public int setLicenseServerData(Context context, String licenseServerAddress,
                                    String apiKey, String productScopeId, String deviceScopeId, String deviceScopeAttributes,
                                    String osName, String osVersion, String appVersion) {
        return set_license_server_data(context, licenseServerAddress, apiKey, productScopeId,
                deviceScopeId, deviceScopeAttributes, osName, osVersion, appVersion);
    }

    /**
     * Passes the token string from the license server to native code, which produces the resulting
     * token data.
     */
    @Override
    public CryptlexTokenData onLicenseServerToken(String token) {
        return on_license_server_token(token);
    }

    @Override
    public CryptlexTokenData updateLicense() {
        return update_license();
    }
}
