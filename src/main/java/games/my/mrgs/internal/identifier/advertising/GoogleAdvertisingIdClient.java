package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

/**
 * Fetches the Google advertising ID (GAID) once and keeps it, and the availability answer, for the
 * lifetime of this singleton.
 */
public final class GoogleAdvertisingIdClient implements IdClient {

    private static final String CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static volatile IdClient instance;

    private volatile Info info = null;
    private volatile Boolean isAvailable = null;

    GoogleAdvertisingIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        IdClient client = instance;
        if (client == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                client = instance;
                if (client == null) {
                    instance = client = new GoogleAdvertisingIdClient();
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
                                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                    } catch (Throwable t) {
                        result = false;
                        MRGSLog.warning("GAID is not available, cause: " + t);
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
        // A failed fetch stores nothing, so the next call retries; Play services throws when it is
        // absent or when called on the main thread.
        if (result == null) {
            synchronized (this) {
                result = info;
                if (result == null) {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    info = result = new GoogleInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                }
            }
        }
        return result;
    }

    private static final class GoogleInfo implements Info {

        @Nullable
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private GoogleInfo(@Nullable String advertisingId, boolean isLimitAdTrackingEnabled) {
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
            return "GoogleAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
