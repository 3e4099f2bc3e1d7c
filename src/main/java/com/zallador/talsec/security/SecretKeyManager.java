/*
 * Symmetric-key version of the keystore manager. It generates the key bytes in process with
 * SecureRandom, wraps them as a SecretKeySpec, and imports them under the alias with KeyProtection
 * built from the config's purposes, block mode and padding, with no user authentication. A key is
 * tested by initialising a cipher for encryption. isHardwareBacked fetches the key, reads its
 * KeyInfo through a SecretKeyFactory, and checks purposes, size and algorithm against the config
 * before answering.
 */
package com.zallador.talsec.security;

import android.annotation.SuppressLint;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import androidx.annotation.NonNull;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyManager extends KeyStoreKeyManager {

    public static class SecretKeyConfig extends KeyStoreKeyConfig {
        /**
         * Measured in bytes: createEntry allocates this many random bytes, and validateKeyInfo
         * divides the reported bit size by 8. A keySize of 32 gives 256 bits, which KeyInfo
         * reports as 256, and 256 / 8 = 32 matches.
         */
        public final int keySize;
        public final int purposes;
        public final String blockMode;
        public final String encryptionPadding;

        public SecretKeyConfig(@NonNull String alias,
                        int keySize, @NonNull String algorithm,
                        int purposes, String blockMode, String encryptionPadding) {
            super(alias, algorithm);
            // Zero or negative sizes are refused here, before any key material is made.
            if (keySize <= 0) {
                throw new IllegalArgumentException(StringDecoder.decryptHex(""));
            }
            this.keySize = keySize;
            this.purposes = purposes;
            this.blockMode = blockMode;
            this.encryptionPadding = encryptionPadding;
        }

        public String getBlockMode() {
            return blockMode;
        }

        public int getKeySize() {
            return keySize;
        }

        public String getEncryptionPadding() {
            return encryptionPadding;
        }

        public int getPurposes() {
            return purposes;
        }
    }

    public final SecretKeyConfig secretKeyConfig;

    public SecretKeyManager(SecretKeyConfig config, KeyStore keyStore) {
        super(config, keyStore);
        this.secretKeyConfig = config;
    }

    @Override
    @NonNull
    public Key extractKey(KeyStore.Entry entry) {
        // getKey reaches this only after containsEntry has confirmed a SecretKeyEntry under the
        // alias, so the cast matches.
        KeyStore.SecretKeyEntry secretKeyEntry = ((KeyStore.SecretKeyEntry) entry);
        return secretKeyEntry.getSecretKey();
    }


    @Override
    public void initCipher(@NonNull Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(StringDecoder.decryptHex(""));
        // Only initialises; no data is encrypted, and any exception goes back to validateKey to be
        // mapped.
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }

    @NonNull
    @Override
    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.SecretKeyEntry.class;
    }

    @SuppressLint("WrongConstant")
    @Override
    @NonNull
    public KeyStore.ProtectionParameter createProtection(@NonNull Date now) {
        // User authentication is switched off, so use of the key does not depend on user
        // authentication.
        return new KeyProtection.Builder(secretKeyConfig.getPurposes())
                .setBlockModes(secretKeyConfig.getBlockMode())
                .setEncryptionPaddings(secretKeyConfig.getEncryptionPadding())
                .setUserAuthenticationRequired(false)
                .setUserAuthenticationValidityDurationSeconds(Integer.MAX_VALUE)
                .build();
    }

    @NonNull
    @Override
    public KeyStore.Entry createEntry(Date now) {
        byte[] keyData = new byte[secretKeyConfig.getKeySize()];
        new SecureRandom().nextBytes(keyData);
        SecretKey key = new SecretKeySpec(keyData, secretKeyConfig.getAlgorithm());
        return new KeyStore.SecretKeyEntry(key);
    }

    @Override
    public boolean isHardwareBacked() throws KeyOperationException {
        return getKeyInfo().isInsideSecureHardware();
    }

    public KeyInfo getKeyInfo() throws KeyOperationException {
        Key key = getKey();
        // The cast holds for keys from this manager, since extractKey returns a SecretKey.
        KeyInfo keyInfo = fetchKeyInfo((SecretKey) key);
        validateKeyInfo(key, keyInfo);
        return keyInfo;
    }

    public final KeyInfo fetchKeyInfo(@NonNull SecretKey secretKey) throws KeyOperationException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), StringDecoder.decryptHex(""));
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
            return keyInfo;
        } catch (InvalidKeySpecException e) {
            throw super.newGenericError(e);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e){
            throw super.newCryptoError(e);
        }
    }

    public final void validateKeyInfo(@NonNull Key key, @NonNull KeyInfo keyInfo) throws KeyOperationException{
        int purposes = keyInfo.getPurposes();
        int keySize = keyInfo.getKeySize() / 8;
        String algorithm = key.getAlgorithm();
        if (purposes != secretKeyConfig.getPurposes()
                || keySize != secretKeyConfig.getKeySize()
                || !secretKeyConfig.getAlgorithm().equals(algorithm)) {
            // Any mismatch uses -7779, the same code validateKey gives a permanently invalidated
            // key.
            throw new KeyOperationException(-7779, null);
        }
    }

}
