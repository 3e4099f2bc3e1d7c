/*
 * Holds the app's expected identity as public final fields that the getters also return.
 */
package com.zallador.talsec_security.security.api;

/**
 * What the app expects of itself: its package name, signing certificate hashes (Base64 SHA-256) and the stores
 * besides the default ones that may install it; isProd chooses the production settings.
 */
public class TalsecConfig {
    public final String expectedPackageName;
    public final String[] expectedSigningCertificateHashes;
    public final String[] supportedAlternativeStores;
    /**
     * The field is public alongside its getter, so callers can read prod or isProd() alike.
     */
    public final boolean prod;

    public TalsecConfig(String expectedPackageName, String[] expectedSigningCertificateHashes,
                        String[] supportedAlternativeStores, boolean prod) {
        this.expectedPackageName = expectedPackageName;
        // The arrays are stored as given and the getters return them as they are, so later changes
        // the caller makes to them show through here.
        this.expectedSigningCertificateHashes = expectedSigningCertificateHashes;
        this.supportedAlternativeStores = supportedAlternativeStores;
        this.prod = prod;
    }

    public String getExpectedPackageName() {
        return expectedPackageName;
    }

    public String[] getExpectedSigningCertificateHashes() {
        return expectedSigningCertificateHashes;
    }

    public String[] getSupportedAlternativeStores() {
        return supportedAlternativeStores;
    }

    public boolean isProd() {
        return prod;
    }
}
