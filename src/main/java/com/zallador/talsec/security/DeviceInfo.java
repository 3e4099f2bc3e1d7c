/*
 * Builds a new JSON object on each call holding the OS release, manufacturer and model from
 * android.os.Build, under three keys fixed once at class load.
 */
package com.zallador.talsec.security;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

    public static final String KEY_RELEASE = StringDecoder.decryptHex("");
    public static final String KEY_MANUFACTURER = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_MODEL = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    /**
     * Keeps no state, so each call returns a separate object.
     */
    public JSONObject getDeviceInfo() throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put(KEY_RELEASE, Build.VERSION.RELEASE);
        deviceInfo.put(KEY_MANUFACTURER, Build.MANUFACTURER);
        deviceInfo.put(KEY_MODEL, Build.MODEL);
        return deviceInfo;
    }
}
