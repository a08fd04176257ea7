/*
 * Adapts the validated-purchase flow to AppsFlyerKt by passing each emitted purchase straight to
 * onNewValidatedPurchaseReceived.
 */
package games.my.mrgs.analytics.internal

import games.my.mrgs.internal.bus.data.ValidatedPurchase

import kotlinx.coroutines.flow.FlowCollector

internal class PurchaseFlowCollector(private val appsFlyer: AppsFlyerKt) : FlowCollector<ValidatedPurchase> {
    override suspend fun emit(value: ValidatedPurchase) {
        appsFlyer.onNewValidatedPurchaseReceived(value)
    }
}
