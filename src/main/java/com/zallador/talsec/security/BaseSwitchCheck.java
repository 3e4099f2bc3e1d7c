/*
 * Base for synchronous checks tied to the config's switch value, which is re-read on each call to
 * decide startup runs and to feed flushOrDefer and settings.update. Unlike the settings variant,
 * applyResult writes no flag, so subclasses call setPrimaryFlag or setSecondaryFlag themselves.
 */
package com.zallador.talsec.security;

public abstract class BaseSwitchCheck extends CheckBase {

    public static final String RESULT_KEY = StringDecoder.decryptHex("");
    public static final String DETAIL_KEY = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final BitFlags prefs;
    public final ConfigHolder settings;

    public BaseSwitchCheck(SecurityEngine engine, BitFlags prefs, ConfigHolder settings) {
        super(engine);
        this.prefs = prefs;
        this.settings = settings;
    }



    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public boolean isStartupCheck() {
        return isThresholdExceeded(settings.getConfig().getSwitchValue());
    }

    /**
     * Reports first. An issue then defers or flushes under the switch value, and a flagged result
     * updates the settings with it; both can happen for one result.
     */
    public void applyResult(CheckResult result) {
        report(StringDecoder.decryptHex(""), result);
        if (result.hasIssue()) {
            String name = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            flushOrDefer(name, settings.getConfig().getSwitchValue());
        }

        if (result.isFlagged()) {
            String name = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            settings.update(settings.getConfig().getSwitchValue(), name);
        }
    }

    public void setPrimaryFlag(boolean flag) {
        prefs.setFlag(FlagNames.Keys.SWITCH_CHECK, flag);
    }

    public void setSecondaryFlag(boolean flag) {
        prefs.setFlag(FlagNames.Keys.SWITCH_SECONDARY_CHECK, flag);
    }
}
