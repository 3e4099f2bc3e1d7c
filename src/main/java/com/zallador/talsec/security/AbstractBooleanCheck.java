/*
 * Base for checks that record one boolean outcome. saveFlag writes the flag into the shared
 * BitFlags under the booleanCheck name. When the flag is true, it also asks the ConfigHolder to
 * report, using the boolean-check mode from the holder's state source. These checks are neither
 * startup nor synchronous.
 */
package com.zallador.talsec.security;

/**
 * Base implementation for simple boolean-based checks.
 */
public abstract class AbstractBooleanCheck implements Check {

    public static final String TAG_FLAG = StringDecoder.decryptHex("");

    public final BitFlags  settingsStore;
    public final ConfigHolder threatSource;

    public AbstractBooleanCheck(BitFlags  settingsStore,
                                ConfigHolder threatSource) {
        this.settingsStore = settingsStore;
        this.threatSource = threatSource;
    }


    @Override
    public boolean isStartupCheck() {
        return false;
    }

    /**
     * The flag is stored whatever its value, and only a true value leads to a report.
     */
    public void saveFlag(boolean flag) {
        storeFlag(flag);
        if (flag) {
            threatSource.report(threatSource.getStateSource().getBooleanCheckMode(), StringDecoder.decryptHex(""));
        }
    }

    public final void storeFlag(boolean flag) {
        settingsStore.setFlag(FlagNames.FlagNameSet.booleanCheck, flag);
    }
    @Override
    public boolean isSynchronous() { return false; }
}
