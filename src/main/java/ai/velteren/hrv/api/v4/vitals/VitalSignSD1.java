/*
 * Wraps an Integer SD1 value as a vital sign of type SD1.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignSD1 extends VitalSignBase<Integer> {
    public VitalSignSD1(Integer sd1) {
        super(VitalSignTypes.SD1, sd1);
    }
}
