package ai.velteren.hrv.api.v4.vitals;

/**
 * The value type follows getType; for example HEART_RATE carries an Integer and RRI a
 * List<RRIValue>.
 */
public interface VitalSign {
    /**
     * @return the type of the vital sign
     */
    @VitalSignType
    int getType();

    /**
     * @return the vital sign value
     */
    Object getValue();
}
