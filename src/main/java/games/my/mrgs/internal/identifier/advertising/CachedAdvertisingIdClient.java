package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

/**
 * The part the Google and Huawei advertising clients share: the availability answer and the ID are
 * fetched once and kept for the lifetime of the singleton; each client says only how it checks and
 * fetches.
 */
abstract class CachedAdvertisingIdClient implements IdClient {

    /** The ID's short name in the log ("GAID", "OAID"). */
    private final String idName;

    private volatile Info info = null;
    private volatile Boolean isAvailable = null;

    CachedAdvertisingIdClient(@NonNull String idName) {
        this.idName = idName;
    }

    /** Whether the provider's library and services are present; may throw when they are not. */
    abstract boolean checkAvailable(@NonNull Context context) throws Throwable;

    /** Fetches the ID; throws when the provider is absent (a failed fetch stores nothing). */
    @NonNull
    abstract Info fetchInfo(@NonNull Context context) throws Exception, NoClassDefFoundError;

    @Override
    public boolean isAvailable(@NonNull Context context) {
        Boolean result = isAvailable;
        if (result == null) {
            synchronized (this) {
                result = isAvailable;
                if (result == null) {
                    try {
                        result = checkAvailable(context);
                    } catch (Throwable t) {
                        result = false;
                        MRGSLog.warning(idName + " is not available, cause: " + t);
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
        MRGSLog.d(getClass().getName() + "#getInfo");
        Info result = info;
        // A failed fetch stores nothing, so the next call retries.
        if (result == null) {
            synchronized (this) {
                result = info;
                if (result == null) {
                    info = result = fetchInfo(context);
                }
            }
        }
        return result;
    }

    static final class AdvertisingInfo implements Info {

        @NonNull
        private final String provider;
        @Nullable
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        AdvertisingInfo(@NonNull String provider, @Nullable String advertisingId, boolean isLimitAdTrackingEnabled) {
            this.provider = provider;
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
            return provider + "Advertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
