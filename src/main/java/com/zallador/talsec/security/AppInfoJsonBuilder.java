/*
 * Converts the result held by an AppInfoProvider into a JSONObject. toJson writes the id, then the
 * first signing certificate, then any further certificates as an array, and then the payload and
 * token, each with a decoded fallback when null. getResult() is called again for each field, so
 * every field comes from whatever result the provider returns at that moment.
 */
package com.zallador.talsec.security;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoJsonBuilder {
    public static final String KEY_NAME = StringDecoder.decryptHex("");

    public static final String KEY_VERSION = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_SIGNATURE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_STORES = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    public static final String KEY_FLAGS = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    /**
     * appInfo and its result must be non-null, because getResult() is dereferenced with no check;
     * JSONException can only come from the put calls.
     */
    public JSONObject toJson(@NonNull AppInfoProvider appInfo) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(StringDecoder.decryptHex(""), appInfo.getResult().getId());
        String[] sigCertificates = appInfo.getResult().getSigningCertificates();
        // A null or empty certificate array writes no certificate keys at all. Otherwise the first
        // certificate is written as a plain string and the rest go into a separate array, so three
        // certificates yield one string plus an array of two.
        if (sigCertificates != null && sigCertificates.length >= 1) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), sigCertificates[0]);
            if (sigCertificates.length > 1) {
                JSONArray certificatesJsonArray = new JSONArray();
                for (int i = 1; i < sigCertificates.length; i++) {
                    certificatesJsonArray.put(sigCertificates[i]);
                }
                json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), certificatesJsonArray);
            }
        }
        String payload = appInfo.getResult().getPayload();
        // A null payload is replaced by a decoded default, so the payload key is still written
        // instead of being skipped.
        if (payload == null) {
            payload = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        }
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), payload);
        String token = appInfo.getResult().getToken();
        // The token gets the same null fallback as the payload, with its own decoded default.
        if (token == null) {
            token = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
        }
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), token);
        return json;
    }
}
