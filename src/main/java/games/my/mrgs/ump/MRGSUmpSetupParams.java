/*
 * Holds the options for MRGSUmp.setup: an under-age-of-consent tag, a sync id, debug settings, an
 * init timeout, a country check before init, and two Firebase switches. Values are set through the
 * Builder that newBuilder returns, whose setters return the builder so calls chain before build.
 */
package games.my.mrgs.ump;

import games.my.mrgs.ump.internal.UmpSetupParamsBuilder;

public abstract class MRGSUmpSetupParams {
    public abstract boolean isTagForUnderAgeOfConsent();
    public abstract String getConsentSyncId();
    public abstract MRGSUmpConsentDebugSettings getConsentDebugSettings();
    public abstract int getInitTimeout();
    public abstract boolean isCheckCountryBeforeInitEnabled();
    public abstract boolean isFirebaseConsentSettingEnabled();
    public abstract boolean isFirebaseInitializationEnabled();

    /**
     * Each call returns a new UmpSetupParamsBuilder, so two setups never share one builder object.
     */
    public static Builder newBuilder() {
        return new UmpSetupParamsBuilder();
    }

    public static abstract class Builder {
        public abstract Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent);
        public abstract Builder setConsentSyncId(String id);
        public abstract Builder setConsentDebugSettings(MRGSUmpConsentDebugSettings value);
        public abstract Builder setInitTimeout(int seconds);

        public abstract Builder setCheckCountryBeforeInit(boolean enabled);

        public abstract Builder enableFirebaseConsentSetting(boolean enabled);

        public abstract Builder enableFirebaseInitialization(boolean enabled);
        public abstract MRGSUmpSetupParams build();
    }
}
