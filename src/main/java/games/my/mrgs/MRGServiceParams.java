/*
 * Holds the options the SDK starts with. The app id, secret and platform are fixed when init
 * builds the object, while the flags and the UTM source can be changed through setters afterwards.
 * The constructor is private, so init and copy are the only ways to get an instance. copy returns
 * a separate object, so later setter calls on either object leave the other unchanged.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Start options of MRGService, from MRGService.xml or from the game's code.
 */
public final class MRGServiceParams {
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    private boolean debuggable;
    private boolean testDevice;
    private boolean crashReportEnabled;
    private boolean userAnonymizationEnabled;
    /**
     * Unlike the other flags, which start false, payment tracking is on unless
     * setAutomaticPaymentTracking(false) is called.
     */
    private boolean automaticPaymentTracking = true;
    /**
     * Stays null until setUtmSource is called, and null is accepted by the setter.
     */
    private String utmSource;

    private MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        return new MRGServiceParams(appId, appSecret, platform);
    }

    /**
     * Copies every field one by one through the private constructor. The strings and the platform
     * are shared references, while each boolean is copied by value.
     */
    public MRGServiceParams copy() {
        MRGServiceParams copy = new MRGServiceParams(appId, appSecret, platform);
        copy.debuggable = debuggable;
        copy.testDevice = testDevice;
        copy.crashReportEnabled = crashReportEnabled;
        copy.userAnonymizationEnabled = userAnonymizationEnabled;
        copy.automaticPaymentTracking = automaticPaymentTracking;
        copy.utmSource = utmSource;
        return copy;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public void setTestDevice(boolean testDevice) {
        this.testDevice = testDevice;
    }

    public boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }

    public void setCrashReportEnabled(boolean crashReportEnabled) {
        this.crashReportEnabled = crashReportEnabled;
    }

    public boolean isUserAnonymizationEnabled() {
        return userAnonymizationEnabled;
    }

    public void setUserAnonymizationEnabled(boolean userAnonymizationEnabled) {
        this.userAnonymizationEnabled = userAnonymizationEnabled;
    }

    public boolean isAutomaticPaymentTracking() {
        return automaticPaymentTracking;
    }

    public void setAutomaticPaymentTracking(boolean automaticPaymentTracking) {
        this.automaticPaymentTracking = automaticPaymentTracking;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }
}
