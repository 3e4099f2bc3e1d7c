/*
 * Manages one KeyStore entry named by the config alias. Subclasses supply how the entry and its
 * protection are built, how a key is pulled from it, which entry class counts, and how a cipher is
 * initialised to test the key. The keystore's provider must be named PROVIDER_NAME or construction
 * fails. create builds and stores an entry; getKey confirms the entry exists with the right type,
 * loads it, extracts the key and test-initialises a cipher with it. Failures surface as
 * KeyOperationException codes: -7778 missing entry, -7773 missing algorithm or padding, -7779
 * invalidated key, and -7772 other store errors.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

public abstract class KeyStoreKeyManager implements KeyOperations {

    public static class KeyStoreKeyConfig {
        public final String alias;
        public final String algorithm;

        public KeyStoreKeyConfig(@NonNull String alias, @NonNull String algorithm) {
            this.alias = alias;
            this.algorithm = algorithm;
        }

        @NonNull
        public String getAlgorithm() {
            return algorithm;
        }

        @NonNull
        public String getAlias() {
            return alias;
        }
    }

    public static final String PROVIDER_NAME = StringDecoder.decryptHex("");

    public final KeyStore keyStore;
    public final KeyStoreKeyConfig config;

    /**
     * The provider is matched by exact name, so a keystore from any other provider throws
     * IllegalArgumentException here.
     */
    public KeyStoreKeyManager(@NonNull KeyStoreKeyConfig config, @NonNull KeyStore keystore) {
        this.config = config;
        if (isValidProvider(keystore)) {
            this.keyStore = keystore;
        } else {
            throw new IllegalArgumentException(StringDecoder.decryptHex(""));
        }
    }

    @Override
    public void create() throws KeyOperationException {
        // One timestamp is shared by entry and protection, so both see the same creation time.
        Date now = new Date();
        KeyStore.Entry entry = createEntry(now);
        KeyStore.ProtectionParameter protection = createProtection(now);
        storeEntry(entry, protection);
    }

    @Override
    public boolean exists() throws KeyOperationException {
        return existsOrThrow();
    }

    @Override
    public void delete() throws KeyOperationException {
        try {
            deleteEntry();
        } catch (KeyStoreException e) {
            throw newError(StringDecoder.decryptHex(""), e);
        }
    }

    @Override
    @NonNull
    public Key getKey() throws KeyOperationException {
        // An alias that is absent and an alias holding a different entry class both yield -7778
        // with no cause.
        if (!existsOrThrow()) {
            throw newGenericError(null);
        }
        KeyStore.Entry entry = loadEntry();
        Key key = extractKey(entry);
        validateKey(key);
        return key;
    }

    /**
     * A UserNotAuthenticatedException is swallowed, so getKey still returns a key that needs
     * authentication before use. A permanently invalidated key becomes -7779, which
     * KeyValidationCheck takes as its cue to recreate the key, and any other InvalidKeyException
     * becomes -7772.
     */
    public final void validateKey(@NonNull Key key) throws KeyOperationException {
        try {
            initCipher(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw newCryptoError(e);
        } catch (InvalidKeyException e) {
            if (e instanceof UserNotAuthenticatedException) {
                // ignored
            } else if (e instanceof KeyPermanentlyInvalidatedException) {
                throw newInvalidKeyError();
            } else {
                throw newError(StringDecoder.decryptHex(""), e);
            }
        }
    }

    @NonNull
    public abstract KeyStore.Entry createEntry(Date now) throws KeyOperationException;

    @NonNull
    public abstract KeyStore.ProtectionParameter createProtection(@NonNull Date now);

    @NonNull
    public abstract Key extractKey(KeyStore.Entry entry);

    public abstract void initCipher(@NonNull Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException;

    @NonNull
    public KeyStore.Entry loadEntry() throws KeyOperationException {
        try {
            return fetchEntry();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            throw newError(StringDecoder.decryptHex(""), e);
        }
    }

    @NonNull
    public KeyStore.Entry fetchEntry() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, KeyOperationException {
        // No protection parameter is passed. The -7778 thrown for a null entry passes through
        // loadEntry untouched, because that catch covers only the three KeyStore exceptions.
        KeyStore.Entry entry = keyStore.getEntry(config.getAlias(), null);
        if (entry == null) {
            throw newGenericError(null);
        }
        return entry;
    }

    @NonNull
    public KeyOperationException newGenericError(@Nullable Exception cause) {
        return new KeyOperationException(-7778, StringDecoder.decryptHex(""), cause);
    }

    @NonNull
    public KeyOperationException newCryptoError(@Nullable Exception cause) {
        return new KeyOperationException(-7773, StringDecoder.decryptHex(""), cause);
    }

    @NonNull
    public KeyOperationException newInvalidKeyError() {
        return new KeyOperationException(-7779, null);
    }

    @NonNull
    public final KeyOperationException newError(@Nullable String message, @Nullable Exception cause) {
        return new KeyOperationException(-7772, message, cause);
    }

    /**
     * Replaces any entry already under the alias; a KeyStoreException becomes -7772.
     */
    public final void storeEntry(@NonNull KeyStore.Entry entry, @Nullable KeyStore.ProtectionParameter protection) throws KeyOperationException {
        try {
            keyStore.setEntry(config.getAlias(), entry, protection);
        } catch (KeyStoreException e) {
            throw newError(StringDecoder.decryptHex(""), e);
        }
    }

    public final boolean existsOrThrow() throws KeyOperationException {
        try {
            return containsEntry();
        } catch (KeyStoreException e) {
            throw newError(StringDecoder.decryptHex(""), e);
        }
    }

    /**
     * Both tests must pass, so an alias holding an entry of another type reads as not existing.
     */
    public boolean containsEntry() throws KeyStoreException {
        boolean aliasMatches = keyStore.containsAlias(config.getAlias());
        boolean typeMatches = keyStore.entryInstanceOf(config.getAlias(), getEntryClass());
        return aliasMatches && typeMatches;
    }

    @NonNull
    public abstract Class<? extends KeyStore.Entry> getEntryClass();

    public final void deleteEntry() throws KeyStoreException {
        keyStore.deleteEntry(config.getAlias());
    }

    /**
     * Compares with equals against PROVIDER_NAME, so the match is exact and case-sensitive.
     */
    public final boolean isValidProvider(@NonNull KeyStore keyStore) {
        String providerName = keyStore.getProvider().getName();
        return PROVIDER_NAME.equals(providerName);
    }



}
