/*
 * Base for checks whose outcome sets the BASE_THREAT_CHECK bit, logs a status, sends queued
 * findings when the result has an issue, and records flagged results against the base-threat
 * counter. Subclasses build a CheckResult and hand it to reportResult.
 */
package com.zallador.talsec.security;

public abstract class BaseThreatCheck extends CheckBase {

    public static final String TAG2 = StringDecoder.decryptHex("");
    public final BitFlags flags;
    public final ConfigHolder settings;

    public BaseThreatCheck(final SecurityEngine reporter, final BitFlags flags, final ConfigHolder settings) {
        super(reporter);
        this.flags = flags;
        this.settings = settings;
    }

    public void reportResult(final CheckResult measure) {
        // The bit follows hasIssue, so an incomplete or untrusted result sets it, just as a failed
        // one does.
        setFlag(measure.hasIssue());
        this.report(StringDecoder.decryptHex(""), measure);
        // Only a result with an issue triggers a send; otherwise queued findings wait for a later
        // flush.
        if (measure.hasIssue()) this.flushOrDefer(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), settings.getCounters().getBaseThreatCount());
        if (measure.isFlagged()) {
            settings.record(settings.getCounters().getBaseThreatCount(), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
    }

    public final void setFlag(final boolean value) {
        this.flags.setFlag(ThreatFlags.Flag.BASE_THREAT_CHECK, value);
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public boolean isStartupCheck() {
        // Runs at startup only once the base-threat counter is above 2, for example 3. A null
        // counter or a value of 2 keeps it out of the startup pass.
        return this.isThresholdExceeded(settings.getCounters().getBaseThreatCount());
    }

    public void reportFailure(final String event) {
        super.addEvent(event, StringDecoder.decryptHex(""));
    }
}
