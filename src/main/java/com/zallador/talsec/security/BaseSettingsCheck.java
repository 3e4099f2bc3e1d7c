/*
 * Base for synchronous checks tied to the config's settings value: whether one runs at startup is
 * decided by isThresholdExceeded on that value, which is read afresh on each call. applyResult
 * first stores the flagged state in the shared BitFlags. It then reports the result, passes the
 * settings value to flushOrDefer when there is an issue, and passes it to settings.update when the
 * result is flagged.
 */
package com.zallador.talsec.security;

public abstract class BaseSettingsCheck extends CheckBase {

    public static final String RESULT_KEY = StringDecoder.decryptHex("");
    public static final String DETAIL_KEY = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final BitFlags prefs;
    public final ConfigHolder settings;

    public BaseSettingsCheck(SecurityEngine engine, BitFlags prefs, ConfigHolder settings) {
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
        return isThresholdExceeded(settings.getConfig().getSettingsValue());
    }

    public void applyResult(CheckResult result) {

        setPrimaryFlag(result.isFlagged());

        report(StringDecoder.decryptHex(""), result);
        if (result.hasIssue()) {
            String name = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            flushOrDefer(name, settings.getConfig().getSettingsValue());
        }

        if (result.isFlagged()) {
            String name = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
            settings.update(settings.getConfig().getSettingsValue(), name);
        }
    }


    /**
     * Final, so every subclass writes the same SETTINGS_CHECK bit that applyResult sets before
     * reporting.
     */
    public final void setPrimaryFlag(boolean flag) {
        prefs.setFlag(FlagNames.Keys.SETTINGS_CHECK, flag);
    }

}
