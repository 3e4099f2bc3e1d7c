/*
 * Checks whether a KeyStore already holds an entry of the expected class for the configured alias,
 * reusing the config and store that are also handed to SecretKeyManager.
 */
package com.zallador.talsec.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class KeyStoreEntryCheck extends SecretKeyManager {
    public final KeyStoreKeyManager.KeyStoreKeyConfig keyConfig;
    public final KeyStore entryStore;

    public KeyStoreEntryCheck(final SecretKeyManager.SecretKeyConfig config, final KeyStore keyStore) {
        super(config, keyStore);
        this.keyConfig = config;
        this.entryStore = keyStore;
    }

    // The alias must exist and its entry must be of the expected entry class.
    @Override
    public boolean containsEntry() throws KeyStoreException {
        // The alias test must come first, because getEntry returns null for an unknown alias and
        // entry.getClass() would then throw.
        if (!entryStore.containsAlias(keyConfig.getAlias())) {
            return false;
        }
        try {
            var entry = entryStore.getEntry(keyConfig.getAlias(), null);
            // == demands the exact class, so an entry whose class is a subclass of getEntryClass()
            // does not count.
            return entry.getClass() == getEntryClass();
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new KeyStoreException(StringDecoder.decryptHex(""));
        }
    }
}
