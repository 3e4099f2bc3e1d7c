package ai.velteren.hrv.api;

import ai.velteren.hrv.api.v4.alerts.AlertDomain;

/**
 * Allows clients to understand the cause of the exception
 */
@SuppressWarnings("unused")
public class HealthMonitorException extends RuntimeException {

    /**
     * The annotation is only a lint-time restriction. Any int is accepted at runtime.
     */
    @AlertDomain
    private final int domain;

    /**
     * Expected to be one of the HealthMonitorCodes values, but this is not enforced.
     */
    private final int errorCode;

    /**
     * An exception without a message
     *
     * @param domain    The module that originated the exception
     * @param errorCode The code representing the specific error
     */
    public HealthMonitorException(@AlertDomain int domain, int errorCode) {
        this.domain = domain;
        this.errorCode = errorCode;
    }

    /**
     * An exception with a message
     *
     * @param domain    The module that originated the exception
     * @param errorCode The code representing the specific error
     * @param s         The content describing the thrown exception
     */
    public HealthMonitorException(@AlertDomain int domain, int errorCode, String s) {
        super(s);
        this.domain = domain;
        this.errorCode = errorCode;
    }

    /**
     * Retrieves the domain of the initiated exception
     *
     * @return single Domain value
     */
    @AlertDomain
    public int getDomain() {
        return domain;
    }

    /**
     * retrieves the errorCode attached to this error.
     *
     * @return Error code
     */
    public int getErrorCode() {
        return errorCode;
    }
}
