/*
 * Turns a DeviceSecurityChecks instance into one JSON report. The top level holds values from the
 * lock-status, device-info, global-setting, Play Services and suspicious-package getters. Six
 * property and reflection results are grouped in a nested object, and biometric status and
 * security patch are added only when they are non-null. Each key is decoded where it is used.
 */
package com.zallador.talsec.security;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state, so one instance can build reports for any number of check sets.
 */
public class ReportJsonBuilder {

    public static final String KEY_NAME = StringDecoder.decryptHex("");
    public static final String KEY_DETAIL = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_STATUS = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_VERSION = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_SCORE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_PATH = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_SIZE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_PERMISSIONS = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_FLAGS = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_SOURCE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_HASH = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_COUNT = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_MESSAGE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String KEY_EXTRA = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public JSONObject toJson(DeviceSecurityChecks deviceSecurityChecks) throws JSONException {
        JSONObject json = new JSONObject();
        // Unlike the two optional fields, this and the other values are put without a null check;
        // org.json's put removes the name when given a null value.
        json.put(StringDecoder.decryptHex(""), deviceSecurityChecks.getDeviceLockStatus());
        String biometricStatus = deviceSecurityChecks.getBiometricStatus();
        if (biometricStatus != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), biometricStatus);
        }
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.getDeviceInfo());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.getGlobalSettingEnabledText());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.isPlayServicesAvailable());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.hasSuspiciousPackage());
        // The six detail checks share this object, which is stored under its own key once it is
        // filled.
        JSONObject checkDetails = new JSONObject();
        checkDetails.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.getBuildProperty());
        checkDetails.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.getSecureProperty());
        checkDetails.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.getHardwareProperty());
        checkDetails.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.getFileLineCheck());
        checkDetails.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.getReflectionCheckA());
        checkDetails.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), deviceSecurityChecks.getReflectionCheckB());
        json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), checkDetails);
        // Read once into a local, so the null test and the put see the same value.
        String securityPatch = deviceSecurityChecks.getSecurityPatch();
        if (securityPatch != null) {
            json.put(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), securityPatch);
        }

        // A JSONException from any put propagates, so the caller never receives a partly built
        // object.
        return json;
    }
}
