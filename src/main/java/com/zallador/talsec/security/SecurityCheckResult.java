/*
 * Captures an id, token, payload, and the signing data read from an AppConfig.SigningInfo once, at
 * construction. AppInfoJsonBuilder reads its id, certificates, payload and token. The getters
 * return the stored arrays themselves.
 */
package com.zallador.talsec.security;

public class SecurityCheckResult {
    public final String id;
    public final String[] signingCertificates;
    public final String token;
    public final String[] packageNames;
    public final String[] alternativeStores;
    public final String payload;
    public final String packageName;

    /**
     * info.getPackageNames() must return non-null, because its length is read directly.
     * getAlternativeStores is called up to twice, and a null from it becomes an empty array.
     * Example: package names {"a","b"} give packageName "a", and an empty array gives null.
     */
    public SecurityCheckResult(String id, AppConfig.SigningInfo info, String token, String payload) {
        this.id = id;
        this.signingCertificates = info.getSigningCertificates();
        this.token = token;
        this.packageNames = info.getPackageNames();

        if (info.getAlternativeStores() == null)
            this.alternativeStores = new String[]{};
        else
            this.alternativeStores = info.getAlternativeStores();

        this.payload = payload;
        this.packageName = this.packageNames.length > 0 ? this.packageNames[0] : null;
    }

    public String[] getSigningCertificates() {
        return signingCertificates;
    }

    public String[] getPackageNames() {
        return packageNames;
    }

    public String[] getAlternativeStores() {
        return alternativeStores;
    }

    public String getPayload() {
        return payload;
    }

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getToken() {
        return token;
    }
}
