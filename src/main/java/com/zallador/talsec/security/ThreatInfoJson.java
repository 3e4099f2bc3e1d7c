package com.zallador.talsec.security;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThreatInfoJson {
    public static final String TAG_INSTALLER = StringDecoder.decryptHex("");
    public static final String TAG_VERSION   = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String TAG_SOURCE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final String installerName;
    public final String versionName;
    public final String sourceName;

    public ThreatInfoJson(@NonNull TalsecInfoSource stateSource) {
        this.installerName = stateSource.getInstallerName();
        this.versionName   = stateSource.getVersionName();
        this.sourceName = stateSource.getSourceName();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (installerName != null) {
            json.put(StringDecoder.decryptHex(""), installerName);
        }
        if (versionName != null) {
            json.put(StringDecoder.decryptHex(""), versionName);
        }
        if (sourceName != null) {
            json.put(StringDecoder.decryptHex(""), sourceName);
        }
        return json;
    }
}
