package com.zallador.talsec.security;

import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import java.security.KeyStore;

/**
 * Retrieves the security level of the key on devices running Android API 31+.
 * Verifies if the key exists and if it is hardware-backed by checking its security level.
 */

@RequiresApi(api = 31)
public class KeyStoreLevelApi31 extends KeyStoreEntryCheck {
    /**
     * Constructs a KeyStoreLevelApi31 instance with the specified secret key configuration and key store.
     *
     * @param spec details of the secret key
     * @param keyStore the key store that holds the secret key
     */
    public KeyStoreLevelApi31(SecretKeyManager.SecretKeyConfig spec, KeyStore keyStore) {
        super(spec, keyStore);
    }

    /**
     * Returns true if the key is hardware-backed, false otherwise.
     *
     * @return true if the key is hardware-backed, false otherwise.
     * @throws KeyOperationException if the key information cannot be retrieved.
     */
    @Override
    public boolean isHardwareBacked() throws KeyOperationException {
        int securityLevel = super.getKeyInfo().getSecurityLevel();
        return securityLevel == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE
                || securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                || securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX;
    }

    /**
     * Retrieves whether the key exists in the keystore.
     *
     * @return true if the key exists, false otherwise.
     * @throws KeyOperationException if the key existence check cannot be performed.
     */
    @Override
    public boolean exists() throws KeyOperationException {
        return existsOrThrow();
    }
}
