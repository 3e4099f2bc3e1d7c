/*
 * Base for checks that keep two separate flags in the shared BitFlags and report through the
 * ConfigHolder. Each flag uses its own mode from the state source. The two flags report on
 * opposite values: flag one is reported when true, flag two when false. Neither is a startup check
 * or synchronous.
 */
package com.zallador.talsec.security;

public abstract class AbstractFlagCheck implements Check {

    public final BitFlags settingsStore;
    public final ConfigHolder threatSource;

    public static final String TAG_FLAG_ONE =  StringDecoder.decryptHex("");
    public static final String TAG_FLAG_TWO =  StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public AbstractFlagCheck(BitFlags settingsStore,
                             ConfigHolder threatSource) {
        this.settingsStore = settingsStore;
        this.threatSource = threatSource;
    }


    @Override
    public boolean isStartupCheck() {
        return false;
    }

    /**
     * Returns its argument unchanged. For example, saveFlagOne(true) stores true, reports, and
     * yields true, so the call can sit inside a condition.
     */
    public boolean saveFlagOne(boolean flag) {
        storeFlagOne(flag);
        if (flag) {
            threatSource.report(threatSource.getStateSource().getFlagOneMode(), StringDecoder.decryptHex(""));
        }
        return flag;
    }

    public final void storeFlagOne(boolean flag) {
        settingsStore.setFlag(FlagNames.FlagNameSet.flagOne, flag);
    }

    /**
     * Unlike saveFlagOne, the report fires when the flag is false. The stored value and the
     * returned value are still the input either way.
     */
    public boolean saveFlagTwo(boolean flag) {
        storeFlagTwo(flag);
        if (!flag) {
            threatSource.report(threatSource.getStateSource().getFlagTwoMode(), StringDecoder.decryptHex(""));
        }
        return flag;
    }


    public final void storeFlagTwo(boolean flag) {
        settingsStore.setFlag(FlagNames.FlagNameSet.flagTwo, flag);
    }

    @Override
    public boolean isSynchronous() { return false; }
}
