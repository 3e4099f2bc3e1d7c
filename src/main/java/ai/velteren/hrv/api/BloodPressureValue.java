package ai.velteren.hrv.api;

/**
 * Systolic and Diastolic components of measured Blood Pressure
 */
public class BloodPressureValue {
    /**
     * Plain immutable pair. The constructor takes systolic first and checks no range or ordering
     * between the two values.
     */
    private final int diastolic;
    private final int systolic;

    /**
     * Create a composite Blood Pressure value with systolic and diastolic components
     *
     * @param systolic  measured systolic
     * @param diastolic measured diastolic
     */
    public BloodPressureValue(int systolic, int diastolic) {
        this.systolic = systolic;
        this.diastolic = diastolic;
    }

    /**
     * Get diastolic component
     *
     * @return Diastolic
     */
    public int getDiastolic() {
        return diastolic;
    }

    /**
     * Get systolic component
     *
     * @return Systolic
     */
    public int getSystolic() {
        return systolic;
    }
}
