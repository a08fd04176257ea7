package games.my.mrgs.internal.utils;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;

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

    /**
     * The advertising id the start's client fetched, null before it did or when ids are off.
     */
    @Nullable
    public static String getAdvertisingId() {
        return AdvertisingIdClientWrapper.getClient().getId();
    }

    /**
     * The vendor id (App Set id, ODID) the start's client fetched, null before it did or when ids
     * are off.
     */
    @Nullable
    public static String getVendorId() {
        return VendorIdClientWrapper.getClient().getId();
    }

    /**
     * The AppsFlyer id of the loaded AppsFlyer module, null without one.
     */
    @Nullable
    public static String getAppsFlyerId() {
        return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
    }
}
