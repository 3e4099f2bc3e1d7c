/*
 * Stores strings in preferences under digests of their keys. The constructor opens the store
 * through PrefsHelper with a decoded name and keyNames, deletes a marker file if one exists, and
 * removes one entry under its hashed key. putString always writes under the hashed key. getString
 * tries the hashed key first and falls back to the plain key, so values stored earlier under plain
 * keys stay readable. hasKey delegates to getString, so it follows the same two-step lookup.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import kotlin.text.Charsets;

/**
 * Storage with hashed keys.
 */
public class HashedStorage extends PrefsHelper {
    public static final String storeName = StringDecoder.decryptHex("");
    public static final String keyHash = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    /**
     * Handed to the PrefsHelper constructor together with the store name. Each entry is decoded
     * once, when the class is initialized.
     */
    public static final String[] keyNames = {

            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
            StringDecoder.xorDecode(StringDecoder.hexToBytes(""))
    };

    /**
     * Opens the storage, deletes a legacy file and removes an obsolete hashed key.
     *
     * @param context A context.
     */
    public HashedStorage(Context context) {
        super(context, StringDecoder.decryptHex(""), keyNames);
        deleteLegacyFile(context);
        // The obsolete entry is removed by its hashed name, which matches how putString stores
        // keys.
        removeKey(hashKey(StringDecoder.decryptHex("")));
    }

    /**
     * Digests the key's UTF-8 bytes with the algorithm named by a decoded string, then
     * Base64-encodes the digest without line breaks. Any exception, such as an unknown algorithm,
     * returns the input unchanged, so the key is then used in plain form. A null str throws inside
     * the try and so also returns null.
     */
    public static String hashKey(@NonNull final String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance(StringDecoder.decryptHex(""));
            byte[] hash = digest.digest(str.getBytes(Charsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception ignored) {
        }
        return str;
    }

    public final void deleteLegacyFile(Context context) {
        try {
            // The path is the parent of the files directory, then PrefsHelper.MARKER_DIR, then two
            // decoded parts joined with no separator added. Any separator has to come from those
            // parts.
            File markerFile = new File(context.getFilesDir().getParent() + PrefsHelper.MARKER_DIR + StringDecoder.decryptHex("") + StringDecoder.decryptHex(""));

            // Any failure here is caught, so a missing or undeletable file does not stop the
            // storage from opening.
            if (markerFile.exists())
                Files.delete(markerFile.toPath());
        } catch (Exception e) {
            new KeyOperationException(-7774, StringDecoder.decryptHex(""), e);
        }
    }

    /**
     * Only the hashed key is written. An older entry under the plain key stays in the store, but
     * getString no longer reaches it once the hashed entry exists.
     */
    @Override
    public void putString(String key, String value) {
        super.putString(hashKey(key), value);
    }

    /**
     * A key counts as present when either its hashed or its plain form yields a non-null string.
     */
    @Override
    public boolean hasKey(String key) {
        return getString(key) != null;
    }

    /**
     * Retrieves a string from SharedPreferences. First tries the hashed key,
     * then falls back to the plain key.
     *
     * @param key A key to retrieve.
     * @return The stored string.
     */
    @Override
    public String getString(String key) {
        // Example: after putString("k", v), prefs contains hashKey("k"), so v is returned. A value
        // stored earlier under plain "k" is read only when no hashed entry exists. If hashing
        // failed, both lookups use the same key.
        String hashedKey = hashKey(key);
        return prefs.contains(hashedKey) ? super.getString(hashedKey) : super.getString(key);
    }
}
