/*
 * Describes consent debug overrides, namely a test-device flag and a forced geography code, and
 * exposes a Builder that newBuilder creates as a UmpConsentDebugSettingsBuilder bound to the given
 * Context.
 */
package games.my.mrgs.ump;

import android.content.Context;

import games.my.mrgs.ump.internal.UmpConsentDebugSettingsBuilder;

public abstract class MRGSUmpConsentDebugSettings {
    public abstract boolean isTestDevice();
    public abstract int getDebugGeography();

    public static Builder newBuilder(Context context) {
        return new UmpConsentDebugSettingsBuilder(context);
    }

    public static abstract class Builder {
        public abstract Builder setDebugGeography(int debugGeography);
        public abstract Builder addTestDeviceHashedId(String testDeviceHashedId);
        public abstract MRGSUmpConsentDebugSettings build();
    }
}
