package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.ThreadUtils;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * SDK util for concurrent calls<br/>
 *
 * @deprecated Use {@link games.my.mrgs.internal.utils.ThreadUtils} instead
 */
@Deprecated
public class MRGSThreadUtil {

    @NonNull
    private static final String LOG_PREFIX = "[ThreadPool] ";


    /**
     * Run given Runnable on the UI thread.
     *
     * @param runnable Runnable to run.
     * @deprecated
     */
    @Deprecated
    public static void invokeInUiThread(@NonNull Runnable runnable)
    {
        // Always posts to the main looper, even when already on the main thread, so the runnable
        // runs later and never inline.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    public static void runOnUiThread(@NonNull Runnable runnable) {
        ThreadUtils.runOnUiThread(runnable);
    }

    public static ExecutorService getExecutor() {
        return ThreadUtils.Exposed.EXECUTOR;
    }

    /**
     * Run given Runnable on the background thread pool.
     *
     * @param runnable Runnable to run.
     */
    public static void invokeInBackground(Runnable runnable) {
        // The logged pool size and active count are a snapshot taken right after submitting, so
        // they can already be out of date.
        ThreadPoolExecutor ex = ThreadUtils.Exposed.EXECUTOR;
        ex.execute(runnable);
        MRGSLog.d(String.format(Locale.ENGLISH, LOG_PREFIX + "Current size: %d. Active threads count: %d",
                ex.getPoolSize(), ex.getActiveCount()));
    }

    public static <T> void invokeInBackground(final Callable<T> callable, final MRGSAction<T> callbackInUIThread) {
        ThreadUtils.Exposed.invokeInBackground(callable, callbackInUIThread);
    }

    /**
     * An interrupt ends the sleep early. The method then logs it and returns normally, without
     * throwing.
     */
    public static void sleepSilently(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            MRGSLog.error(LOG_PREFIX + " sleep exception", e);
        }
    }

    /**
     * Check if current thread is the UI thread.
     *
     * @return True, if current thread is the UI-thread,
     * False - if is not.
     */
    public static boolean isMainThread() {
        return ThreadUtils.isMainThread();
    }
}
