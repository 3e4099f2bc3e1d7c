/*
 * Writes the list as a JSON array under its name; an empty list gives an empty array, and put
 * replaces any earlier value under that name.
 */
package com.zallador.talsec.security;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringListProperty implements CheckCallback {
    public final String name;
    public final List<String> values;

    public StringListProperty(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    @Override
    public void writeTo(JSONObject object) throws JSONException {
        object.put(name, new JSONArray(values));
    }
}
