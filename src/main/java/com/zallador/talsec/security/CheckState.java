/*
 * log takes a boxed Long, so a check may pass null for the duration; toJson may throw
 * JSONException.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each check's last state (given by the library's caller); the reports carry it as JSON.
 */
public interface CheckState {
    void log(String name, CheckRecord.Status status, Long duration);

    JSONObject toJson() throws JSONException;
}
