/*
 * Builds and holds the two persistent stores, the device identity and the threat-flag store, from
 * the same context so that callers share one instance of each.
 */
package com.zallador.talsec.security;

import android.content.Context;

public class StorageHolder {

    public final DeviceIdentity identity;
    public final ThreatFlagStore prefs;

    public StorageHolder(final Context context) {
        this.identity = new DeviceIdentity(context);
        this.prefs = new ThreatFlagStore(context);
    }

    public ThreatFlagStore getPrefs() {
        return this.prefs;
    }

    public DeviceIdentity getIdentity() {
        return this.identity;
    }
}
