package com.zallador.talsec.security;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Manages threat flag values by reading and storing them in local SharedPreferences.
 */

public class ThreatFlagStore extends PrefsHelper {
    public static final String CHECK_KEY = StringDecoder.decryptHex("");
    public static final String VALUE_KEY = StringDecoder.decryptHex(StringDecoder.xorDecode(""));
    public static final String[] PROBE_NAMES = {StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")),
            StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode(""))};

    /**
     * Constructs a new ThreatFlagStore instance using the given application context.
     * The context is used to initialize the SharedPreferences with the default preferences name and the
     * candidate preferences names.
     *
     * @param context the application context required to access shared preferences
     */
    public ThreatFlagStore(Context context) {
        super(context, StringDecoder.decryptHex(""), PROBE_NAMES);
    }

    /**
     * Retrieves the stored value for the current threat flag from SharedPreferences.
     *
     * @return the stored value corresponding to the threat flag, or null if the flag is not present.
     */
    public String getStoredValue() {
        if (super.hasKey(StringDecoder.decryptHex(""))) {
            return super.getString(StringDecoder.decryptHex(StringDecoder.xorDecode("")));
        }
        return null;
    }

    /**
     * Resets the threat flag value in SharedPreferences by removing it.
     */
    public void clearFlag() {
        super.removeKey(StringDecoder.decryptHex(""));
    }

    /**
     * Stores the specified threat flag value in SharedPreferences using a designated key.
     *
     * @param value the threat flag value to store
     */
    public void saveValue(@NonNull String value) {
        super.putString(StringDecoder.decryptHex(""), value);
    }

}
