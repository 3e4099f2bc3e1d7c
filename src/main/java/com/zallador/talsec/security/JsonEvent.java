/*
 * Named JSON payload that writes itself into a report object under its name.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEvent implements CheckCallback {

    public final String eventName;
    public final JSONObject event;

    public JsonEvent(String eventName, JSONObject event) {
        this.eventName = eventName;
        if (event == null) {
            // A null payload becomes an empty object, so writeTo always writes an object.
            this.event = new JSONObject();
        }
        else {
            this.event = event;
        }
    }

    @Override
    public void writeTo(JSONObject object) throws JSONException {
        // Replaces any existing value stored under the same name.
        object.put(this.eventName, this.event);
    }
}
