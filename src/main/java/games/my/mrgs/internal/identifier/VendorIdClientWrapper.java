/*
 * Keeps one shared vendor-ID client for the process and forwards each IdClient call to a delegate
 * that init chooses. getClient creates the wrapper lazily. init sets the delegate from the
 * platform, or NoneIdClient when disabled, and then fetches in the background so the ID is cached
 * early. Before init, isAvailable and hasId give false and getId gives null, while getInfo needs
 * the delegate.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.internal.utils.ThreadUtils;

public class VendorIdClientWrapper implements IdClient {

    private static final String TAG = "VendorIdClientWrapper";
    private static VendorIdClientWrapper instance;

    /**
     * Null until init runs, and replaced by every later init call.
     */
    private IdClient vendorIdClient;

    VendorIdClientWrapper() {
    }

    VendorIdClientWrapper(@NonNull IdClient vendorIdClient) {
        this.vendorIdClient = vendorIdClient;
    }

    @NonNull
    public static IdClient getClient() {
        VendorIdClientWrapper result = instance;
        if (result == null) {
            synchronized (VendorIdClientWrapper.class) {
                result = instance;
                if (result == null) {
                    instance = result = new VendorIdClientWrapper();
                }
            }
        }
        return result;
    }

    public static boolean isInitialized() {
        return ((VendorIdClientWrapper) getClient()).vendorIdClient != null;
    }

    public static void init(@NonNull MRGSPlatform platform, boolean disabled) {
        MRGSLog.function();
        VendorIdClientWrapper wrapper = (VendorIdClientWrapper) getClient();
        wrapper.vendorIdClient = disabled
                ? new NoneIdClient()
                : createInstance(platform);
        wrapper.update();
    }

    @NonNull
    private static IdClient createInstance(@NonNull MRGSPlatform platform) {
        // Only ANDROID and HUAWEI get a real vendor client. FACEBOOK_CLOUD and any other platform
        // get NoneIdClient, unlike the advertising wrapper, which defaults to Google.
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        }
        return new NoneIdClient();
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        return vendorIdClient != null && vendorIdClient.isAvailable(context);
    }

    @Override
    @Nullable
    public String getId() {
        return vendorIdClient != null
                ? vendorIdClient.getId()
                : null;
    }

    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    @Override
    @NonNull
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // Throws NullPointerException if init has not set a delegate, because this method alone
        // skips the null check.
        return vendorIdClient.getInfo(context);
    }


    /**
     * Warms the delegate's cache by calling getInfo through ThreadUtils.invokeInBackground and
     * ignoring the result. Every Throwable is logged, so a failed fetch never reaches init's
     * caller.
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
