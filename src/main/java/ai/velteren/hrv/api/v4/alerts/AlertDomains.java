/*
 * Domain base values for alerts, spaced 1000 apart from DEVICE at 0 up to INITIALIZATION at 7000,
 * each annotated @AlertDomain to match the domain parameter of AlertData.
 */
package ai.velteren.hrv.api.v4.alerts;

public abstract class AlertDomains {
    @AlertDomain
    public static final int DEVICE = 0;
    @AlertDomain
    public static final int CAMERA = 1000;
    @AlertDomain
    public static final int LICENSE = 2000;
    @AlertDomain
    public static final int MEASUREMENT = 3000;
    @AlertDomain
    public static final int VITAL_SIGNS = 4000;
    @AlertDomain
    public static final int RECORDER = 5000;
    @AlertDomain
    public static final int SESSION = 6000;
    @AlertDomain
    public static final int INITIALIZATION = 7000;
}
