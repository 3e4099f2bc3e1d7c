/*
 * Builds every check object for one SecurityEngine and hands them out as a list or through
 * getters. All checks share that engine, and most also share BitFlags and one
 * LocalBroadcastReporter built from the app config's reporting options. keyValidationCheck is
 * created only when KeyguardSecurityHelper.create returns a helper, so it may stay null.
 */
package com.zallador.talsec.security;

import android.content.Context;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SecurityComponents {
    public final RootChecker rootChecker;
    public final DebugCheck debugCheck;
    public final DeviceThreatChecker deviceThreatChecker;
    public final RootPackageCheck rootPackageCheck;
    public final InstalledPackageScanner installedPackageScanner;
    public final KeyStoreIntegrityCheck keyStoreIntegrityCheck;
    public final RootThreatDetector rootDetector;
    public final SignatureCheck signatureCheck;
    public KeyValidationCheck keyValidationCheck;
    public final ReflectiveConfigCheck reflectiveConfigCheck;
    public ModeCheck modeCheck;

    public SecurityComponents(Context context, BitFlags bitFlags, SecurityEngine securityEngine, AppInfoProvider appInfoProvider, AppConfig appConfig) {
        // Both optional checks start null. modeCheck is always replaced below, while
        // keyValidationCheck keeps null when no keyguard helper is available.
        this.keyValidationCheck = null;
        this.modeCheck = null;
        // One reporter instance goes to each check that takes one, so they all report through the
        // same object.
        LocalBroadcastReporter localBroadcastReporter = new LocalBroadcastReporter(context, appConfig.getReportingOptions());
        KeyguardSecurityHelper keyguardHelper = KeyguardSecurityHelper.create(context);
        this.rootChecker = new RootChecker(securityEngine, bitFlags, localBroadcastReporter);
        this.debugCheck = new DebugCheck(securityEngine, bitFlags, localBroadcastReporter);
        this.deviceThreatChecker = new DeviceThreatChecker(securityEngine, bitFlags, localBroadcastReporter);
        this.rootDetector = new RootThreatDetector(securityEngine, bitFlags, localBroadcastReporter);
        // appInfoProvider.getResult() is called separately for each of the two checks that need
        // it, not stored once.
        this.signatureCheck = new SignatureCheck(securityEngine, bitFlags, localBroadcastReporter, appInfoProvider.getResult(), appConfig);
        this.rootPackageCheck = new RootPackageCheck(securityEngine, bitFlags, localBroadcastReporter, appInfoProvider.getResult());
        this.installedPackageScanner = new InstalledPackageScanner(securityEngine, context);
        this.keyStoreIntegrityCheck = new KeyStoreIntegrityCheck(securityEngine, localBroadcastReporter, context, appInfoProvider.getKeyStoreDetails());
        this.modeCheck = new ModeCheck(context, bitFlags, localBroadcastReporter);
        this.reflectiveConfigCheck = new ReflectiveConfigCheck(securityEngine, localBroadcastReporter);
        // Without a keyguard helper, keyValidationCheck and getKeyValidationCheck stay null.
        if (keyguardHelper != null) {
            this.keyValidationCheck = new KeyValidationCheck(keyguardHelper, bitFlags, localBroadcastReporter);
        }
    }

    public DebugCheck getDebugCheck() {
        return this.debugCheck;
    }

    /**
     * Returns a new mutable list on each call, holding eleven entries in fixed order; editing it
     * does not change the fields. Arrays.asList accepts null, so keyValidationCheck appears as
     * null when it was not created, and code iterating the list must allow for that.
     */
    public List<Check> getModules() {
        return new ArrayList<>(Arrays.asList(
                signatureCheck,
                rootChecker,
                debugCheck,
                deviceThreatChecker,
                rootPackageCheck,
                modeCheck,
                keyValidationCheck,
                rootDetector,
                installedPackageScanner,
                keyStoreIntegrityCheck,
                reflectiveConfigCheck
        ));
    }

    public RootThreatDetector getRootDetector() {
        return this.rootDetector;
    }

    /**
     * The annotation marks this getter for API level 18 and above, which lint checks at call
     * sites.
     */
    @RequiresApi(api = 18)
    public ModeCheck getModeCheck() {
        return modeCheck;
    }

    public KeyValidationCheck getKeyValidationCheck() {
        return keyValidationCheck;
    }

    public InstalledPackageScanner getInstalledPackageScanner() {
        return installedPackageScanner;
    }

    public RootChecker getRootChecker() {
        return rootChecker;
    }
}
