/*
 * Only getStateSource and report are abstract; getConfig and getCounters return the same source,
 * and update and record call report, so overriding report changes all three.
 */
package com.zallador.talsec.security;

/**
 * Where the checks send their threats, with the report modes that they are sent under.
 */
public interface ConfigHolder {
    AppConfig.StateSource getStateSource();

    void report(Integer mode, String name);

    default AppConfig.StateSource getConfig() {
        return getStateSource();
    }

    default AppConfig.StateSource getCounters() {
        return getStateSource();
    }

    default void update(Integer mode, String name) {
        report(mode, name);
    }

    default void record(Integer mode, String name) {
        report(mode, name);
    }
}
