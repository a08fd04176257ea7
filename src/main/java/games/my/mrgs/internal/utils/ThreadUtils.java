/*
 * Runs work off the main thread and brings results back to it: a single-thread serial executor,
 * two separate thread pools (one internal, one exposed to app code), and a main-looper Handler.
 * The nested holder classes create their executors, Handler and main-thread reference only when
 * first touched. MainThreadResult links the two sides: it calls a Callable on a pool thread and
 * posts the callback to the main thread. The callback gets an empty Optional when the task throws.
 */
package games.my.mrgs.internal.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSAction;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {
    private static final int POOL_ALIVE_TIME_SEC = 5;
    private static final int CORE_COUNT = Runtime.getRuntime().availableProcessors();

    private ThreadUtils() {
    }

    /**
     * Tasks submitted here run one after another on one thread, in submission order.
     */
    public static Executor getSerialExecutor() {
        return Internal.SINGLE_THREAD_EXECUTOR;
    }

    /**
     * On the main thread the runnable runs synchronously before this returns; from any other
     * thread it is queued on the main looper and runs later.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            Internal.uiHandler.post(runnable);
        }
    }

    /**
     * The callback always runs on the main thread, and runs once per task whether the callable
     * returns or throws.
     */
    public static <T> void invokeInBackground(final Callable<T> task, final MRGSAction<T> result) {
        invokeInBackground(new MainThreadResult<>(task, result));
    }

    public static void invokeInBackground(Runnable task) {
        Internal.EXECUTOR.execute(task);
    }

    /**
     * Compares identity against the looper thread captured once in UtilHolder, so no Looper lookup
     * happens per call.
     */
    public static boolean isMainThread() {
        return UtilHolder.MAIN_THREAD == Thread.currentThread();
    }

    /**
     * Restoring the interrupt flag lets callers further up still see the interruption; the sleep
     * simply ends early in that case.
     */
    public static void sleepSafe(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // region Inner classes

    static final class Internal {
        /**
         * Holder fields are built on the first call that reaches Internal, so loading ThreadUtils
         * alone starts no threads.
         */
        static final Executor SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();
        static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(CORE_COUNT, Integer.MAX_VALUE,
                POOL_ALIVE_TIME_SEC, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new MRGSThreadFactory("MRGS internal thread"));

        static final Handler uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adapts a Callable plus callback into a Runnable that any executor can run, moving the result
     * to the main thread.
     */
    private static final class MainThreadResult<T> implements Runnable {
        private final Callable<T> task;
        private final MRGSAction<T> result;

        MainThreadResult(Callable<T> task, MRGSAction<T> result) {
            this.task = task;
            this.result = result;
        }

        @Override
        public void run() {
            try {
                final T response = task.call();
                // Optional.ofNullable turns a null response into an empty Optional, so the
                // callback sees the same value as for a failure.
                Internal.uiHandler.post(() -> result.execute(Optional.ofNullable(response)));
            } catch (Exception e) {
                MRGSLog.error("MRGSThreadUtil error", e);
                // The callback is still posted after logging, so failures reach the caller as an
                // empty Optional instead of being lost.
                Internal.uiHandler.post(() -> result.execute(Optional.empty()));
            }
        }
    }

    static final class UtilHolder {
        static final Thread MAIN_THREAD = Looper.getMainLooper().getThread();
    }

    /**
     * Every thread from one factory gets the same name, so thread names do not identify individual
     * workers.
     */
    private static final class MRGSThreadFactory implements ThreadFactory {
        private final String name;

        private MRGSThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, name);
        }
    }

    // endregion

    public static final class Exposed {
        /**
         * A pool kept apart from Internal.EXECUTOR, so app tasks and SDK-internal tasks do not
         * share worker threads.
         */
        public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(CORE_COUNT, Integer.MAX_VALUE,
                POOL_ALIVE_TIME_SEC, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new MRGSThreadFactory("MRGS app thread"));

        /**
         * Same result delivery as the outer invokeInBackground, but the task runs on the app pool.
         */
        public static <T> void invokeInBackground(final Callable<T> task, final MRGSAction<T> result) {
            EXECUTOR.execute(new MainThreadResult<>(task, result));
        }
    }
}
