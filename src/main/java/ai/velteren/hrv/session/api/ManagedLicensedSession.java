package ai.velteren.hrv.session.api;

/**
 * A managed session whose measuring refreshes the license.
 */
public interface ManagedLicensedSession extends ManagedSession {
}
