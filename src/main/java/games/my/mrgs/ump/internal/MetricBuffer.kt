package games.my.mrgs.ump.internal

import games.my.mrgs.MRGSMetrics
import games.my.mrgs.internal.utils.ThreadUtils

// Holds metrics back until sending is enabled, then sends them directly.
internal class MetricBuffer {

    @JvmField
    @Volatile
    var sendImmediately = false

    /**
     * Guarded by its own monitor. Holds form ids recorded while sendImmediately is false.
     */
    private val pendingMetrics = arrayListOf<Int>()

    /**
     * Sends right away once sending is enabled. Otherwise the id is queued for flushAsync, and
     * duplicates are kept.
     */
    fun recordMetric(formId: Int) {
        if (sendImmediately) {
            MRGSMetrics.addMetric(
                -20,
                1,
                1,
                formId
            )

            return
        }

        synchronized(pendingMetrics) {
            pendingMetrics.add(formId)
        }
        // Sending may have been enabled, and the queue flushed, since the check above.
        if (sendImmediately) flushAsync()
    }

    fun flushAsync() {
        if (pendingMetrics.isEmpty()) return
        // Runs on the serial executor and holds the lock while it sends and clears, so
        // recordMetric waits until the queue is emptied.
        ThreadUtils.getSerialExecutor().execute {
            synchronized(pendingMetrics) {
                pendingMetrics.forEach {
                    MRGSMetrics.addMetric(
                        -20,
                        1,
                        1,
                        it
                    )
                }
                pendingMetrics.clear()
            }
        }
    }
}
