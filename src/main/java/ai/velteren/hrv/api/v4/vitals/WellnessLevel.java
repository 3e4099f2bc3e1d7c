/*
 * Wellness levels in declaration order: fromInt(1) gives LOW, and any index outside 0 to 3 yields
 * UNKNOWN.
 */
package ai.velteren.hrv.api.v4.vitals;

public enum WellnessLevel {
    UNKNOWN,
    LOW,
    MEDIUM,
    HIGH;

    public static WellnessLevel fromInt(int index) {
        try {
            return values()[index];
        } catch (IndexOutOfBoundsException ignored) {
        }
        return WellnessLevel.UNKNOWN;
    }
}
