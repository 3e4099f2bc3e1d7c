package ai.velteren.hrv.api.v4.alerts;

/**
 * The data object for errors raised
 */
public class ErrorData extends AlertData {
    /**
     * Uses the two-argument base constructor, so getAdditionalInfo is always null for errors.
     */
    public ErrorData(@AlertDomain int domain, int code) {
        super(domain, code);
    }
}
