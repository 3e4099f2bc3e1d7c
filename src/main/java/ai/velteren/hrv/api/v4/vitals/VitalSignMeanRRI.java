/*
 * Wraps an Integer mean RRI as a vital sign of type MEAN_RRI.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignMeanRRI extends VitalSignBase<Integer> {
    public VitalSignMeanRRI(Integer meanRri) {
        super(VitalSignTypes.MEAN_RRI, meanRri);
    }
}
