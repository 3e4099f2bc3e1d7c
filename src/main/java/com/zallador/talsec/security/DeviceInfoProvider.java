/*
 * getInfo reads both settings into an ordered map, and getMode ranks them, with developer options
 * deciding first.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the developer options and USB debugging settings (-1 where a setting can't be read).
 */
public class DeviceInfoProvider {

    public enum Mode {
        ENABLED,
        PARTIALLY_ENABLED,
        DISABLED,
        UNAVAILABLE
    }

    public final ContentResolver resolver;

    public DeviceInfoProvider(Context context) {
        this.resolver = context.getContentResolver();
    }

    public Map<String, Integer> getInfo() {
        Map<String, Integer> info = new LinkedHashMap<>();
        info.put(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, readSetting(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED));
        info.put(Settings.Global.ADB_ENABLED, readSetting(Settings.Global.ADB_ENABLED));
        return info;
    }

    public Mode getMode() {
        Map<String, Integer> info = getInfo();
        int developer = info.get(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
        // -1 means the read threw an exception, so the mode cannot be known.
        if (developer < 0) return Mode.UNAVAILABLE;
        if (developer == 0) return Mode.DISABLED;
        // Developer 1 with ADB 1 gives ENABLED, and developer 1 with ADB 0 or -1 gives
        // PARTIALLY_ENABLED; ADB is ignored when developer is 0 or negative.
        return info.get(Settings.Global.ADB_ENABLED) == 1 ? Mode.ENABLED : Mode.PARTIALLY_ENABLED;
    }

    /**
     * A missing setting returns the default 0 rather than throwing; only a SecurityException
     * becomes -1.
     */
    public final int readSetting(String name) {
        try {
            return Settings.Global.getInt(resolver, name, 0);
        } catch (SecurityException e) {
            return -1;
        }
    }
}
