/*
 * Keeps the license state for a device. The constructor derives a stable device fingerprint and
 * hands the server data to the driver. initLicense and updateLicense run a background task in
 * which the driver gives token data, and while that data asks for a server round trip, the request
 * is posted. The server's token or a mapped error code goes back to the driver, which returns the
 * next token data. When the task ends, the listener, if any, hears on the main thread whether
 * measuring is allowed. The getters read whichever token data was stored last.
 */
package ai.velteren.hrv.license;

import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.api.HealthMonitorException;
import ai.velteren.hrv.api.HealthMonitorLicenseInfoOfflineMeasurements;
import ai.velteren.hrv.api.LicenseData;
import ai.velteren.hrv.driver.license.LicenseDriver;
import ai.velteren.hrv.license.api.LicenseManager;
import ai.velteren.hrv.license.rest_server.PostResult;
import ai.velteren.hrv.license.rest_server.WebRestServer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

class CryptlexLicenseManager implements LicenseManager {

    private final LicenseDriver driver;

    private final SharedPreferences preferences;

    /**
     * Before the first refresh this holds the default data: status 2017, measuring not allowed and
     * no vital signs.
     */
    private CryptlexTokenData tokenData = new CryptlexTokenData();

    /**
     * Stays null with the three-argument constructor; onPostExecute checks for that.
     */
    private LicenseManagerListener listener;

    @SuppressLint("HardwareIds")
    CryptlexLicenseManager(@NonNull LicenseDriver driver, @NonNull LicenseData licenseData, @NonNull Context context)
            throws HealthMonitorException {
        this.driver = driver;
        // Mode 0 is private mode; this file keeps the fingerprint across app launches.
        preferences = context.getSharedPreferences("CryptlexServerData", 0);
        // The sent fingerprint is the SHA-256 hex of a stored random UUID, so it stays the same
        // for an install until its app data is cleared.
        String fingerprint = sha256Hex(getOrCreateFingerprint());
        String os = "android";
        String osVersion = Build.VERSION.RELEASE;
        String hostname = getDeviceName();
        String sdkVersion = "4.8.2";
        // Any non-zero driver result aborts construction as a HealthMonitorException carrying 2000
        // and that result.
        int errorCode = driver.setLicenseServerData(context, licenseData.getLicenseKey(), licenseData.getProductId(),
                fingerprint, os, osVersion, hostname, sdkVersion, "DefUser");
        if (errorCode != 0){
            throw new HealthMonitorException(2000, errorCode);
        }
    }


    CryptlexLicenseManager(@NonNull LicenseDriver driver, @NonNull LicenseData licenseData, @NonNull Context context, LicenseManagerListener listener)
            throws HealthMonitorException {
        this(driver, licenseData,context);
        this.listener = listener;
    }
    /**
     * Maps a failed server reply to a code: 2025 passes through, a 404 about a missing activation
     * id becomes 2021, and anything else uses the JSON code name. Unparsable JSON or a missing
     * code key throws JSONException to the caller, which reports 2024.
     */
    private int errorCodeFromResult(@NonNull PostResult result) throws JSONException {
        if (result.status == 2025){
            return result.status;
        }

        // a missing activation id is reported as a deactivated device
        if (result.status == 404 &&
                result.outMsg.contains("Activation id") && result.outMsg.contains("does not exist!")) {
            return 2021;
        }
        try {
            return errorCodeFromName(new JSONObject(result.outMsg).getString("code"));
        } catch (IllegalArgumentException | NullPointerException e) {
            // A null body or name ends up here as 2023.
            return 2023;
        }
    }

    /**
     * Looks three causes deep into the handshake failure. Not-yet-valid certificates or path
     * validation failures give 2037, expired certificates give 2038, and a shorter chain or any
     * other cause gives 2025.
     */
    private int errorCodeFromSslException(@NonNull SSLHandshakeException exception) {
        Throwable throwable = exception.getCause();
        if (throwable == null || throwable.getCause() == null || throwable.getCause().getCause() == null) {
            return 2025;
        }
        Throwable cause = throwable.getCause().getCause();

        if ((cause instanceof CertificateNotYetValidException) ||
                (cause instanceof CertPathValidatorException)){
            return 2037;
        }
        else if (cause instanceof CertificateExpiredException){
            return 2038;
        }

        return 2025;
    }

    @NonNull
    private CryptlexTokenData fetchTokenFromServer() {
        try {
            // Reparsing the stored request means a body that is not a JSON object fails here and
            // is reported as 2024.
            JSONObject jsonRequest = new JSONObject(tokenData.getRequestMessage());
            String url = tokenData.getServerUrl();
            String TAG = "license";
            // isPatch selects the method flag; the body is re-serialized with indent 4 and the
            // timeout is 10000.
            PostResult postResult = WebRestServer.sendPostMessage(url, tokenData.isPatch(), jsonRequest.toString(4), 10000);

            if (postResult.status == 200) {
                JSONObject response = new JSONObject(postResult.outMsg);
                String token = response.getString("activationToken");
                // A 200 reply without activationToken throws JSONException, which is reported as
                // 2024.
                return (CryptlexTokenData) driver.onLicenseServerToken(token);
            }
            Log.e(TAG, "connecting with license server reports an error: " + postResult.outMsg);
            return (CryptlexTokenData) driver.onLicenseServerError(errorCodeFromResult(postResult));
        } catch (SSLHandshakeException e) {
            Log.e("license", "connecting with license server threw an exception");
            return (CryptlexTokenData) driver.onLicenseServerError(errorCodeFromSslException(e));
        } catch (SSLException e) {
            Log.e("license", "connecting with license server threw an exception");
            return (CryptlexTokenData) driver.onLicenseServerError(2025);
        } catch (SocketTimeoutException e) {
            Log.e("license", "connecting with license server threw an exception");
            return (CryptlexTokenData) driver.onLicenseServerError(2042);
        } catch (Exception e) {
            Log.e("license", "connecting with license server threw an exception");
            return (CryptlexTokenData) driver.onLicenseServerError(2024);
        }
    }

    /**
     * Masks each byte with 0xff to read it unsigned and pads single digits, e.g. 0x0a becomes "a"
     * then "0a", giving 64 lowercase hex characters.
     */
    private static String sha256Hex(String stringToHash) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(stringToHash.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                String s = Integer.toHexString(b & 0xff);
                if (s.length() == 1) {
                    sb.append('0');
                }
                sb.append(s);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the manager only weakly, so a pending task does not keep it alive; if it has been
     * collected, both steps do nothing.
     */
    private static class LicenseTask extends AsyncTask<Boolean, Void, Void>{

        private WeakReference<CryptlexLicenseManager> managerRef;

        private LicenseTask(CryptlexLicenseManager managerRef) {
            this.managerRef = new WeakReference<>(managerRef);
        }

        @Override
        protected Void doInBackground(Boolean... isInit) {
            CryptlexLicenseManager manager = managerRef.get();
            if (manager != null) {
                // true comes from initLicense and false from updateLicense.
                manager.refreshLicense(isInit[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            CryptlexLicenseManager manager = managerRef.get();
            if (manager != null && manager.listener!= null){
                // Runs on the main thread after refreshLicense has stored the new token data.
                manager.listener.onStatusUpdate(manager.tokenData.isMeasuringAllowed());
            }
        }
    }

    /**
     * Synchronized so that init and update tasks running in parallel on the pool refresh one at a
     * time. The loop repeats server round trips for as long as the driver's returned data asks for
     * one.
     */
    private synchronized void refreshLicense(boolean init) {
        this.tokenData = init ? (CryptlexTokenData) driver.initLicense() : (CryptlexTokenData) driver.updateLicense();
        while (this.tokenData.shouldGoToServer()) {
            this.tokenData = fetchTokenFromServer();
        }
    }

    /**
     * Maps server error names to SDK codes; unknown names give 2023, and a null name throws
     * NullPointerException.
     */
    public static int errorCodeFromName(String name) {
        switch (name) {
            case "NO_ERROR":
                return 0;
            case "INVALID_ACTIVATION_FINGERPRINT":
                return 2001;
            case "ACTIVATION_LIMIT_REACHED":
                return 2002;
            case "METER_ATTRIBUTE_USES_LIMIT_REACHED":
                return 2003;
            case "AUTHENTICATION_FAILED":
                return 2004;
            case "INVALID_PRODUCT_ID":
                return 2006;
            case "INVALID_LICENSE_KEY":
                return 2007;
            case "INVALID_LICENSE_TYPE":
                return 2008;
            case "VM_ACTIVATION_NOT_ALLOWED":
                return 2009;
            case "REVOKED_LICENSE":
                return 2010;
            case "COUNTRY_NOT_ALLOWED":
                return 2011;
            case "IP_ADDRESS_NOT_ALLOWED":
                return 2012;
            case "TRIAL_NOT_ALLOWED":
                return 2014;
            case "TRIAL_ACTIVATION_LIMIT_REACHED":
                return 2015;
            case "SERVER_RESPONSE_FAILED_AUTHENTICATION":
                return 2016;
            case "LICENSE_EXPIRED":
                return 2017;
            case "LICENSE_SUSPENDED":
                return 2018;
            case "TOKEN_WILL_EXPIRE_SOON":
                return 2019;
            case "TOKEN_EXPIRED":
                return 2020;
            case "DEVICE_WAS_DEACTIVATED":
                return 2021;
            case "UNKNOWN_ERROR_OCCURRED":
            default:
                return 2023;
        }
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer, e.g. "Google" with "Pixel 7" gives "Google-Pixel 7",
        // but model "Google Pixel" stays as is; the check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + "-" + model;
        }
    }

    /**
     * Reuses the stored UUID; otherwise it creates one and saves it with apply(), which writes
     * asynchronously.
     */
    private String getOrCreateFingerprint() {
        String fingerprint = preferences.getString("fingerprint", null);
        if (fingerprint != null) {
            return fingerprint;
        }
        fingerprint = UUID.randomUUID().toString();
        preferences.edit().putString("fingerprint", fingerprint).apply();
        return fingerprint;
    }

    @Override
    public HealthMonitorEnabledVitalSigns getEnabledVitalSignsInfo() {
        return tokenData.getEnabledVitalSigns();
    }

    @Override
    public int getLicenseStatus() {
        return tokenData.getStatus();
    }

    @Override
    public HealthMonitorLicenseInfoOfflineMeasurements getMeasurementsInfo() {
        // Zero offline measurements, as in the default token data, yields null rather than an info
        // object.
        return tokenData.getOfflineMeasurements() != 0 ?
                new HealthMonitorLicenseInfoOfflineMeasurements(tokenData.getOfflineMeasurements(),
                        tokenData.getRemainingOfflineMeasurements(),
                        tokenData.getMeasurementsSecondsEnd()) : null;
    }

    @Override
    public void initLicense() {
        // The pool executor may run tasks in parallel; refreshLicense's lock serializes their
        // work.
        new LicenseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    @Override
    public void updateLicense() {
        new LicenseTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }
}
