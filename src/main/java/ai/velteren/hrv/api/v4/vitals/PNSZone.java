/*
 * Zones in declaration order: fromInt(2) gives NORMAL, while -1 or 4 falls outside values() and
 * yields UNKNOWN.
 */
package ai.velteren.hrv.api.v4.vitals;

public enum PNSZone {
    UNKNOWN,
    LOW,
    NORMAL,
    HIGH;

    public static PNSZone fromInt(int index) {
        try {
            return values()[index];
        } catch (IndexOutOfBoundsException ignored) {
        }
        return UNKNOWN;
    }
}
