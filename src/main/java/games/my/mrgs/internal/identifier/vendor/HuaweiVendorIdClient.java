/*
 * Fetches the Huawei ODID once per process and caches it. One shared client checks a single time
 * that the OpenDevice class exists and that HMS availability returns 0, and it keeps that result.
 * getInfo blocks its caller while a single-thread executor polls the HMS task for at most 15
 * seconds, then stores the ID in an immutable HuaweiInfo. getId and hasId read only that cache and
 * return null or false until a fetch has succeeded.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class HuaweiVendorIdClient implements IdClient {

    /**
     * Checked by name first, so isAvailable reports false instead of touching HMS classes that are
     * not present.
     */
    private static final String CLASS_NAME = "com.huawei.hms.opendevice.OpenDevice";
    private static volatile IdClient instance;

    /**
     * One worker thread reused by every fetch. Each polling runner is cancelled once its result or
     * timeout arrives.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Set only by a successful getInfo. Failures leave it null, so later calls fetch again.
     */
    private volatile Info info = null;
    /**
     * Null means not yet checked. After the first check the cached true or false is returned
     * forever.
     */
    private volatile Boolean isAvailable = null;

    HuaweiVendorIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        IdClient client = instance;
        if (client == null) {
            synchronized (HuaweiVendorIdClient.class) {
                client = instance;
                if (client == null) {
                    instance = client = new HuaweiVendorIdClient();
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
                        // HMS is queried only if the class exists. A Throwable from either check
                        // is stored as false, so the warning appears at most once.
                        result = MRGSReflection.isClassExists(CLASS_NAME) &&
                                HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
                        isAvailable = result;
                    } catch (Throwable t) {
                        result = false;
                        isAvailable = result;
                        MRGSLog.warning("OAID is not available, cause: " + t);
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
            // Serialises the first fetch so only one runs, and waiting callers reuse its result.
            // Because isAvailable locks the same object, its first call can stall behind a fetch
            // of up to 15 seconds.
            synchronized (this) {
                result = info;
                if (result == null) {
                    String vendorId = fetchOdidBlocking(context);
                    info = result = new HuaweiInfo(vendorId);
                }
            }
        }
        return result;
    }

    String fetchOdidBlocking(@NonNull Context context) throws Exception {
        // getOdid returns an HMS Task. The FutureTask wrapper lets this thread wait with a
        // 15-second bound.
        Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();
        FutureTask<OdidResult> futureTask = new FutureTask<>(new TaskRunner(task));
        executorService.submit(futureTask);
        // Throws TimeoutException after 15 seconds; a task failure arrives wrapped in
        // ExecutionException. Cancelling interrupts a runner still polling, freeing the executor.
        OdidResult info;
        try {
            info = futureTask.get(15, TimeUnit.SECONDS);
        } finally {
            futureTask.cancel(true);
        }
        return info.getId();
    }

    private static final class HuaweiInfo implements Info {

        @NonNull
        private final String vendorId;
        /**
         * Always false, since no code here sets it.
         */
        private final boolean isLimitAdTrackingEnabled = false;

        private HuaweiInfo(@NonNull String vendorId) {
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
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    // Polls the task until it completes, then returns its result or rethrows its failure.
    private static class TaskRunner implements Callable<OdidResult> {

        final Task<OdidResult> task;

        private TaskRunner(@NonNull Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() throws Exception {
            // Sleeps 500 ms between completion checks. cancel(true) in fetchOdidBlocking
            // interrupts the sleep and ends the loop with InterruptedException.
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
            // A completed but unsuccessful task that carries no exception still becomes a failure,
            // so get never gets a null result from this path.
            throw new IllegalStateException();
        }
    }
}
