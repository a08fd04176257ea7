/*
 * Keeps one shared advertising-ID client for the whole process and forwards each IdClient call to
 * a delegate that init picks from the platform and the disabled flag. getClient creates the shared
 * wrapper on first use. init sets its delegate and then starts a background getInfo, so the
 * delegate's identifier is cached before callers ask for it. Until init runs, isAvailable and
 * hasId return false and getId returns null, but getInfo needs a delegate.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.utils.ThreadUtils;

public final class AdvertisingIdClientWrapper implements IdClient {

    private static final String TAG = "AdvertisingIdClientWrapper";
    private static AdvertisingIdClientWrapper instance;

    /**
     * Null until init runs. Each init call replaces it, so a later call switches the delegate that
     * every caller of getClient sees.
     */
    private IdClient advertisingIdClient;

    AdvertisingIdClientWrapper() {
    }

    /**
     * Lets a delegate be supplied directly instead of going through init.
     */
    AdvertisingIdClientWrapper(IdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    @NonNull
    public static IdClient getClient() {
        AdvertisingIdClientWrapper result = instance;
        if (result == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                result = instance;
                if (result == null) {
                    instance = result = new AdvertisingIdClientWrapper();
                }
            }
        }
        return result;
    }

    public static boolean isInitialized() {
        return ((AdvertisingIdClientWrapper) getClient()).advertisingIdClient != null;
    }

    /**
     * With disabled true, NoneIdClient is used whatever the platform, so no Google or Huawei
     * client is created or queried.
     */
    public static void init(@NonNull MRGSPlatform platform, boolean disabled) {
        MRGSLog.function();
        AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) getClient();
        wrapper.advertisingIdClient = disabled
                ? new NoneIdClient()
                : createInstance(platform);
        wrapper.update();
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        // HUAWEI maps to the Huawei client and FACEBOOK_CLOUD to NoneIdClient. Every other
        // platform, ANDROID included, falls back to the Google client.
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD){
            return new NoneIdClient();
        }
        return GoogleAdvertisingIdClient.getClient();
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        return advertisingIdClient != null && advertisingIdClient.isAvailable(context);
    }

    @Override
    @Nullable
    public String getId() {
        return advertisingIdClient != null
                ? advertisingIdClient.getId()
                : null;
    }

    @Override
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    @Override
    @NonNull
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // Requires init to have run: with a null delegate this throws NullPointerException, unlike
        // the null-checked methods above.
        return advertisingIdClient.getInfo(context);
    }

    /**
     * Runs getInfo through ThreadUtils.invokeInBackground only to fill the delegate's cache, and
     * discards the result. Any Throwable, including a missing-class error, is logged instead of
     * thrown, so init never fails because of the fetch.
     */
    private void update() {
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    getInfo(context);
                } catch (Throwable t) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + t.getMessage());
                }
            }
        });
    }
}
