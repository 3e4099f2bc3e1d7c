/*
 * Keeps a per-install device ID and the stored threat-bit bytes in hashed storage. The ID is a
 * random UUID created on the first construction and read back on later ones. The bytes round-trip
 * as Base64 without line breaks.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.util.UUID;

public final class DeviceIdentity extends HashedStorage {

    public static final String TAG = StringDecoder.decryptHex("");
    public static final String EXTRA_KEY = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final String deviceId;
    public final AssetFileHasher legacyStore;

    public DeviceIdentity(final Context context) {
        super(context);

        // Only a construction that finds no stored ID creates one, so the ID stays stable across
        // restarts while the storage persists.
        if (!this.hasKey(StringDecoder.decryptHex(""))) {
            this.deviceId = UUID.randomUUID().toString();
            this.putString(StringDecoder.decryptHex(""), deviceId);
        } else {
            this.deviceId = getString(StringDecoder.decryptHex(""));
        }

        this.legacyStore = new AssetFileHasher(context);
    }

    public String getLegacyId() {
        return legacyStore.getFilePath();
    }

    public void saveKey(final byte[] array) {
        this.putString(StringDecoder.decryptHex(""), Base64.encodeToString(array, Base64.NO_WRAP));
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public byte[] loadKey() {
        // Returns a two-byte zero array when nothing is stored.
        if (!this.hasKey(StringDecoder.decryptHex(""))) return new byte[2];

        String keyToken = getString(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        return Base64.decode(keyToken, Base64.NO_WRAP);
    }
}
