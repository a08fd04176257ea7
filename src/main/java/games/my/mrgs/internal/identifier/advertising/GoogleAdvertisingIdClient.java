package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

/**
 * Fetches the Google advertising ID (GAID) once and keeps it, and the availability answer, for the
 * lifetime of this singleton.
 */
public final class GoogleAdvertisingIdClient extends CachedAdvertisingIdClient {

    private static final String CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static volatile IdClient instance;

    GoogleAdvertisingIdClient() {
        super("GAID");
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
    boolean checkAvailable(@NonNull Context context) {
        return MRGSReflection.isClassExists(CLASS_NAME) &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** Play services throws when it is absent or when called on the main thread. */
    @NonNull
    @Override
    Info fetchInfo(@NonNull Context context) throws Exception {
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        return new AdvertisingInfo("Google", adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
    }
}
