package com.zallador.talsec.security;

import android.os.Build;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Loads the platform key store and creates key operations for a secret key, choosing the implementation based on
 * the API level.
 */

public class KeyStoreFactory {
    public static final String KEYSTORE_TYPE = StringDecoder.decryptHex("");
    public static final String DEFAULT_ALIAS = StringDecoder.decryptHex(StringDecoder.xorDecode(""));
    public static final int KEY_SIZE = 16;

    /**
     * Creates a KeyOperations instance with a secure keystore initialized using platform-specific configuration.
     *
     * @return a KeyOperations instance supporting credential handling and key management in the secure keystore.
     * @throws KeyOperationException if the keystore operations fail.
     */
    @NonNull
    public static KeyOperations create() throws KeyOperationException {
        KeyStore store = loadKeyStore();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return createApi31Store(StringDecoder.decryptHex(""), store);
        }
        return createApi28Store(StringDecoder.decryptHex(""), store);
    }

    /**
     * Creates a key store operations instance with the specified alias and key store.
     *
     * @param alias        the alias for the secret key
     * @param keyStore     the key store instance
     * @return the key store operations for managing the secret key
     */
    @NonNull
    public static KeyOperations createStore(@NonNull String alias, @NonNull KeyStore keyStore) {
        return new SecretKeyManager(buildSpec(alias), keyStore);
    }

    /**
     * Builds the secret key configuration for the given alias.
     *
     * @param alias the alias to assign for the secret key in the keystore
     * @return the secret key configuration
     */
    @NonNull
    public static SecretKeyManager.SecretKeyConfig buildSpec(@NonNull String alias) {
        return new SecretKeyManager.SecretKeyConfig(alias, KEY_SIZE, StringDecoder.decryptHex(""), KeyProperties.PURPOSE_ENCRYPT, StringDecoder.decryptHex(StringDecoder.xorDecode("")), StringDecoder.decryptHex(StringDecoder.xorDecode("")));
    }

    @NonNull
    @RequiresApi(api = 28)
    public static KeyOperations createApi28Store(@NonNull String alias, @NonNull KeyStore keyStore) {
        SecretKeyManager.SecretKeyConfig spec = buildSpec(alias);
        return new KeyStoreEntryCheck(spec, keyStore);
    }

    @NonNull
    public static KeyStore loadKeyStore() throws KeyOperationException {
            try {
                KeyStore keyStore = KeyStore.getInstance(StringDecoder.decryptHex(""));
                keyStore.load(null);
                return keyStore;
            } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
                throw new KeyOperationException(-7772, StringDecoder.decryptHex(""), e);
            }
    }

    @NonNull
    @RequiresApi(api = 31)
    public static KeyOperations createApi31Store(@NonNull String alias, @NonNull KeyStore keyStore) {
        return new KeyStoreLevelApi31(buildSpec(alias), keyStore);
    }

}
