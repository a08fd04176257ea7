package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSHost;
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
                    instance = local = (MRGService) create("getInstance");
                }
            }
        }
        return local;
    }

    /**
     * The application context, once the init provider or a service call gave it; else null.
     */
    @Nullable
    public static Context getAppContext() {
        return getInstance().getContext();
    }

    /**
     * Starts from assets/MRGService.xml.
     */
    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String appSecret, @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        invoke(new Class<?>[]{Context.class, String.class, String.class, MRGSServerData.MRGSServerDataDelegate.class}, context, appId, appSecret, delegate);
    }

    /**
     * Starts from the game's code.
     */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params, @NonNull List<MRGSModuleParams> moduleParams, @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        invoke(new Class<?>[]{Context.class, MRGServiceParams.class, List.class, MRGSServerData.MRGSServerDataDelegate.class}, context, params, moduleParams, delegate);
    }

    // Until MRGServiceImpl joins the build (it needs other parts' classes), it is reached by name.
    private static Object create(String unused) {
        try {
            java.lang.reflect.Constructor<?> c = Class.forName("games.my.mrgs.internal.MRGServiceImpl").getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(Class<?>[] types, Object... args) {
        try {
            Class.forName("games.my.mrgs.internal.MRGServiceImpl").getMethod("service", types).invoke(null, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
