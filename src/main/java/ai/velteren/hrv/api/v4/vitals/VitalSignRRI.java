/*
 * Wraps a whole list of RRIValue entries as one vital sign of type RRI.
 */
package ai.velteren.hrv.api.v4.vitals;

import ai.velteren.hrv.api.RRIValue;

import java.util.List;

public class VitalSignRRI extends VitalSignBase<List<RRIValue>> {
    public VitalSignRRI(List<RRIValue> rriValues) {
        super(VitalSignTypes.RRI, rriValues);
    }
}
