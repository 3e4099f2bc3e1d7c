/*
 * Copies the device identifiers from the source at construction and serialises them into a
 * JSONObject. toJson leaves out any identifier that was null, so a source returning only nulls
 * gives an empty object.
 */
package com.zallador.talsec.security;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThreatInfoJson {
    public static final String KEY_ANDROID_ID = StringDecoder.decryptHex("");
    public static final String KEY_MEDIA_DRM_ID = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_FINGERPRINT = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final String androidId;
    public final String mediaDrmId;
    public final String fingerprint;

    public ThreatInfoJson(@NonNull TalsecInfoSource deviceIds) {
        this.androidId = deviceIds.getAndroidId();
        this.mediaDrmId = deviceIds.getMediaDrmId();
        this.fingerprint = deviceIds.getFingerprint();
    }

    /**
     * Keys are decoded on each call. put can throw JSONException, which this method declares
     * rather than handles.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (androidId != null) {
            json.put(StringDecoder.decryptHex(""), androidId);
        }
        if (mediaDrmId != null) {
            json.put(StringDecoder.decryptHex(""), mediaDrmId);
        }
        if (fingerprint != null) {
            json.put(StringDecoder.decryptHex(""), fingerprint);
        }
        return json;
    }
}
