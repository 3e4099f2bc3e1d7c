/*
 * Converts SDK objects into HashMaps and lists of boxed values that can be sent over Flutter event
 * channels. parseVitalSignsResults loops over the results calling parseVitalSign, which pairs each
 * sign's integer type with a value from getVitalSignValue. That method casts by type, turns enum
 * levels and zones into ordinals, and nests blood pressure and RR intervals as maps. Alert and
 * license info become flat maps, and the class holds no state, so one instance serves every call.
 */
package ai.velteren.flutter_sdk;

import ai.velteren.hrv.api.BloodPressureValue;
import ai.velteren.hrv.api.HealthMonitorEnabledVitalSigns;
import ai.velteren.hrv.api.HealthMonitorInfoCodes;
import ai.velteren.hrv.api.HealthMonitorLicenseInfoOfflineMeasurements;
import ai.velteren.hrv.api.RRIValue;
import ai.velteren.hrv.api.v4.alerts.AlertData;
import ai.velteren.hrv.api.v4.vitals.VitalSign;
import ai.velteren.hrv.api.v4.vitals.VitalSignBloodPressure;
import ai.velteren.hrv.api.v4.vitals.VitalSignBreathingRate;
import ai.velteren.hrv.api.v4.vitals.VitalSignHeartRate;
import ai.velteren.hrv.api.v4.vitals.VitalSignLFHF;
import ai.velteren.hrv.api.v4.vitals.VitalSignMeanRRI;
import ai.velteren.hrv.api.v4.vitals.VitalSignOxygenSaturation;
import ai.velteren.hrv.api.v4.vitals.VitalSignPNSIndex;
import ai.velteren.hrv.api.v4.vitals.VitalSignPNSZone;
import ai.velteren.hrv.api.v4.vitals.VitalSignPRQ;
import ai.velteren.hrv.api.v4.vitals.VitalSignRMSSD;
import ai.velteren.hrv.api.v4.vitals.VitalSignRRI;
import ai.velteren.hrv.api.v4.vitals.VitalSignSD1;
import ai.velteren.hrv.api.v4.vitals.VitalSignSD2;
import ai.velteren.hrv.api.v4.vitals.VitalSignSDNN;
import ai.velteren.hrv.api.v4.vitals.VitalSignSNSIndex;
import ai.velteren.hrv.api.v4.vitals.VitalSignSNSZone;
import ai.velteren.hrv.api.v4.vitals.VitalSignStressIndex;
import ai.velteren.hrv.api.v4.vitals.VitalSignStressLevel;
import ai.velteren.hrv.api.v4.vitals.VitalSignTypes;
import ai.velteren.hrv.api.v4.vitals.VitalSignWellnessIndex;
import ai.velteren.hrv.api.v4.vitals.VitalSignWellnessLevel;
import ai.velteren.hrv.api.v4.vitals.VitalSignsResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class VelterenUtils {
    /**
     * Casts the sign to the subclass matching its type code, so a type paired with another class
     * throws ClassCastException; unknown codes yield null. Enum values are sent as ordinal(),
     * which follows declaration order, so reordering an enum changes the numbers receivers get.
     */
    private Object getVitalSignValue(VitalSign vitalSign) {
        // Vital sign type codes are single-bit flags
        switch (vitalSign.getType()) {
            // Case order does not matter to a switch, so RMSSD may sit after SD2.
            case VitalSignTypes.HEART_RATE:
                return ((VitalSignHeartRate) vitalSign).getValue();
            case VitalSignTypes.BREATHING_RATE:
                return ((VitalSignBreathingRate) vitalSign).getValue();
            case VitalSignTypes.OXYGEN_SATURATION:
                return ((VitalSignOxygenSaturation) vitalSign).getValue();
            case VitalSignTypes.SDNN:
                return ((VitalSignSDNN) vitalSign).getValue();
            case VitalSignTypes.STRESS_LEVEL:
                // The first declared level constant is sent as 0, the next as 1, and so on.
                return ((VitalSignStressLevel) vitalSign).getValue().ordinal();
            case VitalSignTypes.RRI:
                // Becomes a list of interval and timestamp maps, built by parseRRI.
                return parseRRI(((VitalSignRRI) vitalSign).getValue());
            case VitalSignTypes.BLOOD_PRESSURE:
                BloodPressureValue bloodPressureValue = ((VitalSignBloodPressure) vitalSign).getValue();

                // A missing reading is sent as a null value rather than as an empty map.
                if (bloodPressureValue == null)
                    return null;

                return new HashMap<String, Integer>() {{
                    put("systolic", bloodPressureValue.getSystolic());
                    put("diastolic", bloodPressureValue.getDiastolic());
                }};
            case VitalSignTypes.STRESS_INDEX:
                return ((VitalSignStressIndex) vitalSign).getValue();
            case VitalSignTypes.MEAN_RRI:
                return ((VitalSignMeanRRI) vitalSign).getValue();
            case VitalSignTypes.SD1:
                return ((VitalSignSD1) vitalSign).getValue();
            case VitalSignTypes.SD2:
                return ((VitalSignSD2) vitalSign).getValue();
            case VitalSignTypes.RMSSD:
                return ((VitalSignRMSSD) vitalSign).getValue();
            case VitalSignTypes.PRQ:
                return ((VitalSignPRQ) vitalSign).getValue();
            case VitalSignTypes.WELLNESS_INDEX:
                return ((VitalSignWellnessIndex) vitalSign).getValue();
            case VitalSignTypes.WELLNESS_LEVEL:
                return ((VitalSignWellnessLevel) vitalSign).getValue().ordinal();
            case VitalSignTypes.PNS_INDEX:
                return ((VitalSignPNSIndex) vitalSign).getValue();
            case VitalSignTypes.PNS_ZONE:
                return ((VitalSignPNSZone) vitalSign).getValue().ordinal();
            case VitalSignTypes.SNS_INDEX:
                return ((VitalSignSNSIndex) vitalSign).getValue();
            case VitalSignTypes.SNS_ZONE:
                return ((VitalSignSNSZone) vitalSign).getValue().ordinal();
            case VitalSignTypes.LFHF:
                return ((VitalSignLFHF) vitalSign).getValue();
            default:
                return null;
        }
    }

    /**
     * Keeps the input order with one map per interval, and an empty list gives an empty list.
     * Example: two values give [{interval, timestamp}, {interval, timestamp}].
     */
    private ArrayList<HashMap<String, Object>> parseRRI(List<RRIValue> rriValues) {
        ArrayList<HashMap<String, Object>> parsedRRI = new ArrayList<>();

        for (RRIValue rriValue : rriValues) {
            HashMap<String, Object> parsedRriValue = new HashMap<>();
            parsedRriValue.put("interval", rriValue.getInterval());
            parsedRriValue.put("timestamp", rriValue.getTimestamp());

            parsedRRI.add(parsedRriValue);
        }

        return parsedRRI;
    }

    /**
     * Used for both warnings and errors, so both reach the channel as a map of the integers "code"
     * and "domain".
     */
    public HashMap<String, Integer> parseAlertData(AlertData alertData) {
        return new HashMap<String, Integer>() {{
            put("code", alertData.getCode());
            put("domain", alertData.getDomain());
        }};
    }

    /**
     * Tags the map with the license-enabled info code, then adds one boolean per vital sign,
     * twenty in all. Receivers read them by these key names, so renaming a key breaks them.
     */
    public HashMap<String, Object> parseLicenseEnabledVitalSigns(HealthMonitorEnabledVitalSigns vitalSigns) {
        HashMap<String, Object> parsedHealthMonitorEnabledVitalSigns = new HashMap<>();

        parsedHealthMonitorEnabledVitalSigns.put("infoCode", HealthMonitorInfoCodes.HEALTH_MONITOR_INFO_LICENSE_ENABLED_VITAL_SIGNS);
        parsedHealthMonitorEnabledVitalSigns.put("heartRateEnabled", vitalSigns.isHeartRateEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("breathingRateEnabled", vitalSigns.isBreathingRateEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("oxygenSaturationEnabled", vitalSigns.isOxygenSaturationEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("rrIntervalEnabled", vitalSigns.isRRIntervalEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("sdnnEnabled", vitalSigns.isSdnnEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("stressIndexEnabled", vitalSigns.isStressIndexEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("stressLevelEnabled", vitalSigns.isStressLevelEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("bloodPressureEnabled", vitalSigns.isBloodPressureEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("meanRriEnabled", vitalSigns.isMeanRRIEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("sd1Enabled", vitalSigns.isSD1Enabled());
        parsedHealthMonitorEnabledVitalSigns.put("sd2Enabled", vitalSigns.isSD2Enabled());
        parsedHealthMonitorEnabledVitalSigns.put("rmssdEnabled", vitalSigns.isRMSSDEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("prqEnabled", vitalSigns.isPRQEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("pnsZoneEnabled", vitalSigns.isPNSZoneEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("snsZoneEnabled", vitalSigns.isSNSZoneEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("wellnessIndexEnabled", vitalSigns.isWellnessIndexEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("wellnessLevelEnabled", vitalSigns.isWellnessLevelEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("pnsIndexEnabled", vitalSigns.isPNSIndexEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("snsIndexEnabled", vitalSigns.isSNSIndexEnabled());
        parsedHealthMonitorEnabledVitalSigns.put("lfhfEnabled", vitalSigns.isLFHFEnabled());

        return parsedHealthMonitorEnabledVitalSigns;
    }

    /**
     * The three counters are read as longs, so they are boxed as Long in the map, which is tagged
     * with the measurement-counting info code.
     */
    public HashMap<String, Object> parseLicenseMeasurementCounting(HealthMonitorLicenseInfoOfflineMeasurements offlineMeasurements) {
        long measurementEndTimestampInSeconds = offlineMeasurements.getMeasurementEndTimestampInSeconds();
        long totalOfflineMeasurements = offlineMeasurements.getOfflineMeasurements();
        long remainingMeasurements = offlineMeasurements.getRemainingMeasurements();

        HashMap<String, Object> parsedHealthMonitorOfflineMeasurements = new HashMap<>();

        parsedHealthMonitorOfflineMeasurements.put("infoCode", HealthMonitorInfoCodes.HEALTH_MONITOR_INFO_MEASUREMENT_COUNTING);
        parsedHealthMonitorOfflineMeasurements.put("measurementEndTimestampInSeconds", measurementEndTimestampInSeconds);
        parsedHealthMonitorOfflineMeasurements.put("offlineMeasurements", totalOfflineMeasurements);
        parsedHealthMonitorOfflineMeasurements.put("remainingMeasurements", remainingMeasurements);

        return parsedHealthMonitorOfflineMeasurements;
    }

    /**
     * "type" holds the raw integer type code and "value" whatever getVitalSignValue returns, which
     * may be a number, a list, a map or null.
     */
    public HashMap<String, Object> parseVitalSign(VitalSign vitalSign) {
        return new HashMap<String, Object>() {
            {
                put("type", vitalSign.getType());
                put("value", getVitalSignValue(vitalSign));
            }
        };
    }

    public HashMap<String, Object> parseVitalSignsResults(VitalSignsResults vitalSignResults) {
        HashMap<String, Object> parsedResults = new HashMap<>();

        ArrayList<HashMap<String, Object>> results = new ArrayList<>();

        // Results keep the order getResults returns them in.
        for (VitalSign vitalSign : vitalSignResults.getResults()) {
            results.add(parseVitalSign(vitalSign));
        }

        parsedResults.put("results", results);
        Set<Integer> vitalSignTypeSet = vitalSignResults.getVitalSignTypes();
        // Copying the type set into a list makes it sendable; its order follows the set's
        // iteration order, which the Set interface does not fix.
        ArrayList<Integer> types = new ArrayList<>(vitalSignTypeSet);
        parsedResults.put("types", types);

        return parsedResults;
    }
}
