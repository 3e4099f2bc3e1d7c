/*
 * Base for engine-driven checks whose startup status and reporting both depend on the config-check
 * mode from the ConfigHolder's state source. A subclass builds a CheckResult and passes it to
 * applyResult. applyResult first hands it to the inherited report, then calls flushIfChanged when
 * the result has an issue, and broadcasts through the holder when the result is flagged.
 */
package com.zallador.talsec.security;

public abstract class AbstractCheck extends CheckBase {

    public static final String TAG_PRIMARY   = StringDecoder.decryptHex("");

    public final ConfigHolder threatSource;

    public AbstractCheck(SecurityEngine engine,
                         ConfigHolder threatSource) {
        super(engine);
        this.threatSource = threatSource;
    }

    @Override
    public boolean isSynchronous() { return false;}

    @Override
    public boolean isStartupCheck() {
        return isThresholdExceeded(threatSource.getStateSource().getConfigCheckMode());
    }

    /**
     * The issue and flag conditions are independent, so one result that has both takes both
     * follow-up steps.
     */
    public void applyResult(CheckResult result) {
        report(StringDecoder.decryptHex(""), result);

        if (result.hasIssue()) {
            flushIfChanged(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), threatSource.getStateSource().getConfigCheckMode());
        }
        if (result.isFlagged()) {
            threatSource.report(threatSource.getStateSource().getConfigCheckMode(), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        }
    }
}
