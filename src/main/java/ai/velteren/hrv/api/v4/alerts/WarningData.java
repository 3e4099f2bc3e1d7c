package ai.velteren.hrv.api.v4.alerts;

/**
 * The data object for warnings raised
 */
public class WarningData extends AlertData {
    /**
     * Uses the two-argument base constructor, so getAdditionalInfo is always null for warnings.
     */
    public WarningData(@AlertDomain int domain, int code) {
        super(domain, code);
    }
}
