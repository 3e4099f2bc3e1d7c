/*
 * A single check that a caller runs before starting a session.
 */
package ai.velteren.hrv.session.api;

public interface SessionPrerequisites {
    /**
     * @return 0 when a session may start, else the code of the unmet prerequisite
     */
    int verify();
}
