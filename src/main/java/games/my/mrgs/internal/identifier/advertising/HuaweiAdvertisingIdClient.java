/*
 * Gives the app one shared client for the Huawei open advertising ID, with
 * CachedAdvertisingIdClient caching both the availability answer and the fetched ID. getClient
 * creates the instance lazily with double-checked locking on the volatile field.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

/**
 * Fetches the Huawei open advertising ID (OAID) once and keeps it, and the availability answer, for the
 * lifetime of this singleton.
 */
public final class HuaweiAdvertisingIdClient extends CachedAdvertisingIdClient {

    private static final String CLASS_NAME = "com.huawei.hms.ads.identifier.AdvertisingIdClient";
    private static volatile IdClient instance;

    HuaweiAdvertisingIdClient() {
        super("OAID");
    }

    @NonNull
    public static IdClient getClient() {
        IdClient client = instance;
        if (client == null) {
            synchronized (HuaweiAdvertisingIdClient.class) {
                client = instance;
                if (client == null) {
                    instance = client = new HuaweiAdvertisingIdClient();
                }
            }
        }
        return client;
    }

    @Override
    boolean checkAvailable(@NonNull Context context) {
        // Availability needs the identifier class on the classpath and HMS reporting status 0. The
        // && skips the HMS query when the class is missing, and isAvailable turns any throw here
        // into false.
        return MRGSReflection.isClassExists(CLASS_NAME) &&
                HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
    }

    /** HMS throws when it is absent. */
    @NonNull
    @Override
    Info fetchInfo(@NonNull Context context) throws Exception {
        // Any exception here escapes to getInfo, which stores nothing, so a later call tries
        // again.
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        return new AdvertisingInfo("Huawei", adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
    }
}
