/*
 * Holds the settings a reader's configuration step needs: the local directory for its files, the
 * config server's base URL and the merchant credentials. Values go in through the chained Builder,
 * and build() copies them into final fields, so a built continuation is read-only. A value never
 * set stays null, or 0 for the end point id.
 */
package com.ixrenor.android.sdk.processing;

import java.io.File;

/**
 * The presenter's answer to ICardReaderPresenter.onConfiguration: where the reader's keys and
 * config files come from and where they are kept.
 */
public class ConfigurationContinuation {

    public final File   configDir;
    public final String configurationBaseUrl;
    public final String merchantLogin;
    public final String merchantControlKey;
    public final long   merchantEndPointId;

    private ConfigurationContinuation(Builder aBuilder) {
        configDir = aBuilder.theConfigDir;
        configurationBaseUrl = aBuilder.theConfigurationBaseUrl;
        merchantLogin = aBuilder.theMerchantLogin;
        merchantControlKey = aBuilder.theMerchantControlKey;
        merchantEndPointId = aBuilder.theMerchantEndPointId;
    }

    public static class Builder {
        private File   theConfigDir;
        private String theConfigurationBaseUrl;
        private String theMerchantLogin;
        private String theMerchantControlKey;
        private long   theMerchantEndPointId;

        public Builder configDir(File aConfigDir) {
            theConfigDir = aConfigDir;
            return this;
        }

        public Builder configurationBaseUrl(String aConfigurationBaseUrl) {
            theConfigurationBaseUrl = aConfigurationBaseUrl;
            return this;
        }

        public Builder merchantLogin(String aMerchantLogin) {
            theMerchantLogin = aMerchantLogin;
            return this;
        }

        public Builder merchantControlKey(String aMerchantControlKey) {
            theMerchantControlKey = aMerchantControlKey;
            return this;
        }

        public Builder merchantEndPointId(long aMerchantEndPointId) {
            theMerchantEndPointId = aMerchantEndPointId;
            return this;
        }

        /**
         * Each call makes a new continuation from the builder's current values, so later setter
         * calls leave continuations already built unchanged.
         */
        public ConfigurationContinuation build() {
            return new ConfigurationContinuation(this);
        }
    }
}
