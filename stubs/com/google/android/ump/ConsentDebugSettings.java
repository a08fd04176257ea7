// A stand-in for Google's User Messaging Platform (UMP), which is not served here: the debug geography and the
// hashed ids of test devices (this device's id is the MD5 of its ANDROID_ID, upper-case hex).
package com.google.android.ump;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public interface DebugGeography {
        int DEBUG_GEOGRAPHY_DISABLED = 0;
        int DEBUG_GEOGRAPHY_EEA = 1;
        int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    private final int debugGeography;
    private final boolean testDevice;

    ConsentDebugSettings(int debugGeography, boolean testDevice) {
        this.debugGeography = debugGeography;
        this.testDevice = testDevice;
    }

    public int getDebugGeography() {
        return debugGeography;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public static class Builder {
        private final Context context;
        private final List<String> hashedIds = new ArrayList<>();
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            hashedIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(debugGeography, hashedIds.contains(deviceHashedId()));
        }

        private String deviceHashedId() {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes("UTF-8"));
                return String.format("%032X", new BigInteger(1, digest));
            } catch (Exception e) {
                return "";
            }
        }
    }
}
