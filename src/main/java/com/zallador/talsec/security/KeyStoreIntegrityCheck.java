/*
 * Detects a changed device identifier and a broken key store key pair, and reports through the
 * SettingsCheck base. buildResult combines two probes. hasStateChanged compares the current
 * Android ID with a saved string. checkKeyStore tests that a public key saved in PublicKeyStorage
 * still encrypts data that the store's private key decrypts, and regenerates the pair when needed.
 * Both probes share PublicKeyStorage and log evidence through addEvent; measure wraps the whole
 * build before reportResult.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Verifies that the stored public key still works with the key store's private key entry
 * and that a stored value has not changed.
 */
public class KeyStoreIntegrityCheck extends SettingsCheck {

    public static final String TAG_KEYSTORE_ALIAS = StringDecoder.decryptHex("");
    public static final String TAG_KEY_PREFIX = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));
    public static final String TAG_CHECK_PREFIX = StringDecoder.xorDecode(StringDecoder.hexToBytes(""));


    /**
     * Holds both the saved public key and the saved identifier string; each check instance creates
     * its own from the context.
     */
    public final PublicKeyStorage keyStorage;
    public final TalsecInfoSource deviceIds;

    public KeyStoreIntegrityCheck(SecurityEngine engine, ConfigHolder broadcaster,
                                  Context context, TalsecInfoSource deviceIds) {
        super(engine, broadcaster);
        this.keyStorage = new PublicKeyStorage(context);
        this.deviceIds = deviceIds;
    }

    @Override
    public void runCheck(Context context) {
        runKeyStoreCheck(context);
    }

    /**
     * The CheckResult produced inside measure goes to the base class's reportResult.
     */
    public void runKeyStoreCheck(Context context) {
        super.reportResult(measure(() -> buildResult(context)));
    }

    @Override
    public boolean isSynchronous() {return false;}


    /**
     * hasStateChanged runs before checkKeyStore, so any identifier save happens before key
     * generation. All three values are "good" flags. For example, a key store result of
     * (invalid=true, missing=false) gives keyValid=false and keyPresent=true.
     */
    private CheckResult buildResult(Context context) {
        boolean stateUnchanged = !hasStateChanged();
        KeyStoreCheckResult result = checkKeyStore(context);
        boolean keyValid = !KeyStoreCheckResult.isKeyInvalid(result);
        boolean keyPresent = !KeyStoreCheckResult.isKeyMissing(result);
        return new CheckResult(stateUnchanged, keyValid, keyPresent);
    }

    /**
     * Returns one of three outcomes. (false,true) means a public key is saved but the alias is
     * absent; this is returned after logging and regenerating. (true,false) means the saved key
     * and the private entry fail the round trip. (false,false) covers everything else: no saved
     * key, an entry that is not a private key entry, a passing round trip, and any exception.
     */
    public final KeyStoreCheckResult checkKeyStore(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(StringDecoder.decryptHex(""));
            // Loading with no input stream initialises the store, and this must happen before any
            // alias lookup.
            keyStore.load(null);

            PublicKey prevKey = keyStorage.loadPublicKey();
            if (prevKey != null) {
                if (!keyStore.containsAlias(StringDecoder.xorDecode(StringDecoder.hexToBytes("")))) {
                    addEvent(StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
                            StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
                    // Rebuilding here leaves a saved key and an entry for the next run to compare,
                    // while this run reports the key as missing.
                    regenerateKeyPair(keyStore, context);
                    return new KeyStoreCheckResult(false, true);
                }

                // A null here (no entry, or an entry of another type) skips the round trip and
                // falls through to regeneration below.
                KeyStore.PrivateKeyEntry entry = findPrivateKeyEntry(keyStore);

                if (entry != null) {
                    // Fresh random plaintext is used on each call; the test passes only when
                    // decryption gives back exactly this string.
                    boolean isWorking = verifyRoundTrip(prevKey, entry, UUID.randomUUID().toString());
                    if (!isWorking) {
                        addEvent(StringDecoder.xorDecode(StringDecoder.hexToBytes("")), StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
                        return new KeyStoreCheckResult(true, false);
                    }
                    return new KeyStoreCheckResult(false, false);
                }
            }
            // Reached when no public key was saved or no usable private entry exists; both cases
            // report as healthy.
            regenerateKeyPair(keyStore, context);
            return new KeyStoreCheckResult(false, false);
        } catch (Exception ignored) {
            return new KeyStoreCheckResult(false, false);
        }
    }

    /**
     * Every exception is swallowed, and any entry that is not a PrivateKeyEntry becomes null, so
     * callers only need a null check. The null protection parameter reads the entry without a
     * password.
     */
    public final KeyStore.PrivateKeyEntry findPrivateKeyEntry(KeyStore keyStore) {
        try {
            KeyStore.Entry entry = keyStore.getEntry(StringDecoder.decryptHex(""), null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Deletes any existing entry first, then generates a 2048-bit pair for encrypt and decrypt
     * with no user authentication. The public half is saved only if the alias exists afterwards;
     * otherwise the previously saved key stays. Failures are silent, leaving the store and the
     * saved key as they were when the failure happened.
     */
    public final void regenerateKeyPair(KeyStore keyStore, Context context) {
        try {
            if(keyStore.containsAlias(StringDecoder.decryptHex(""))) {
                keyStore.deleteEntry(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            }
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
                    StringDecoder.xorDecode(StringDecoder.hexToBytes(""))
            );

            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    StringDecoder.xorDecode(StringDecoder.hexToBytes("")),
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setKeySize(2048)
                    .setEncryptionPaddings(StringDecoder.xorDecode(StringDecoder.hexToBytes("")))
                    .setUserAuthenticationRequired(false)
                    .build();

            kpg.initialize(spec);
            PublicKey newKey = kpg.generateKeyPair().getPublic();

            if(keyStore.containsAlias(StringDecoder.xorDecode(StringDecoder.hexToBytes("")))) {
                keyStorage.savePublicKey(newKey);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Encrypts with the saved public key and decrypts with the store's private key. It returns
     * false only when both steps succeed but the text differs. Any exception makes it return true.
     */
    public final boolean verifyRoundTrip(PublicKey prevKey, KeyStore.PrivateKeyEntry entry,
                                         String originalData) {
        try {
            Cipher encryptCipher = Cipher.getInstance(StringDecoder.decryptHex(""));
            encryptCipher.init(Cipher.ENCRYPT_MODE, prevKey);
            byte[] cipherText = encryptCipher.doFinal(
                    originalData.getBytes(StandardCharsets.UTF_8));

            Cipher decryptCipher = Cipher.getInstance(StringDecoder.xorDecode(StringDecoder.hexToBytes("")));
            decryptCipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
            byte[] plain = decryptCipher.doFinal(cipherText);

            return originalData.equals(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception ignore) {
            return true;
        }
    }

    /**
     * Returns true only when keyStorage.hasKey() is true and the loaded string differs from the
     * current ID; a null loaded string also counts as different, and both values are logged. A
     * null current ID returns false without touching storage. When hasKey() is false, the current
     * ID is saved and false is returned.
     */
    public final boolean hasStateChanged() {
        String current = deviceIds.getAndroidId();
        if (current == null) {
            return false;
        }
        if (keyStorage.hasKey()) {
            String prev = keyStorage.loadString();
            if (!current.equals(prev)) {
                addEvent(StringDecoder.decryptHex(""), StringDecoder.xorDecode(StringDecoder.hexToBytes("")) + prev + StringDecoder.xorDecode(StringDecoder.hexToBytes("")) + current);
                return true;
            }

        } else {
            keyStorage.saveString(current);
        }
        return false;
    }

    @Override
    public boolean isStartupCheck() {return false;}

    /**
     * Value pair built by checkKeyStore, read by buildResult through the static accessors. In
     * every instance checkKeyStore builds, at most one of the two fields is true.
     */
    public static class KeyStoreCheckResult {
        public final boolean keyInvalid;
        public final boolean keyMissing;

        public KeyStoreCheckResult(boolean keyInvalid, boolean keyMissing) {
            this.keyInvalid = keyInvalid;
            this.keyMissing = keyMissing;
        }

        public static boolean isKeyInvalid(KeyStoreCheckResult r)  {
            return r.keyInvalid;
        }

        public static boolean isKeyMissing(KeyStoreCheckResult r)  {
            return r.keyMissing;
        }
    }
}
