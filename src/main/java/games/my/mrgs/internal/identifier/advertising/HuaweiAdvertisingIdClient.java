package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

/**
 * Fetches the Huawei open advertising ID (OAID) once and keeps it, and the availability answer, for the
 * lifetime of this singleton.
 */
public final class HuaweiAdvertisingIdClient implements IdClient {

    private static final String CLASS_NAME = "com.huawei.hms.ads.identifier.AdvertisingIdClient";
    private static volatile IdClient instance;

    private volatile Info info = null;
    private volatile Boolean isAvailable = null;

    HuaweiAdvertisingIdClient() {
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
    public boolean isAvailable(@NonNull Context context) {
        Boolean result = isAvailable;
        if (result == null) {
            synchronized (this) {
                result = isAvailable;
                if (result == null) {
                    try {
                        result = MRGSReflection.isClassExists(CLASS_NAME) &&
                                HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
                    } catch (Throwable t) {
                        result = false;
                        MRGSLog.warning("OAID is not available, cause: " + t);
                    }
                    isAvailable = result;
                }
            }
        }
        return result;
    }

    @Nullable
    @Override
    public String getId() {
        return info != null
                ? info.getId()
                : null;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        Info result = info;
        // A failed fetch stores nothing, so the next call retries; HMS throws when it is
        // absent.
        if (result == null) {
            synchronized (this) {
                result = info;
                if (result == null) {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    info = result = new HuaweiInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                }
            }
        }
        return result;
    }

    private static final class HuaweiInfo implements Info {

        @Nullable
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private HuaweiInfo(@Nullable String advertisingId, boolean isLimitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        @Nullable
        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "HuaweiAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
