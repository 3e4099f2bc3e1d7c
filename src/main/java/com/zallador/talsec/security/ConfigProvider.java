/*
 * Adapts a TalsecConfig to the AppConfig interface through three inner providers that read the
 * outer instance's config and isProd fields. BuildInfoProvider reports version and build
 * properties. SigningInfoProvider exposes the config's expected certificate hashes, alternative
 * stores and package name. ThresholdProvider returns one value per check. getInstance keeps a
 * single shared instance, built from the config passed on the first call.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.TalsecConfig;

public class ConfigProvider implements AppConfig {
    /**
     * This is an inner class, so getVersionName reads isProd from the enclosing ConfigProvider and
     * picks one of two decoded strings.
     */
    public class BuildInfoProvider implements AppConfig.AppInfo {
        @Override
        public String getVersionName() {
            return !isProd ?
                    StringDecoder.decryptHex("") :
                    StringDecoder.decryptHex("");
        }

        @Override
        public boolean isReleaseBuild() {
            return true;
        }

        @Override
        public boolean isDebuggable() {
            return BuildConstants.DEBUG;
        }

        @Override
        public String getInstallerName() {
            return null;
        }
    }

    public class SigningInfoProvider implements AppConfig.SigningInfo {

        @Override
        public String[] getSigningCertificates() {
            return config.getExpectedSigningCertificateHashes();
        }

        @Override
        public String[] getAlternativeStores() {
            return config.getSupportedAlternativeStores();
        }

        /**
         * Wraps the single expected package name in a one-element array. SecurityCheckResult takes
         * element zero of that array as its package name.
         */
        @Override
        public String[] getPackageNames() {
            return new String[]{config.getExpectedPackageName()};
        }
    }

    public class ThresholdProvider implements AppConfig.StateSource {

        @Override
        public Integer getThresholdA() {
            if (!isProd) return 0;
            return BuildConstants.THRESHOLD_A;
        }

        @Override
        public Integer getThresholdB() {
            if (!isProd) return 0;
            return BuildConstants.THRESHOLD_B;
        }

        @Override
        public Integer getThresholdC() {
            return 0;
        }

        @Override
        public Integer getThresholdD() {
            if (!isProd) return 0;
            return BuildConstants.THRESHOLD_D;
        }

        @Override
        public Integer getThresholdE() {
            return 1;
        }

        @Override
        public Integer getThresholdF() {
            return BuildConstants.THRESHOLD_F;
        }

        @Override
        public Integer getThresholdG() {
            return 1;
        }

        @Override
        public Integer getThresholdH() {
            if (!isProd) return 0;
            return BuildConstants.THRESHOLD_H;
        }

        @Override
        public Integer getThresholdI() {
            return BuildConstants.THRESHOLD_I;
        }

        @Override
        public Integer getThresholdJ() {
            if (!isProd) return 0;
            return BuildConstants.THRESHOLD_J;
        }

        @Override
        public Integer getThresholdK() {
            return BuildConstants.THRESHOLD_K;
        }
    }

    public static volatile ConfigProvider instance;

    public final TalsecConfig config;
    public final AppConfig.AppInfo infoProvider;
    public final AppConfig.SigningInfo signingProvider;
    public final AppConfig.StateSource thresholdProvider;
    public final boolean isProd;

    /**
     * Uses double-checked locking on the volatile field. Once an instance exists, later calls
     * return it and ignore their config argument, so the first caller's config is the one used.
     */
    public static ConfigProvider getInstance(TalsecConfig config) {
        if (instance == null) {
            synchronized (ConfigProvider.class) {
                if (instance == null) instance = new ConfigProvider(config);
            }
        }
        return instance;
    }

    /**
     * The providers are created before isProd is assigned. They read that field only when their
     * methods run, so they see the assigned value.
     */
    public ConfigProvider(TalsecConfig config) {
        this.config = config;
        this.infoProvider = new BuildInfoProvider();
        this.signingProvider = new SigningInfoProvider();
        this.thresholdProvider = new ThresholdProvider();
        this.isProd = config.isProd();
    }

    @Override
    public StateSource getThresholdProvider() {
        return thresholdProvider;
    }

    @Override
    public AppInfo getInfoProvider() {
        return infoProvider;
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public String getBuildVariant() {
        return null;
    }

    @Override
    public SigningInfo getSigningProvider() {
        return signingProvider;
    }
}
