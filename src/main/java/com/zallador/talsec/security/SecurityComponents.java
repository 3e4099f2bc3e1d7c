package com.zallador.talsec.security;

import android.content.Context;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SecurityComponents {
    public final RootChecker deviceModule;
    public final DebugCheck appModule;
    public final DeviceThreatChecker integrityModule;
    public final RootPackageCheck memoryModule;
    public final InstalledPackageScanner storageModule;
    public final KeyStoreIntegrityCheck debugModule;
    public final RootThreatDetector rootDetector;
    public final SignatureCheck networkModule;
    public KeyValidationCheck optionalModule;
    public final ReflectiveConfigCheck timeModule;
    public ModeCheck hookModule;

    public SecurityComponents(Context context, BitFlags bitFlags, SecurityEngine securityEngine, AppInfoProvider appInfoProvider, AppConfig appConfig) {
        this.optionalModule = null;
        this.hookModule = null;
        LocalBroadcastReporter localBroadcastReporter = new LocalBroadcastReporter(context, appConfig.getReportingOptions());
        KeyguardSecurityHelper create = KeyguardSecurityHelper.create(context);
        this.deviceModule = new RootChecker(securityEngine, bitFlags, localBroadcastReporter);
        this.appModule = new DebugCheck(securityEngine, bitFlags, localBroadcastReporter);
        this.integrityModule = new DeviceThreatChecker(securityEngine, bitFlags, localBroadcastReporter);
        this.rootDetector = new RootThreatDetector(securityEngine, bitFlags, localBroadcastReporter);
        this.networkModule = new SignatureCheck(securityEngine, bitFlags, localBroadcastReporter, appInfoProvider.getResult(), appConfig);
        this.memoryModule = new RootPackageCheck(securityEngine, bitFlags, localBroadcastReporter, appInfoProvider.getResult());
        this.storageModule = new InstalledPackageScanner(securityEngine, context);
        this.debugModule = new KeyStoreIntegrityCheck(securityEngine, localBroadcastReporter, context, appInfoProvider.getKeyStoreDetails());
        this.hookModule = new ModeCheck(context, bitFlags, localBroadcastReporter);
        this.timeModule = new ReflectiveConfigCheck(securityEngine, localBroadcastReporter);
        if (create != null) {
            this.optionalModule = new KeyValidationCheck(create, bitFlags, localBroadcastReporter);
        }
    }

    public DebugCheck getAppModule() {
        return this.appModule;
    }

    public List<Check> getModules() {
        return new ArrayList<>(Arrays.asList(
                networkModule,
                deviceModule,
                appModule,
                integrityModule,
                memoryModule,
                hookModule,
                optionalModule,
                rootDetector,
                storageModule,
                debugModule,
                timeModule
        ));
    }

    public RootThreatDetector getRootDetector() {
        return this.rootDetector;
    }

    @RequiresApi(api = 18)
    public ModeCheck getHookModule() {
        return hookModule;
    }

    public KeyValidationCheck getOptionalModule() {
        return optionalModule;
    }

    public InstalledPackageScanner getStorageModule() {
        return storageModule;
    }

    public RootChecker getDeviceModule() {
        return deviceModule;
    }
}
