/*
 * Base for checks that set the TOGGLE_CHECK bit from isFlagged, log the status, send queued
 * findings when the result has an issue, and record flagged results against the toggle counter.
 */
package com.zallador.talsec.security;

public abstract class ToggleCheck extends CheckBase {

    public static final String TAG5 = StringDecoder.decryptHex("");
    public static final String TAG5_EXTRA = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public final BitFlags flags;
    public final ConfigHolder settings;

    public ToggleCheck(final SecurityEngine reporter, final BitFlags flags, final ConfigHolder settings) {
        super(reporter);
        this.flags = flags;
        this.settings = settings;
    }

    public void reportResult(final CheckResult measure) {
        setFlag(measure.isFlagged());

        this.report(StringDecoder.decryptHex(""), measure);
        if (measure.hasIssue()) {
            this.flushOrDefer(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), settings.getCounters().getToggleCount());
        }
        if (measure.isFlagged()) {
            settings.record(settings.getCounters().getToggleCount(), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
    }

    public final void setFlag(final boolean value) {
        this.flags.setFlag(ThreatFlags.Flag.TOGGLE_CHECK, value);
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public boolean isStartupCheck() {
        // Becomes a startup check once the toggle counter is above 2. Until then, ThreatScanner
        // runs it only in its background pass.
        return this.isThresholdExceeded(settings.getCounters().getToggleCount());
    }
}
