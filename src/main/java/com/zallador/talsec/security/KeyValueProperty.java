/*
 * Holds one key and value that a CheckCallback writes into a JSONObject. equals and hashCode
 * compare both fields, so duplicate pairs are treated as equal, including in hash-based
 * collections.
 */
package com.zallador.talsec.security;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueProperty implements CheckCallback {
    public final String key;
    public final String value;

    public KeyValueProperty(String key, String value) {
        this.key = key;
        // A null value is replaced by a decoded default. The key is stored exactly as given.
        if(value == null)
            this.value = StringDecoder.decryptHex("");
        else
            this.value = value;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KeyValueProperty that = (KeyValueProperty) o;
        return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
