/*
 * Holds an optional time offset, where the constructor's sentinel -1 is stored as null, meaning
 * the offset is absent.
 */
package ai.velteren.hrv.session;

public class SessionRuntimeConfigurations {
    private Double nistTimeDiff = null;

    public SessionRuntimeConfigurations() {}

    public SessionRuntimeConfigurations(double nistTimeDiff) {
        this.nistTimeDiff = (nistTimeDiff == -1) ? null : nistTimeDiff;
    }

    public Double getNistTimeDiff() {
        return nistTimeDiff;
    }
}
