/*
 * Builds a NativeWrapper for a placement, giving each wrapper its own RetryScheduler backed by a
 * new RetryTask while sharing the event notifier and connectivity gate.
 */
package com.weldedor.android.xmediator.core.nativeads

import com.drabenex.xmediator.core.utils.formatUuid
import com.weldedor.android.xmediator.core.internal.AdsSettings
import com.weldedor.android.xmediator.core.internal.ConnectivityGate
import com.weldedor.android.xmediator.core.internal.RandomUuidGenerator
import com.weldedor.android.xmediator.core.internal.RetryScheduler
import com.weldedor.android.xmediator.core.internal.RetryTask
import com.weldedor.android.xmediator.core.internal.UuidGenerator

class NativeWrapperFactory(
    private val eventNotifier: NativeEventNotifier,
    private val uuidGenerator: UuidGenerator = RandomUuidGenerator(),
    private val connectivityGate: ConnectivityGate,
) {
    fun create(placementId: String): NativeWrapper {
        // The retry configuration is read from AdsSettings on each create call, not once when the
        // factory is built.
        val retryConfig = AdsSettings.retryConfig
        // A new UUID per call gives each wrapper's retry task its own formatted identifier under
        // the shared name.
        val retryTask = uuidGenerator.generate().let { uuid ->
            RetryTask(
                null,
                "Native-SI-Retry",
                formatUuid(uuid),
                connectivityGate,
            )
        }
        val retryScheduler = RetryScheduler(
            retryConfig,
            retryTask
        )
        // Every wrapper reports to the same eventNotifier, and events tell placements apart only
        // by placementId.
        return NativeWrapper(eventNotifier, placementId, retryScheduler)
    }
}
