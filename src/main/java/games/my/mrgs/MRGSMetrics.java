package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * The SDK's own counters: each metric is stored and sent to the server in batches.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MetricsCenter.getInstance().addEvent(new MetricEvent(metricId, value, level, objectId));
    }

    /**
     * Sends a purchase the game reports: Google purchases to the server's validation, custom ones
     * as revenue, the other stores' as a BankCheckReceipt request. Bad input throws
     * IllegalArgumentException (or the parse error of a non-numeric price).
     */
    public static void trackPurchase(@NonNull MRGSPurchaseEvent event) {
        if (event instanceof MRGSPurchaseEvent.GooglePurchaseEventV3) {
            TransferManager.enqueue("payments_android_purchase", ((MRGSPurchaseEvent.GooglePurchaseEventV3) event).toHttpRequest());
        } else if (event instanceof MRGSPurchaseEvent.CustomPurchaseEvent) {
            MRGSPurchaseEvent.CustomPurchaseEvent custom = (MRGSPurchaseEvent.CustomPurchaseEvent) event;
            MetricsCenter.getInstance().addPurchaseEvent(custom.getRevenue(), custom.getPaymentPlatform());
        } else {
            MRGSTransferManager.addToSendingBuffer(event.toRequest().toMap());
        }
    }
}
