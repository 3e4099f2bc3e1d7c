/*
 * Declares the caller-supplied settings as a few abstract getters plus defaults that only forward
 * to them; each nested interface and the top level pair their abstract methods with extra names
 * that return the same value. An implementer therefore supplies only the abstract getters, and
 * overriding a default changes just the one name it declares.
 */
package com.zallador.talsec.security;

/**
 * The library's settings as its caller hands them in ({@link ConfigProvider} is the library's own). The checks read
 * them under the names of the defaults below, which are the same values as the provider's.
 */
public interface AppConfig {

    interface AppInfo {
        String getVersionName();

        boolean isReleaseBuild();

        boolean isDebuggable();

        String getInstallerName();

        /**
         * Unless overridden, callbacks follow isDebuggable and reporting follows isReleaseBuild,
         * so a debuggable release build has both on.
         */
        default boolean isCallbackEnabled() {
            return isDebuggable();
        }

        default boolean isReportingEnabled() {
            return isReleaseBuild();
        }

        /**
         * The report key and the report id are simply the version name and the installer name.
         */
        default String getReportKey() {
            return getVersionName();
        }

        default String getReportId() {
            return getInstallerName();
        }
    }

    interface SigningInfo {
        String[] getSigningCertificates();

        String[] getAlternativeStores();

        String[] getPackageNames();
    }

    /**
     * The report mode of each threat channel (null or 1: broadcast, 0: silent, above 2: a start-up check), one threshold
     * per channel, A..K as the getters below name them; a check reads those of its base class, so a module reads one,
     * several (KeyValidationCheck reads G and H) or none.
     */
    interface StateSource {
        /**
         * These return Integer, not int, so an implementation may return null, and every default
         * below passes that null straight through.
         */
        Integer getThresholdA();

        Integer getThresholdB();

        Integer getThresholdC();

        Integer getThresholdD();

        Integer getThresholdE();

        Integer getThresholdF();

        Integer getThresholdG();

        Integer getThresholdH();

        Integer getThresholdI();

        Integer getThresholdJ();

        Integer getThresholdK();

        default Integer getSwitchValue() {
            return getThresholdA();
        }

        default Integer getSettingsValue() {
            return getThresholdB();
        }

        /**
         * Returns B just as getSettingsValue does, so these two names never differ unless one is
         * overridden; for example, B = 3 gives 3 for both.
         */
        default Integer getApiLevel() {
            return getThresholdB();
        }

        default Integer getBaseThreatCount() {
            return getThresholdC();
        }

        default Integer getToggleCount() {
            return getThresholdD();
        }

        default Integer getSecurityCheckMode() {
            return getThresholdE();
        }

        default Integer getBooleanCheckMode() {
            return getThresholdF();
        }

        default Integer getFlagOneMode() {
            return getThresholdG();
        }

        default Integer getFlagTwoMode() {
            return getThresholdH();
        }

        default Integer getPassiveCount() {
            return getThresholdI();
        }

        default Integer getSettingsCount() {
            return getThresholdJ();
        }

        default Integer getConfigCheckMode() {
            return getThresholdK();
        }
    }

    /**
     * Each of the two abstract providers can also be reached under a second name:
     * getThresholdProvider as getReportingOptions, and getInfoProvider as getAppInfo.
     */
    StateSource getThresholdProvider();

    AppInfo getInfoProvider();

    String getPackageName();

    String getBuildVariant();

    SigningInfo getSigningProvider();

    default AppInfo getAppInfo() {
        return getInfoProvider();
    }

    default StateSource getReportingOptions() {
        return getThresholdProvider();
    }

    /**
     * getReportSettings returns the package name and getInstallerSource returns the build variant,
     * both unchanged.
     */
    default String getReportSettings() {
        return getPackageName();
    }

    default String getInstallerSource() {
        return getBuildVariant();
    }
}
