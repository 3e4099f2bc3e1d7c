package com.zallador.talsec.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class KeyStoreEntryCheck extends SecretKeyManager {
    public final KeyStoreKeyManager.KeyStoreKeyConfig aliasSource;
    public final KeyStore keyStore2;

    public KeyStoreEntryCheck(final SecretKeyManager.SecretKeyConfig keyMaterialSource, final KeyStore keyStore) {
        super(keyMaterialSource, keyStore);
        this.aliasSource = keyMaterialSource;
        this.keyStore2 = keyStore;
    }

    // The alias must exist and its entry must be of the expected entry class.
    @Override
    public boolean containsEntry() throws KeyStoreException {
        if (!keyStore2.containsAlias(aliasSource.getAlias())) {
            return false;
        }
        try {
            var entry = keyStore2.getEntry(aliasSource.getAlias(), null);
            return entry.getClass() == getEntryClass();
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw new KeyStoreException(StringDecoder.decryptHex(""));
        }
    }
}
