/*
 * Base for settings checks that keep no flag bit. It logs the status, sends queued findings when
 * the result has an issue, and records flagged results against the settings counter. These checks
 * never run at startup and are not synchronous.
 */
package com.zallador.talsec.security;

public abstract class SettingsCheck extends CheckBase {

    public static final String TAG4 = StringDecoder.decryptHex("");
    public final ConfigHolder settings;

    public SettingsCheck(SecurityEngine reporter, final ConfigHolder settings) {
        super(reporter);
        this.settings = settings;
    }

    public void reportResult(final CheckResult measure) {
        this.report(StringDecoder.decryptHex(""), measure);
        if (measure.hasIssue()) this.flushOrDefer(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), settings.getCounters().getSettingsCount());
        if (measure.isFlagged()) {
            settings.record(settings.getCounters().getSettingsCount(), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public boolean isStartupCheck() {
        return false;
    }
}
