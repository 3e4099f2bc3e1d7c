/*
 * Holds a license key and an optional product id. The one-argument constructor leaves productId
 * null, so getProductId returns null unless the two-argument form was used.
 */
package ai.velteren.hrv.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LicenseData {
    private String licenseKey;
    private String productId;

    public LicenseData(@NonNull String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public LicenseData(@NonNull String licenseKey, @Nullable String productId) {
        this.licenseKey = licenseKey;
        this.productId = productId;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getProductId() {
        return productId;
    }
}
