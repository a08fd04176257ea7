/*
 * Fetches the Google App Set ID once per process and caches it. One shared client probes a single
 * time whether the AppSet class can be loaded and Play services report SUCCESS, and it caches that
 * answer. getInfo blocks its caller while a single-thread executor polls the Play services task
 * for at most 15 seconds, then stores the ID in an immutable GoogleInfo. getId and hasId only read
 * that cache, so they return null or false until a getInfo has succeeded.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class GoogleVendorIdClient implements IdClient {

    /**
     * Looked up by name before any Play services call, so isAvailable can return false when the
     * AppSet library is absent.
     */
    private static final String CLASS_NAME = "com.google.android.gms.appset.AppSet";
    private static volatile IdClient instance;

    /**
     * A single worker thread shared by every fetch. Each fetch submits one polling runner and
     * cancels it afterwards, so a stuck runner does not block the next fetch.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Null until getInfo succeeds. A failed or timed-out fetch leaves it null, so the next getInfo
     * tries again.
     */
    private volatile Info info = null;
    /**
     * Three states: null means not checked yet. Once it is true or false it is never computed
     * again.
     */
    private volatile Boolean isAvailable = null;

    GoogleVendorIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        IdClient client = instance;
        if (client == null) {
            synchronized (GoogleVendorIdClient.class) {
                client = instance;
                if (client == null) {
                    instance = client = new GoogleVendorIdClient();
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
                        // The class check short-circuits, so Play services is only queried when
                        // AppSet exists. Any Throwable is cached as false, so the warning is
                        // logged at most once.
                        result = MRGSReflection.isClassExists(CLASS_NAME) &&
                                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                        isAvailable = result;
                    } catch (Throwable t) {
                        result = false;
                        isAvailable = result;
                        MRGSLog.warning("ASID is not available, cause: " + t);
                    }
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
        if (result == null) {
            // Only one fetch runs at a time, and waiting callers reuse its result. isAvailable
            // locks the same object, so a first availability check can wait behind a fetch of up
            // to 15 seconds.
            synchronized (this) {
                result = info;
                if (result == null) {
                    String vendorId = fetchAppSetIdBlocking(context);
                    info = result = new GoogleInfo(vendorId);
                }
            }
        }
        return result;
    }

    String fetchAppSetIdBlocking(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // The Play services Task is wrapped in a FutureTask so the calling thread can wait on it
        // with a timeout instead of a listener.
        Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();
        FutureTask<AppSetIdInfo> futureTask = new FutureTask<>(new TaskRunner(task));
        executorService.submit(futureTask);
        // Throws TimeoutException after 15 seconds; a task failure arrives wrapped in
        // ExecutionException. Cancelling interrupts a runner still polling, freeing the executor.
        AppSetIdInfo info;
        try {
            info = futureTask.get(15, TimeUnit.SECONDS);
        } finally {
            futureTask.cancel(true);
        }
        return info.getId();
    }

    private static final class GoogleInfo implements Info {

        @NonNull
        private final String vendorId;
        /**
         * Fixed at false, and nothing in this class changes it.
         */
        private final boolean isLimitAdTrackingEnabled = false;

        private GoogleInfo(@NonNull String vendorId) {
            this.vendorId = vendorId;
        }

        @NonNull
        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @NonNull
        @Override
        public String toString() {
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    // Polls the task until it completes, then returns its result or rethrows its failure.
    private static class TaskRunner implements Callable<AppSetIdInfo> {

        final Task<AppSetIdInfo> task;

        private TaskRunner(@NonNull Task<AppSetIdInfo> task) {
            this.task = task;
        }

        @Override
        public AppSetIdInfo call() throws Exception {
            // Checks for completion every 500 ms. The cancel(true) in fetchAppSetIdBlocking
            // interrupts this sleep, which ends the loop with InterruptedException.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            }
            Exception e = task.getException();
            if (e != null) {
                throw e;
            }
            // A completed task that is neither successful nor has an exception, such as a
            // cancelled one, becomes IllegalStateException, so get always reports a failure.
            throw new IllegalStateException();
        }
    }
}
