/*
 * Persists a public key and a plain string in HashedStorage; the key is kept as Base64 of its
 * encoded X.509 form. KeyStoreIntegrityCheck uses it to remember the key it generated and a device
 * identifier between runs. loadPublicKey rebuilds the key from the stored bytes with a KeyFactory.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyStorage {
    public static final String TAG_KEY_ALIAS = StringDecoder.decryptHex("");
    public static final String TAG_KEY_VALUE = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));

    public final HashedStorage preferences;

    public PublicKeyStorage(Context context) {
        this.preferences = new HashedStorage(context);
    }

    public void saveString(@NonNull String value) {
        preferences.putString(StringDecoder.decryptHex(""), value);
    }

    /**
     * NO_WRAP keeps the Base64 on one line, and loadPublicKey decodes it with the same flag.
     */
    public void savePublicKey(@NonNull PublicKey publicKey) {
        String base64Key = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        preferences.putString(StringDecoder.decryptHex(""), base64Key);
    }

    /**
     * Returns null when no entry is stored or the bytes do not form a valid key for the factory's
     * algorithm. The Base64 decode sits outside the try block, so malformed Base64 is not turned
     * into null.
     */
    public PublicKey loadPublicKey() {
        if (!preferences.hasKey(StringDecoder.decryptHex(""))) {
            return null;
        }
        String base64Key = preferences.getString(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
        byte[] keyBytes = Base64.decode(base64Key, Base64.NO_WRAP);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when no entry is present, otherwise the stored value as it is.
     */
    public String loadString() {
        if (!preferences.hasKey(StringDecoder.decryptHex(""))) {
            return null;
        }
        return preferences.getString(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
    }

    /**
     * Checks for an entry without reading it. KeyStoreIntegrityCheck uses the answer to choose
     * between saving the current ID and comparing against the stored string.
     */
    public boolean hasKey() {
        return preferences.hasKey(StringDecoder.decryptHex(""));
    }
}
