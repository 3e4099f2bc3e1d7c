package com.zallador.talsec.security;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Set;

import org.json.JSONException;

public final class SecurityEngine {
    public final AppInfoProvider configSource;
    public final String appToken;
    public final DeviceSecurityChecks reportSource;
    public final AppConfig settingsSource;
    public final AppConfig.AppInfo settingsCallback;

    static {
        System.loadLibrary(StringDecoder.decryptHex(""));
    }

    public SecurityEngine(@NonNull AppInfoProvider configSource,
                          @NonNull DeviceSecurityChecks reportSource,
                          @Nullable String appToken,
                          @NonNull AppConfig settingsSource) {
        this.configSource = configSource;
        this.appToken = appToken;
        this.reportSource = reportSource;
        this.settingsSource = settingsSource;
        this.settingsCallback = settingsSource.getAppInfo();
    }

    public static byte[] encryptPayload(String payload,
                                        String reportKey,
                                        String reportId,
                                        String appToken) {
        return NativeReportBridge.sendEncryptedReport(payload, reportKey, reportId, appToken);
    }

    public CheckState getConfig() {
        return configSource.getAppDetails();
    }

    public void runChecks(@NonNull Context context) {
        Set knownServices = isCallbackEnabled()
                ? AccessibilityCheck.getEnabledAccessibilityServices(context)
                : null;
        sendReport(new AccessibilityCheck(
                configSource,
                reportSource,
                configSource.getAppDetails(),
                knownServices,
                settingsSource.getReportSettings(),
                hasAppToken()));
    }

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

    public void runChecksAsync(String securityInfo,
                               List<CheckCallback> primaryCallbacks,
                               List<CheckCallback> secondaryCallbacks) {
        sendReport(new ScanReportJson(
                configSource,
                reportSource,
                securityInfo,
                primaryCallbacks,
                secondaryCallbacks,
                configSource.getAppDetails(),
                settingsSource.getReportSettings(),
                hasAppToken())
        );
    }

    public boolean isCallbackEnabled() {
        return settingsSource.getAppInfo().isCallbackEnabled();
    }

    public final boolean hasAppToken() {
        return appToken != null;
    }

    public final void sendReport(ExtendedReport report) {
        try {
            String json = report.toJson().toString();
            boolean sameValue = StringDecoder.decryptHex("")
                    .equals(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            if (!sameValue) {
                if (settingsCallback.isReportingEnabled()) {
                    NativeReportBridge.sendEncryptedReport(
                            json,
                            settingsCallback.getReportKey(),
                            settingsCallback.getReportId(),
                            appToken);
                }
            } else {
                StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            }
        } catch (JSONException ignored) {
        }
    }
}
