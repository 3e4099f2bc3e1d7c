/*
 * Adds explicit torch on and torch off calls to a licensed managed session.
 */
package ai.velteren.hrv.session.api;

/**
 * A licensed session with manual torch control.
 */
public interface DeveloperSession extends ManagedLicensedSession {
    void torchOn();

    void torchOff();
}
