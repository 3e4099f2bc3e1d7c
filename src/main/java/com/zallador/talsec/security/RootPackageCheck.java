/*
 * Checks that a configured token starts with one of the allowed prefixes and that the installer
 * store check finds nothing. The path outcome becomes passed and is also saved as a flag, while
 * the installer outcome becomes trusted. Failures are queued as events, and the timed result goes
 * to the parent's applyResult.
 */
package com.zallador.talsec.security;

import android.content.Context;

public class RootPackageCheck extends AbstractSecurityCheck {

    public static final String TAG3 = StringDecoder.decryptHex("");
    public static final String TAG3_EXTRA = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public final SecurityCheckResult pathConfig;

    public RootPackageCheck(SecurityEngine reporter, BitFlags flags, ConfigHolder settings, SecurityCheckResult pathConfig) {
        super(reporter, flags, settings);
        this.pathConfig = pathConfig;
    }

    @Override
    public void runCheck(final Context context) {
        this.runAndReport(context);
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    private CheckResult evaluate(final Context context) {
        boolean scanned = checkConfiguredPaths();
        // Saved before the installer check runs, so the flag reflects the path result alone.
        this.saveFlag(scanned);
        boolean stored = this.checkInstallerStore(context);
        return new CheckResult(scanned, stored, true);
    }

    public final boolean checkInstallerStore(final Context context) {
        String finding = AppSignatureChecks.checkInstallerStore(context, pathConfig.getAlternativeStores());
        // A non-null finding describes the problem and is queued as an event; null means nothing
        // was found.
        if (finding != null) {
            this.addEvent(StringDecoder.decryptHex(""), finding);
            return false;
        } else {
            return true;
        }
    }

    public void runAndReport(final Context context) {
        super.applyResult(this.measure(() -> evaluate(context)));
    }

    public final boolean checkPath(final String path) {
        String concreteValue = path;
        if (concreteValue == null) {
            // A missing token is checked against a decoded default instead of failing on null.
            concreteValue = StringDecoder.decryptHex("");
        }
        final boolean hasFirstPrefix = startsWithPrefix(concreteValue, StringDecoder.decryptHex(""));
        final boolean hasSecondPrefix = startsWithPrefix(concreteValue, StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        final String[] configStores = this.pathConfig.getAlternativeStores();
        boolean hasStorePrefix = false;
        // Every configured store is tried. An empty array leaves just the two fixed prefixes.
        for (String s : configStores) {
            hasStorePrefix |= startsWithPrefix(concreteValue, s);
        }

        // For example, a path matching only a configured store still passes. A path matching
        // nothing is queued with its value, and the check returns false.
        final boolean ok = hasSecondPrefix || hasFirstPrefix || hasStorePrefix;
        if (!ok) {
            this.addEvent(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), concreteValue);
        }
        return ok;
    }

    public final boolean checkConfiguredPaths() {
        final String token = pathConfig.getToken();
        return checkPath(token);
    }

    public final boolean startsWithPrefix(String path, final String trustedStore) {
        return path.startsWith(trustedStore);
    }
}
