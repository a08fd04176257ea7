package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.Map;

/**
 * The game's entry to the SDK: start it with one of the service(...) calls, then ask the one
 * instance for its state.
 */
public abstract class MRGService {
    private static volatile MRGService instance;

    public static MRGService getInstance() {
        MRGService local = instance;
        if (local == null) {
            synchronized (MRGService.class) {
                local = instance;
                if (local == null) {
                    instance = local = new MRGServiceImpl();
                }
            }
        }
        return local;
    }

    /**
     * The application context, once the init provider or a service call gave it; else null.
     */
    public static Context getAppContext() {
        return getInstance().getContext();
    }

    /**
     * Starts from assets/MRGService.xml.
     */
    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String appSecret, @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, appId, appSecret, delegate);
    }

    /**
     * Starts from the game's code.
     */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params, @NonNull List<MRGSModuleParams> moduleParams, @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, params, moduleParams, delegate);
    }

    public abstract Context getContext();

    public abstract void setHost(String host);

    public abstract MRGSHost getHost();

    public abstract boolean isInitialized();

    public abstract boolean isDebuggable();

    public abstract boolean isTestDevice();

    public abstract boolean isCrashReportEnabled();

    /**
     * Server time in seconds, 0 before the start.
     */
    public abstract int getServerTime();

    @Nullable
    public abstract Activity getCurrentActivity();

    public abstract boolean isAppActive();

    public abstract void checkIntegration();

    public abstract void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> completion);

    public abstract void setOnStatEventListener(@Nullable BiConsumer<String, Map<String, Object>> listener);
}
