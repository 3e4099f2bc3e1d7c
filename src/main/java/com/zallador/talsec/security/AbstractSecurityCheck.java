/*
 * Synchronous engine-driven base that applies a CheckResult in the same way as AbstractCheck, but
 * keyed to the security-check mode. It also owns a BitFlags store for a securityCheck flag.
 * applyResult reports the result, calls flushOrDefer when there is an issue, and broadcasts via
 * the ConfigHolder when it is flagged. isStartupCheck depends on whether that mode passes the
 * inherited threshold test.
 */
package com.zallador.talsec.security;

public abstract class AbstractSecurityCheck extends CheckBase {

    public static final String TAG_PRIMARY   = StringDecoder.decryptHex("");
    public static final String TAG_SECONDARY = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final BitFlags           settingsStore;
    public final ConfigHolder broadcaster;

    public AbstractSecurityCheck(SecurityEngine        engine,
                                 BitFlags     settingsStore,
                                 ConfigHolder broadcaster) {
        super(engine);
        this.settingsStore = settingsStore;
        this.broadcaster   = broadcaster;
    }



    @Override
    public boolean isStartupCheck() {
        return isThresholdExceeded(broadcaster.getStateSource().getSecurityCheckMode());
    }

    /**
     * Issue handling goes through flushOrDefer rather than the flushIfChanged used by
     * AbstractCheck. Both follow-up steps can run for a single result.
     */
    public void applyResult(CheckResult result) {
        report(StringDecoder.decryptHex(""), result);

        if (result.hasIssue()) {
            flushOrDefer(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), broadcaster.getStateSource().getSecurityCheckMode());
        }
        if (result.isFlagged()) {
            broadcaster.report(broadcaster.getStateSource().getSecurityCheckMode(), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
    }

    /**
     * Only stores the flag; unlike the boolean and flag bases, it sends no report.
     */
    public void saveFlag(boolean flag) {
        settingsStore.setFlag(FlagNames.FlagNameSet.securityCheck, flag);
    }

    @Override
    public boolean isSynchronous() { return true; }
}
