/*
 * Central coordinator that builds reports and sends them through NativeReportBridge. The static
 * initialiser loads a native library when the class is first initialised. runChecks builds an
 * accessibility report on the caller's thread. runChecksInThread runs runChecksAsync on a new
 * thread to build a scan report with callbacks. Both paths end in sendReport, which serialises to
 * JSON and sends only when the app info enables reporting.
 */
package com.zallador.talsec.security;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Set;

import org.json.JSONException;

public final class SecurityEngine {
    public final AppInfoProvider appInfoProvider;
    public final String appToken;
    public final DeviceSecurityChecks deviceSecurityChecks;
    public final AppConfig appConfig;
    /**
     * Taken from appConfig once at construction and used by sendReport; isCallbackEnabled calls
     * appConfig.getAppInfo() afresh instead.
     */
    public final AppConfig.AppInfo appInfo;

    static {
        System.loadLibrary(StringDecoder.decryptHex(""));
    }

    public SecurityEngine(@NonNull AppInfoProvider appInfoProvider,
                          @NonNull DeviceSecurityChecks deviceSecurityChecks,
                          @Nullable String appToken,
                          @NonNull AppConfig appConfig) {
        this.appInfoProvider = appInfoProvider;
        this.appToken = appToken;
        this.deviceSecurityChecks = deviceSecurityChecks;
        this.appConfig = appConfig;
        this.appInfo = appConfig.getAppInfo();
    }

    /**
     * Static pass-through to the native bridge. It needs no instance, so the caller supplies the
     * token instead of the appToken field.
     */
    public static byte[] encryptPayload(String payload,
                                        String reportKey,
                                        String reportId,
                                        String appToken) {
        return NativeReportBridge.sendEncryptedReport(payload, reportKey, reportId, appToken);
    }

    public CheckState getConfig() {
        return appInfoProvider.getAppDetails();
    }

    /**
     * The enabled accessibility services are gathered only when callbacks are enabled; otherwise
     * the report receives null in their place.
     */
    public void runChecks(@NonNull Context context) {
        Set knownServices = isCallbackEnabled()
                ? AccessibilityCheck.getEnabledAccessibilityServices(context)
                : null;
        sendReport(new AccessibilityCheck(
                appInfoProvider,
                deviceSecurityChecks,
                appInfoProvider.getAppDetails(),
                knownServices,
                appConfig.getReportSettings(),
                hasAppToken()));
    }

    /**
     * Returns at once. Each call starts a new thread that builds and sends the report, so the
     * caller gets no completion signal. Any exception other than JSONException ends that thread.
     */
    public void runChecksInThread(String securityInfo,
                                  List<CheckCallback> primaryCallbacks,
                                  List<CheckCallback> secondaryCallbacks) {
        new Thread(() -> runDeferred(securityInfo,
                primaryCallbacks,
                secondaryCallbacks)).start();
    }

    private void runDeferred(String securityInfo,
                             List<CheckCallback> primaryCallbacks,
                             List<CheckCallback> secondaryCallbacks) {
        runChecksAsync(securityInfo,
                primaryCallbacks,
                secondaryCallbacks);
    }

    /**
     * Runs on the calling thread; the security info and both callback lists go straight into the
     * ScanReportJson.
     */
    public void runChecksAsync(String securityInfo,
                               List<CheckCallback> primaryCallbacks,
                               List<CheckCallback> secondaryCallbacks) {
        sendReport(new ScanReportJson(
                appInfoProvider,
                deviceSecurityChecks,
                securityInfo,
                primaryCallbacks,
                secondaryCallbacks,
                appInfoProvider.getAppDetails(),
                appConfig.getReportSettings(),
                hasAppToken())
        );
    }

    public boolean isCallbackEnabled() {
        return appConfig.getAppInfo().isCallbackEnabled();
    }

    /**
     * Only a null token counts as missing; the result is passed into each report this engine
     * builds.
     */
    public final boolean hasAppToken() {
        return appToken != null;
    }

    /**
     * Serialises first, so a JSONException from toJson skips sending and is swallowed. Sending
     * happens only when the two decoded strings differ and appInfo enables reporting. The JSON
     * goes to the native bridge with the report key, report ID and token, and the bridge's return
     * value is not used.
     */
    public final void sendReport(ExtendedReport report) {
        try {
            String json = report.toJson().toString();
            boolean sameValue = StringDecoder.decryptHex("")
                    .equals(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            if (!sameValue) {
                if (appInfo.isReportingEnabled()) {
                    NativeReportBridge.sendEncryptedReport(
                            json,
                            appInfo.getReportKey(),
                            appInfo.getReportId(),
                            appToken);
                }
            } else {
                StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            }
        } catch (JSONException ignored) {
        }
    }
}
