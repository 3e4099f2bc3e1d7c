/*
 * Supplies a minimal report time threshold for each vital sign type through
 * ReportTimeThresholds.getThreshold. One static table is filled once when the class loads and is
 * shared by every instance. A type the table lacks gets 50.
 */
package ai.velteren.hrv.session;

import ai.velteren.hrv.api.v4.vitals.VitalSignType;
import ai.velteren.hrv.api.v4.vitals.VitalSignTypes;
import ai.velteren.hrv.processor.api.ReportTimeThresholds;

import java.util.HashMap;
import java.util.Map;

public class DefaultMinimalReportTimeThresholds implements ReportTimeThresholds {

    /**
     * Keyed by the int type constants and written only in the static block below. Fourteen of the
     * twenty entries use 50, the same as the fallback, and the rest are smaller.
     */
    private static final Map<Integer, Long> thresholdsByType = new HashMap<>();
    static {
        thresholdsByType.put(VitalSignTypes.HEART_RATE, 20L);
        thresholdsByType.put(VitalSignTypes.OXYGEN_SATURATION, 36L);
        thresholdsByType.put(VitalSignTypes.BREATHING_RATE, 40L);
        thresholdsByType.put(VitalSignTypes.SDNN, 50L);
        thresholdsByType.put(VitalSignTypes.STRESS_LEVEL, 50L);
        thresholdsByType.put(VitalSignTypes.STRESS_INDEX, 50L);
        thresholdsByType.put(VitalSignTypes.BLOOD_PRESSURE, 25L);
        thresholdsByType.put(VitalSignTypes.RRI, 50L);
        thresholdsByType.put(VitalSignTypes.MEAN_RRI, 50L);
        thresholdsByType.put(VitalSignTypes.RMSSD, 50L);
        thresholdsByType.put(VitalSignTypes.SD1, 50L);
        thresholdsByType.put(VitalSignTypes.SD2, 50L);
        thresholdsByType.put(VitalSignTypes.PRQ, 50L);
        thresholdsByType.put(VitalSignTypes.PNS_INDEX, 50L);
        thresholdsByType.put(VitalSignTypes.PNS_ZONE, 50L);
        thresholdsByType.put(VitalSignTypes.SNS_INDEX, 50L);
        thresholdsByType.put(VitalSignTypes.SNS_ZONE, 50L);
        thresholdsByType.put(VitalSignTypes.WELLNESS_INDEX, 20L);
        thresholdsByType.put(VitalSignTypes.WELLNESS_LEVEL, 20L);
        thresholdsByType.put(VitalSignTypes.LFHF, 50L);
    }

    @Override
    public long getThreshold(@VitalSignType int vitalSignType) {
        // get yields null for an unmapped type, and the ternary turns that null into 50. For
        // example, HEART_RATE returns 20, SDNN returns 50, and an unlisted type also returns 50.
        Long thresholdSeconds = thresholdsByType.get(vitalSignType);
        return (thresholdSeconds != null) ? thresholdSeconds : 50;
    }
}
