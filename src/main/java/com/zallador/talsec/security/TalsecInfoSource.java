/*
 * Supplies device identifiers, any of which may be null; KeyStoreIntegrityCheck and ThreatInfoJson
 * read them.
 */
package com.zallador.talsec.security;

import androidx.annotation.Nullable;

public interface TalsecInfoSource {
    @Nullable
    String getAndroidId();
    @Nullable
    String getFingerprint();

    @Nullable
    String getMediaDrmId();
}
