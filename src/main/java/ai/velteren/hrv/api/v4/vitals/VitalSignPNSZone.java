/*
 * Wraps a PNSZone enum value as a vital sign of type PNS_ZONE.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignPNSZone extends VitalSignBase<PNSZone> {
    public VitalSignPNSZone(PNSZone pnsZone) {
        super(VitalSignTypes.PNS_ZONE, pnsZone);
    }
}
