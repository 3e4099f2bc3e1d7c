/*
 * Each implementation writes its own keys into the given report object.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One finding of a check, written into a report's results.
 */
public interface CheckCallback {
    void writeTo(JSONObject object) throws JSONException;
}
