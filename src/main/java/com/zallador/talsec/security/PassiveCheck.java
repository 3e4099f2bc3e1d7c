/*
 * Base for checks that run outside the startup pass and set the PASSIVE_CHECK bit. Unlike the
 * other bases, it sends findings through flushIfChanged, so an unchanged set of findings is not
 * sent again.
 */
package com.zallador.talsec.security;

public abstract class PassiveCheck extends CheckBase {

    public static final String TAG6 = StringDecoder.decryptHex("");
    public final BitFlags flags;
    public final ConfigHolder settings;

    public PassiveCheck(SecurityEngine reporter, final BitFlags flags, final ConfigHolder settings) {
        super(reporter);
        this.flags = flags;
        this.settings = settings;
    }

    public void reportResult(final CheckResult measure) {
        // The bit follows isFlagged rather than hasIssue, so an incomplete result alone leaves it
        // clear.
        setFlag(measure.isFlagged());

        this.report(StringDecoder.decryptHex(""), measure);
        if (measure.hasIssue()) this.flushIfChanged(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), settings.getCounters().getPassiveCount());

        if (measure.isFlagged()) {
            settings.record(settings.getCounters().getPassiveCount(), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
    }

    public final void setFlag(boolean value) {
        this.flags.setFlag(ThreatFlags.Flag.PASSIVE_CHECK, value);
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public boolean isStartupCheck() {
        // Never a startup check, whatever the passive counter holds.
        return false;
    }
}
