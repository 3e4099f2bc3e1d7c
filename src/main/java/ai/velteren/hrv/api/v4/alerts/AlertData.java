package ai.velteren.hrv.api.v4.alerts;

import java.util.Map;

/**
 * A base class for the data of alerts raised
 */
public abstract class AlertData {
    @AlertDomain
    private final int domain;
    private final int code;
    /**
     * Null when built with the two-argument constructor. A supplied map is stored by reference and
     * is not copied.
     */
    private final Map<String, Object> additionalInfo;

    public AlertData(@AlertDomain int domain, int code) {
        this.domain = domain;
        this.code = code;
        additionalInfo = null;
    }

    public AlertData(@AlertDomain int domain, int code, Map<String, Object> additionalInfo) {
        this.domain = domain;
        this.code = code;
        this.additionalInfo = additionalInfo;
    }

    /**
     * @return a map data containing additional information, or null if there's no information.
     */
    public Map<String, Object> getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * @return the error code set for this alert
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the domain of the alert
     */
    @AlertDomain
    public int getDomain() {
        return domain;
    }
}
