package games.my.mrgs.internal.utils;

/**
 * Device identifiers of the SDK.
 */
public final class DeviceUtils {
    /**
     * Set at start from MRGServiceParams: identifiers are anonymized.
     */
    public static volatile boolean isAnonymizationEnabled = false;

    private DeviceUtils() {
    }
}
