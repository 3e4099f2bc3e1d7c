/*
 * Records the helper's isSecure result and whether the stored key was permanently invalidated.
 * runCheck first saves isSecure as flag two, then gets a key manager from KeyStoreFactory and
 * probes its key. When isSecure is false, flag one is cleared without any probe. An invalidated
 * key (code -7779) is deleted and recreated, and flag one records that an invalidation was seen.
 * Every other KeyOperationException is dropped.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public final class KeyValidationCheck extends AbstractFlagCheck {

    public final KeyguardSecurityHelper keySupport;

    public KeyValidationCheck(KeyguardSecurityHelper keySupport, BitFlags prefs, ConfigHolder settings) {
        super(prefs, settings);
        this.keySupport = keySupport;
    }

    @Override
    public boolean isStartupCheck() {
        return false;
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }

    @Override
    public void runCheck(Context context) {
        updateStatus();
        try {
            // If the factory throws, checkKey is skipped and flag one keeps its earlier value.
            checkKey(KeyStoreFactory.create());
        } catch (KeyOperationException e) {
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void checkKey(@NonNull KeyOperations keyManager) {
        if (!keySupport.isSecure()) {
            saveFlagOne(false);
            return;
        }
        boolean keyInvalidated = false;
        try {
            keyInvalidated = probeKey(keyManager);
            if (keyInvalidated) {
                refreshKey(keyManager);
            }
        } catch (KeyOperationException e) {
        }
        // Saved even when the refresh failed. A probe error other than -7779 leaves keyInvalidated
        // false.
        saveFlagOne(keyInvalidated);
    }

    public final boolean probeKey(KeyOperations keyManager) throws KeyOperationException {
        try {
            keyManager.getKey();
            return false;
        } catch (KeyOperationException e) {
            if (e.getErrorCode() != -7779) {
                throw e;
            }
            // key is invalid
            return true;
        }
    }

    public final boolean isKeyUsable(KeyOperations keyManager) throws KeyOperationException {
        return keyManager.exists();
    }

    public void updateStatus() {
        saveFlagTwo(keySupport.isSecure());
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void refreshKey(KeyOperations manager) throws KeyOperationException {
        // Both branches end in cleanupKey, which creates the key only if exists now reports none.
        if (manager.exists()) {
            manager.delete();
            cleanupKey(manager);
        } else {
            cleanupKey(manager);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void cleanupKey(@NonNull KeyOperations keyManager) {
        try {
            if (!keyManager.exists()) {
                keyManager.create();
            }
        } catch (KeyOperationException e) {
        }
    }

}
