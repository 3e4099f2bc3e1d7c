/*
 * Thin wrapper over the platform KeyguardManager for asking whether the device is protected by a
 * lock. create returns null when the service is unavailable, so callers must check for null.
 * isSecure delegates to the device-level query, which is annotated for API 23 and above.
 * isKeyguardSecure calls the keyguard-only query directly.
 */
package com.zallador.talsec.security;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class KeyguardSecurityHelper {

    public final KeyguardManager keyguardManager;

    public KeyguardSecurityHelper(@NonNull KeyguardManager manager) {
        this.keyguardManager = manager;
    }

    @Nullable
    public static KeyguardSecurityHelper create(Context context) {
        KeyguardManager manager = context.getSystemService(KeyguardManager.class);
        return manager != null ? new KeyguardSecurityHelper(manager) : null;
    }

    public boolean isSecure() {
        return isDeviceSecure();
    }

    public final boolean isKeyguardSecure() {
        return keyguardManager.isKeyguardSecure();
    }

    @RequiresApi(api = 23)
    public final boolean isDeviceSecure() {
        return keyguardManager.isDeviceSecure();
    }
}
