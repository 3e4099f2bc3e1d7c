package ai.velteren.hrv.api.v4.vitals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A final result that encapsulates the vital signs that were received during the measurement.
 * Used as part of measurement callback
 * e.g. {@link ai.velteren.hrv.api.v4.listeners.VitalSignsListener#onFinalResults(VitalSignsResults)}
 */
public class VitalSignsResults {
    /**
     * Keyed by type, so there is at most one result per type and set replaces an earlier one.
     */
    private final Map<Integer, VitalSign> resultsByType = new HashMap<>();

    /**
     * @param vitalSignType vital sign type to check for
     * @return the vital sign result
     */
    public VitalSign getResult(@VitalSignType int vitalSignType) {
        // Returns null when no result of that type was set.
        if (!resultsByType.containsKey(vitalSignType))
            return null;

        return resultsByType.get(vitalSignType);
    }

    /**
     * @return the vital sign results in this object
     */
    public List<VitalSign> getResults() {
        // A copy in hash order, not the order results were set.
        return new ArrayList<>(resultsByType.values());
    }

    /**
     * @return a set of all vital sign type that exists in the object
     */
    public Set<Integer> getVitalSignTypes() {
        // A live view of the keys: it shows later set calls, and removing from it removes results.
        return resultsByType.keySet();
    }

    /**
     * A method for setting a new {@link VitalSign}.
     *
     * @param vitalSign the vital sign to add
     */
    public void set(VitalSign vitalSign) {
        resultsByType.put(vitalSign.getType(), vitalSign);
    }
}
