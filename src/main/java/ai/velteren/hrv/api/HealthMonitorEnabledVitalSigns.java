/*
 * Records which vital signs are switched on as a 64-bit mask, one bit per sign across bits 0 to
 * 19. The mask is built either from a raw long or from boolean flags. The 7-flag and 8-flag
 * constructors delegate to the 20-flag form with the missing flags set to false. Each is...Enabled
 * getter tests a single bit, and getEnabledVitalsSigns returns the whole mask. No method changes
 * the mask after construction.
 */
package ai.velteren.hrv.api;

@SuppressWarnings("unused")
public class HealthMonitorEnabledVitalSigns {

    /**
     * Starts at 0, so the no-argument constructor gives a mask on which every getter is false, and
     * the flag constructor ORs bits in from zero.
     */
    private long enabledVitalSigns;

    public HealthMonitorEnabledVitalSigns() {
    }

    /**
     * The mask is stored as given. Bits above 0x80000 are kept and returned by
     * getEnabledVitalsSigns, but no getter tests them. Example: 0x41 enables heart rate and blood
     * pressure.
     */
    public HealthMonitorEnabledVitalSigns(long enabledVitalSigns) {
        this.enabledVitalSigns = enabledVitalSigns;
    }

    /**
     * Seven-flag form; stress index and all remaining vital signs are disabled.
     */
    public HealthMonitorEnabledVitalSigns(boolean isHeartRateOn, boolean isBreathingRateOn,
                                          boolean isOxygenSaturationOn, boolean isSdnnOn, boolean isStressLevelOn,
                                          boolean isRrIntervalOn, boolean isBloodPressureOn) {
        // Chains through the 8-flag constructor, so stress index is false as well.
        this(isHeartRateOn, isBreathingRateOn, isOxygenSaturationOn, isSdnnOn,
                isStressLevelOn, isRrIntervalOn, isBloodPressureOn, false);
    }

    /**
     * Eight-flag form; all remaining vital signs are disabled.
     */
    public HealthMonitorEnabledVitalSigns(boolean isHeartRateOn, boolean isBreathingRateOn,
                                          boolean isOxygenSaturationOn, boolean isSdnnOn, boolean isStressLevelOn,
                                          boolean isRrIntervalOn, boolean isBloodPressureOn, boolean isStressIndexOn) {
        this(isHeartRateOn, isBreathingRateOn, isOxygenSaturationOn, isSdnnOn, isStressLevelOn,
                isRrIntervalOn, isBloodPressureOn, isStressIndexOn, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    // Each flag sets its own bit in the enabled vital signs mask
    public HealthMonitorEnabledVitalSigns(boolean isHeartRateOn, boolean isBreathingRateOn,
                                          boolean isOxygenSaturationOn, boolean isSdnnOn, boolean isStressLevelOn,
                                          boolean isRrIntervalOn, boolean isBloodPressureOn,boolean isStressIndexOn,
                                          boolean isRmssdOn, boolean isMeanRriOn,
                                          boolean isSD1On, boolean isSD2On, boolean isPrqOn,
                                          boolean isPnsIndexOn, boolean isPnsZoneOn, boolean isSnsIndexOn, boolean isSnsZoneOn,
                                          boolean isWellnessIndexOn, boolean isWellnessLevelOn, boolean isLFHFOn) {
        // Example: with heart rate, SDNN and blood pressure on and every other flag off, the mask
        // is 0x1 | 0x8 | 0x40 = 0x49 (73).
        this.enabledVitalSigns |= (isHeartRateOn ? 0x1L : 0);
        this.enabledVitalSigns |= (isBreathingRateOn ? 0x2L : 0);
        this.enabledVitalSigns |= (isOxygenSaturationOn ? 0x4L : 0);
        this.enabledVitalSigns |= (isSdnnOn ? 0x8L : 0);
        this.enabledVitalSigns |= (isStressLevelOn ? 0x10L : 0);
        this.enabledVitalSigns |= (isRrIntervalOn ? 0x20L : 0);
        this.enabledVitalSigns |= (isBloodPressureOn ? 0x40L : 0);
        this.enabledVitalSigns |= (isStressIndexOn ? 0x80L : 0);
        // The bit order does not follow the parameter order here: RMSSD takes 0x200 and mean RRI
        // takes 0x100, matching isRMSSDEnabled and isMeanRRIEnabled.
        this.enabledVitalSigns |= (isRmssdOn ? 0x200L : 0);
        this.enabledVitalSigns |= (isMeanRriOn ? 0x100L : 0);
        this.enabledVitalSigns |= (isSD1On ? 0x400L : 0);
        this.enabledVitalSigns |= (isSD2On ? 0x800L : 0);
        this.enabledVitalSigns |= (isPrqOn ? 0x1000L : 0);
        this.enabledVitalSigns |= (isPnsIndexOn ? 0x2000L : 0);
        this.enabledVitalSigns |= (isPnsZoneOn ? 0x4000L : 0);
        this.enabledVitalSigns |= (isSnsIndexOn ? 0x8000L : 0);
        this.enabledVitalSigns |= (isSnsZoneOn ? 0x10000L : 0);
        this.enabledVitalSigns |= (isWellnessIndexOn ? 0x20000L : 0);
        this.enabledVitalSigns |= (isWellnessLevelOn ? 0x40000L : 0);
        this.enabledVitalSigns |= (isLFHFOn ? 0x80000L : 0);
    }

    /**
     * Returns the raw mask, including any extra bits passed to the long constructor.
     */
    public long getEnabledVitalsSigns() {
        return enabledVitalSigns;
    }

    public boolean isBloodPressureEnabled() {
        // Every tested bit is below bit 63, so "> 0" works as a non-zero test even when the stored
        // mask has its sign bit set. Example: 0x49 & 0x40 = 0x40, so blood pressure reports
        // enabled.
        return (enabledVitalSigns & 0x40L) > 0;
    }

    public boolean isBreathingRateEnabled() {
        return (enabledVitalSigns & 0x2L) > 0;
    }

    public boolean isHeartRateEnabled() {
        return (enabledVitalSigns & 0x1L) > 0;
    }

    public boolean isLFHFEnabled() {
        // LF/HF uses the highest flag bit, 0x80000 (bit 19).
        return (enabledVitalSigns & 0x80000L) > 0;
    }

    public boolean isMeanRRIEnabled() {
        return (enabledVitalSigns & 0x100L) > 0;
    }
    
    public boolean isOxygenSaturationEnabled() {
        return (enabledVitalSigns & 0x4L) > 0;
    }

    public boolean isPNSIndexEnabled() {
        return (enabledVitalSigns & 0x2000L) > 0;
    }

    public boolean isPNSZoneEnabled() {
        return (enabledVitalSigns & 0x4000L) > 0;
    }

    public boolean isPRQEnabled() {
        return (enabledVitalSigns & 0x1000L) > 0;
    }

    public boolean isRMSSDEnabled() {
        return (enabledVitalSigns & 0x200L) > 0;
    }

    public boolean isRRIntervalEnabled() {
        return (enabledVitalSigns & 0x20L) > 0;
    }

    public boolean isSD1Enabled() {
        return (enabledVitalSigns & 0x400L) > 0;
    }

    public boolean isSD2Enabled() {
        return (enabledVitalSigns & 0x800L) > 0;
    }

    public boolean isSNSIndexEnabled() {
        return (enabledVitalSigns & 0x8000L) > 0;
    }

    public boolean isSNSZoneEnabled() {
        return (enabledVitalSigns & 0x10000L) > 0;
    }

    public boolean isSdnnEnabled() {
        return (enabledVitalSigns & 0x8L) > 0;
    }
    
    public boolean isStressIndexEnabled() {
        // Stress index is bit 0x80, which the 7-flag constructor always leaves clear.
        return (enabledVitalSigns & 0x80L) > 0;
    }

    public boolean isStressLevelEnabled() {
        return (enabledVitalSigns & 0x10L) > 0;
    }

    public boolean isWellnessIndexEnabled() {
        // Wellness index (0x20000) and wellness level (0x40000) can be set only through the
        // 20-flag or long constructors.
        return (enabledVitalSigns & 0x20000L) > 0;
    }

    public boolean isWellnessLevelEnabled() {
        return (enabledVitalSigns & 0x40000L) > 0;
    }
}
