/*
 * Wraps an SNSZone enum value as a vital sign of type SNS_ZONE.
 */
package ai.velteren.hrv.api.v4.vitals;

public class VitalSignSNSZone extends VitalSignBase<SNSZone> {
    public VitalSignSNSZone(SNSZone snsZone) {
        super(VitalSignTypes.SNS_ZONE, snsZone);
    }
}
