package ai.velteren.hrv.api;

import ai.velteren.hrv.api.v4.vitals.PNSZone;
import ai.velteren.hrv.api.v4.vitals.SNSZone;
import ai.velteren.hrv.api.v4.vitals.WellnessLevel;

import java.util.List;

/**
 * Holds one measurement and never changes after construction. Boxed fields may be null when a
 * value was not produced, and getters return them as they are, so check before unboxing.
 */
public class HealthMonitorReport {

    private final Double heartRate;
    private final Double oxygenSaturation;
    private final Double breathingRate;
    private final HealthMonitorStressLevel stressLevel;
    private final Double sdnn;
    private final List<RRIValue> rri;
    private final Double stressIndex;
    private final BloodPressureValue bloodPressure;

    private final Integer rmssd;
    private final Integer meanRRI;
    private final Integer sd1;
    /**
     * These values are whole milliseconds, while the fields above are Doubles.
     */
    private final Integer sd2;

    private final Double prq;

    private final Double pnsIndex;
    private final PNSZone pnsZone;
    private final Double snsIndex;
    private final SNSZone snsZone;
    private final Integer wellnessIndex;
    private final WellnessLevel wellnessLevel;
    private final Double lfhf;

    /**
     * Zones and levels arrive as plain ints and become enums here. For PNS, SNS and wellness an
     * index outside 0..3 gives UNKNOWN, so pnsZone 2 gives NORMAL and 9 gives UNKNOWN.
     */
    public HealthMonitorReport(Double heartRate,
                               Double oxygenSaturation,
                               Double breathingRate,
                               Double sdnn,
                               int stressLevel,
                               List<RRIValue> rri,
                               Double stressIndex,
                               BloodPressureValue bloodPressureValue,
                               Integer meanRRI,
                               Integer rmssd,
                               Integer sd1,
                               Integer sd2,
                               Double prq,
                               Double pnsIndex,
                               int pnsZone,
                               Double snsIndex,
                               int snsZone,
                               Integer wellnessIndex,
                               int wellnessLevel,
                               Double lfhf) {
        this.heartRate = heartRate;
        this.oxygenSaturation = oxygenSaturation;
        this.breathingRate = breathingRate;
        this.stressLevel = HealthMonitorStressLevel.fromInt(stressLevel);
        this.sdnn = sdnn;
        // The list is stored by reference, not copied, so the caller's later changes show through
        // getRRI.
        this.rri = rri;
        this.stressIndex = stressIndex;
        this.bloodPressure = bloodPressureValue;

        this.meanRRI = meanRRI;
        this.rmssd = rmssd;
        this.sd1 = sd1;
        this.sd2 = sd2;

        this.prq = prq;

        this.pnsIndex = pnsIndex;
        // fromInt maps by declaration index, so reordering PNSZone constants changes which zone a
        // given int means.
        this.pnsZone = PNSZone.fromInt(pnsZone);

        this.snsIndex = snsIndex;
        this.snsZone = SNSZone.fromInt(snsZone);

        this.wellnessIndex = wellnessIndex;
        this.wellnessLevel = WellnessLevel.fromInt(wellnessLevel);

        this.lfhf = lfhf;
    }

    /**
     * Vital sign relating to the person's blood pressure.
     *
     * @return Blood pressure data in mmHg.
     */
    public BloodPressureValue getBloodPressure() {
        return bloodPressure;
    }

    /**
     * Vital sign relating to the person's breathing rate
     * measured in RPM (Respirations Per Minute).
     *
     * @return RPM
     */
    public Double getBreathingRate() {
        return breathingRate;
    }

    /**
     * Vital sign relating to the person's heart rate measured in BPM
     * (Beats Per Minute).
     *
     * @return BPM
     */
    public Double getHeartRate() {
        return heartRate;
    }

    /**
     * The LFHF ratio given in units of ratio.
     *
     * @return LFHF ratio.
     */
    public Double getLFHF() {
        return lfhf;
    }

    /**
     * The mean value of the person's RRIs measured in ms
     * (milliseconds).
     *
     * @return RRI in ms.
     */
    public Integer getMeanRRI() {
        return meanRRI;
    }

    /**
     * Vital sign relating to a person's oxygen saturation level.
     *
     * @return Oxygen saturation level (SpO2)
     */
    public Double getOxygenSaturation() {
        return oxygenSaturation;
    }

    /**
     * The Parasympathetic Nervous System index given in units of ratio.
     *
     * @return PNS Index.
     */
    public Double getPNSIndex() {
        return pnsIndex;
    }

    /**
     * The Parasympathetic Nervous System zone.
     *
     * @return PNS Zone.
     */
    public PNSZone getPNSZone() {
        return pnsZone;
    }

    /**
     * Pulse rate quality gives information about the
     * heart rate signal's quality.
     *
     * @return PRQ Score
     */
    public Double getPRQ() {
        return prq;
    }

    /**
     * The value of Root-Mean-Square-of-Successive-Differences in ms
     * (milliseconds).
     *
     * @return RMSSD in ms
     */
    public Integer getRMSSD() {
        return rmssd;
    }

    /**
     * Vital sign relating to a list of RRIs (R-R Intervals)
     * with their timestamps.
     *
     * @return RRI values.
     */
    public List<RRIValue> getRRI() {
        // Returns the same list object the constructor received.
        return rri;
    }

    /**
     * The SD1 value given in milliseconds.
     *
     * @return SD1 value
     */
    public Integer getSD1() {
        return sd1;
    }

    /**
     * The SD2 value given in milliseconds.
     *
     * @return SD2 value
     */
    public Integer getSD2() {
        return sd2;
    }

    /**
     * The Sympathetic Nervous System index given in units of ratio.
     *
     * @return SNS Index
     */
    public Double getSNSIndex() {
        return snsIndex;
    }

    /**
     * The Sympathetic Nervous System zone.
     *
     * @return SNS Zone
     */
    public SNSZone getSNSZone() {
        return snsZone;
    }

    /**
     * Vital sign relating to the person's SDNN.
     *
     * @return SDNN in ms
     */
    public Double getSdnn() {
        return sdnn;
    }

    /**
     * The value of the person's SI, a continuous
     * value related to the stress level.
     *
     * @return Stress index
     */
    public Double getStressIndex() {
        return stressIndex;
    }

    /**
     * Vital sign relating to a person's stress level.
     *
     * @return Stress level
     */
    public HealthMonitorStressLevel getStressLevel() {
        return stressLevel;
    }

    /**
     * A value that represents the different states of wellness
     * of the user.
     *
     * @return Wellness index
     */
    public Integer getWellnessIndex() {
        return wellnessIndex;
    }

    /**
     * The user's wellness level.
     *
     * @return Wellness level
     */
    public WellnessLevel getWellnessLevel() {
        return wellnessLevel;
    }
}
