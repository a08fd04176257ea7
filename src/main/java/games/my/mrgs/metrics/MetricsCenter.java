/*
 * Buffers metric events in MetricEventStorage and sends them in batches through the service API.
 * Events are enriched and stored on one background thread. A send happens once the buffer holds
 * five events or the send interval has passed. Purchase events skip the buffer and go straight to
 * the API. The singleton uses double-checked locking on a volatile field.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.metrics.MetricsCenterKt;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class MetricsCenter {
    private static final int MAX_SIZE_TO_SENDING = 5;
    /**
     * 300, added to lastSentTime and compared with MRGS.timeUnix().
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);

    private static volatile MetricsCenter instance;

    /**
     * Starting at 0 makes the time condition true on the first check whenever timeUnix is 300 or
     * more, so the first stored event triggers a flush.
     */
    private volatile long lastSentTime = 0;

    private final MetricsCenterKt purchaseResponses = new MetricsCenterKt();
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final MetricEventStorage storage;

    MetricsCenter(Context context) {
        storage = new MetricEventStorage(context);
    }

    /**
     * The volatile instance plus the second check under the lock means only one MetricsCenter is
     * built, and other threads see it fully constructed.
     */
    public static MetricsCenter getInstance() {
        MetricsCenter localInstance = instance;
        if (localInstance == null) {
            synchronized (MetricsCenter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MetricsCenter(MRGService.getAppContext());
                }
            }
        }
        return localInstance;
    }

    /**
     * Throws when no service API is available; otherwise the API call happens inside the OpenUDID
     * callback. The user id falls back to an empty string when no user is set.
     */
    public void addPurchaseEvent(MRGSRevenue revenue, String productId) throws IllegalStateException {
        MRGServiceApi api = TransferManager.serviceApi();
        if (api == null) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }

        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        final String country = MRGSDevice.getInstance().getCountry();
        final String idfa = DeviceUtils.getAdvertisingId();
        final String idfv = DeviceUtils.getVendorId();
        final String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
        MRGSDevice.getInstance().getOpenUDID(openUDID ->
                api.customPurchaseEvent(revenue, userId, openUDID, country, idfa, idfv, appsFlyerId, productId)
        );
    }

    /**
     * Returns at once; enrichment, storage and the flush check all happen from the single
     * executor's task.
     */
    public void addEvent(MetricEvent event) {
        executor.execute(() -> MetricEventEnrichment.enrichBefore(event,
                e -> {
                    storage.addEvent(e);
                    flushIfNeed();
                })
        );
    }

    /**
     * Example: with 5 stored events it flushes; with 2 events, lastSentTime 1000 and now 1250 it
     * waits, and at now 1300 it flushes.
     */
    public synchronized void flushIfNeed() {
        if (storage.getCount() >= MAX_SIZE_TO_SENDING ||
            MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    public void flush() {
        // When the service is not initialized, events stay stored and lastSentTime is unchanged,
        // so the next check tries again.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        // Set before reading storage, so even a flush with no events restarts the five-minute
        // interval.
        lastSentTime = MRGS.timeUnix();

        // Events are removed from storage here, before the send is attempted.
        List<MetricEvent> events = storage.readAndClear();
        if (!events.isEmpty()) {
            MetricEventEnrichment.enrichAfter(events, TransferManager.serviceApi()::metrics);
        }
    }

    public void register(MRGServiceImpl service) {
        purchaseResponses.register(service);
    }
}
