package ai.velteren.hrv.session;

import ai.velteren.hrv.api.v4.vitals.VitalSignType;
import ai.velteren.hrv.processor.api.ReportTimeThresholds;

import java.util.HashMap;
import java.util.Map;

/**
 * Per vital-sign-type thresholds used by ReportTimeThresholds. Keys are single-bit type flags (1,
 * 2, 4 … 524288), so each entry matches exactly one type value.
 */
public class DefaultMinimalReportTimeThresholds implements ReportTimeThresholds {

    private static final Map<Integer, Long> thresholdsByType = new HashMap<>();
    static {
        thresholdsByType.put(1, 20L);
        thresholdsByType.put(4, 36L);
        thresholdsByType.put(2, 40L);
        thresholdsByType.put(8, 50L);
        thresholdsByType.put(16, 50L);
        thresholdsByType.put(128, 50L);
        thresholdsByType.put(64, 25L);
        thresholdsByType.put(32, 50L);
        thresholdsByType.put(256, 50L);
        thresholdsByType.put(512, 50L);
        thresholdsByType.put(1024, 50L);
        thresholdsByType.put(2048, 50L);
        thresholdsByType.put(4096, 50L);
        thresholdsByType.put(8192, 50L);
        thresholdsByType.put(16384, 50L);
        thresholdsByType.put(32768, 50L);
        thresholdsByType.put(65536, 50L);
        thresholdsByType.put(131072, 20L);
        thresholdsByType.put(262144, 20L);
        thresholdsByType.put(524288, 50L);
    }

    @Override
    public long getThreshold(@VitalSignType int vitalSignType) {
        // Any type not in the map falls back to 50. For example, type 4 gives 36, type 64 gives
        // 25, and an unlisted type gives 50.
        Long thresholdSeconds = thresholdsByType.get(vitalSignType);
        return (thresholdSeconds != null) ? thresholdSeconds : 50;
    }
}
